// Stand-in for androidx.fragment.app.FragmentPagerAdapter: adds every page's fragment into the
// ViewPager (by its id) through the FragmentManager and shows only the current one.
package androidx.fragment.app;

import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    /** Called by ViewPager: attaches the pages to container and leaves only position visible. */
    public void showPage(ViewGroup container, int position) {
        FragmentTransaction transaction = fragmentManager.manager.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            // getItem runs for all pages on each call, adding any new instance; androidx calls it
            // only for pages not yet added.
            Fragment fragment = getItem(i);
            if (!fragment.isAdded()) {
                transaction.add(container.getId(), fragment, "page:" + i);
            }
            if (i == position) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }
}
