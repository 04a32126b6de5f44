// Stand-in for androidx.recyclerview.widget.RecyclerView: a ScrollView whose content creates and
// binds one ViewHolder per adapter item, in a column (LinearLayoutManager) or in rows of
// spanCount (GridLayoutManager); adapter notifications rebuild the items, rebinding the recyclable
// holders of the last build.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class RecyclerView extends ScrollView {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final LinearLayout items;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private ArrayList<ViewHolder> holders = new ArrayList<>();
    private boolean rebuildPending;
    private int scrollTarget = -1;
    private boolean smoothScroll;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        addView(items, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        holders.clear();
        requestRebuild();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        holders.clear();
        requestRebuild();
    }

    public void scrollToPosition(int position) {
        scrollTarget = position;
        smoothScroll = false;
        requestLayout();
    }

    public void smoothScrollToPosition(int position) {
        scrollTarget = position;
        smoothScroll = true;
        requestLayout();
    }

    void requestRebuild() {
        if (!rebuildPending) {
            rebuildPending = true;
            post(this::rebuild);
        }
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        rebuildPending = false;
        items.removeAllViews();
        ArrayList<ViewHolder> old = holders;
        holders = new ArrayList<>();
        if (adapter == null || layoutManager == null) {
            return;
        }
        // HORIZONTAL puts the items in one row, yet this ScrollView scrolls only vertically,
        // unlike RecyclerView, which scrolls sideways.
        items.setOrientation(layoutManager.orientation);
        int span = layoutManager.spanCount();
        LinearLayout row = null;
        // Every item is created and bound in one pass at each rebuild; androidx binds only the
        // items near the visible area.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewGroup parent = items;
            if (span > 1) {
                if (i % span == 0) {
                    row = new LinearLayout(getContext());
                    row.setWeightSum(span);
                    items.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                parent = row;
            }
            int viewType = adapter.getItemViewType(i);
            ViewHolder holder = null;
            for (Iterator<ViewHolder> it = old.iterator(); holder == null && it.hasNext(); ) {
                ViewHolder recycled = it.next();
                if (recycled.recyclable && recycled.viewType == viewType) {
                    it.remove();
                    holder = recycled;
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.viewType = viewType;
            } else if (holder.itemView.getParent() != null) {
                ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
            }
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            if (span > 1) {
                parent.addView(holder.itemView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                parent.addView(holder.itemView);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollTarget < 0 || rebuildPending || layoutManager == null) {
            return;
        }
        View target = items.getChildAt(scrollTarget / layoutManager.spanCount());
        scrollTarget = -1;
        if (target != null) {
            if (smoothScroll) {
                smoothScrollTo(0, target.getTop());
            } else {
                scrollTo(0, target.getTop());
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * The only change notification here; the androidx adapter also has item-level ones such as
         * notifyItemChanged.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.requestRebuild();
            }
        }
    }

    /**
     * Holds no position: getAdapterPosition and the like are absent, unlike androidx.
     */
    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;
        boolean recyclable = true;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final void setIsRecyclable(boolean recyclable) {
            this.recyclable = recyclable;
        }
    }

    public abstract static class LayoutManager {
        int orientation = VERTICAL;

        int spanCount() {
            return 1;
        }
    }
}
