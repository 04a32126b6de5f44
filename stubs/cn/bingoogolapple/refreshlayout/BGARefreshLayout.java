// Stand-in for cn.bingoogolapple.refreshlayout.BGARefreshLayout: a vertical LinearLayout that puts
// its refresh view holder's header above its content. Pulling down while the content is at its top
// far enough starts a refresh (delegate.onBGARefreshLayoutBeginRefreshing); pulling up at its bottom
// asks the delegate to load more.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Intercepts a vertical drag past touch slop when the last child cannot scroll further that way,
 * then tracks half the drag distance; a release beyond the header's height keeps refreshing until
 * endRefreshing. Loading more shows no footer view in this stub, unlike the library, which shows a
 * loading footer.
 */
public class BGARefreshLayout extends LinearLayout {
    private final int touchSlop;
    private BGARefreshLayoutDelegate delegate;
    private BGAMoocStyleRefreshViewHolder holder;
    private float downY;
    private boolean refreshing;
    private boolean loadingMore;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGAMoocStyleRefreshViewHolder holder) {
        this.holder = holder;
        addView(holder.header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void endRefreshing() {
        refreshing = false;
        holder.pull(0, false);
    }

    public void endLoadingMore() {
        loadingMore = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && holder != null && !refreshing) {
            float dy = event.getY() - downY;
            View content = getChildAt(getChildCount() - 1);
            return dy > touchSlop && !content.canScrollVertically(-1) || dy < -touchSlop && !content.canScrollVertically(1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (holder == null || refreshing) {
            return false;
        }
        int distance = (int) (event.getY() - downY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                holder.pull(Math.max(distance, 0), false);
                break;
            case MotionEvent.ACTION_UP:
                if (distance >= holder.refreshHeight) {
                    refreshing = true;
                    holder.pull(distance, true);
                    if (delegate != null) {
                        delegate.onBGARefreshLayoutBeginRefreshing(this);
                    }
                    break;
                }
                holder.pull(0, false);
                if (distance < 0 && holder.loadingMoreEnabled && !loadingMore && delegate != null) {
                    loadingMore = delegate.onBGARefreshLayoutBeginLoadingMore(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                holder.pull(0, false);
                break;
        }
        return true;
    }

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }
}
