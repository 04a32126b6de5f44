/*
 * Drives MainActivity under Robolectric through one session: launch with one Bluetooth permission
 * granted, tab and pager switching, then Back presses. page finds a fragment's root view so
 * isShown can tell which pager page is on screen. back sends a Back key-down and drains the main
 * looper so that posted work and broadcasts land before the asserts. A receiver on the app's
 * broadcast action records each data extra, which lets the test check that only the second Back in
 * a row from Home sends DISCONNECT.
 */
package com.eltetia.dynaConnect.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.fragment.MineFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** Missing Bluetooth permissions asked for; Home and Mine tabs with radio buttons and pager in step; Back on Mine goes Home; two Backs send DISCONNECT and exit; other keys not taken. */
    @Test
    public void tabsBackAndDoubleBackDisconnect() {
        // Gives the shadow environment an external storage directory before the activity starts.
        ShadowEnvironment.addExternalDir("sdcard");
        // With one Bluetooth permission granted, the others are still asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A request was still made even though BLUETOOTH_CONNECT was granted; 1001 is the request
        // code the activity uses for it.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Keys other than Back keep their default action.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        ViewPager pager = activity.findViewById(R.id.main_viewPager);
        RadioGroup tabs = activity.findViewById(R.id.main_rg_oper);
        // Root views of the two fragments; only the page the pager shows reports isShown.
        View home = page(activity, HomeFragment.class), mine = page(activity, MineFragment.class);
        assertSame(pager, home.getParent());
        assertTrue(home.isShown());
        assertFalse(mine.isShown());

        activity.findViewById(R.id.main_rg_rb_mine).performClick();
        assertTrue(mine.isShown());
        assertFalse(home.isShown());
        // Moving the pager directly checks the other direction of the sync: a page change updates
        // the checked radio button.
        pager.setCurrentItem(0, true);
        assertEquals(R.id.main_rg_rb_home, tabs.getCheckedRadioButtonId());
        pager.setCurrentItem(1, true);
        assertEquals(R.id.main_rg_rb_mine, tabs.getCheckedRadioButtonId());

        List<String> sent = new ArrayList<>();
        // Registered on the application context, so it keeps receiving after the activity
        // finishes; RECEIVER_NOT_EXPORTED still gets the app's own broadcasts.
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.eltetia.dynaConnect.server.broadcast"), Context.RECEIVER_NOT_EXPORTED);
        // On Mine, Back is consumed by switching to Home and broadcasts nothing.
        assertTrue(back(activity));
        assertTrue(home.isShown());
        assertEquals(R.id.main_rg_rb_home, tabs.getCheckedRadioButtonId());
        assertTrue(sent.isEmpty());

        // On Home, the first Back only shows the exit toast; the activity stays open.
        back(activity);
        assertEquals(activity.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
        assertFalse(activity.isFinishing());
        back(activity);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("\"DISCONNECT\""));
        // Advances the main looper clock by 200 ms so that delayed work posted after the
        // DISCONNECT broadcast runs before finishing is checked.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns whether onKeyDown consumed the key. idleMainLooper then runs what the handler
     * posted, including broadcasts to the receiver above.
     */
    private static boolean back(MainActivity activity) {
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    /**
     * Searches the framework FragmentManager (android.app.Fragment) and fails the test if no
     * fragment of the type was added.
     */
    private static View page(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type + " not added");
    }
}
