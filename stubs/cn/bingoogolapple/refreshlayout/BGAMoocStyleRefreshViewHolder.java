// Stand-in for cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder: the pull header of
// BGARefreshLayout, an ImageView of the original image that fades in as it is pulled and takes the
// ultimate colour while refreshing.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public class BGAMoocStyleRefreshViewHolder {
    final ImageView header;
    final boolean loadingMoreEnabled;
    final int refreshHeight;
    private int ultimateColor;

    public BGAMoocStyleRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        header = new ImageView(context);
        header.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadingMoreEnabled = isLoadingMoreEnabled;
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setOriginalImage(int resId) {
        header.setImageResource(resId);
    }

    public void setUltimateColor(int colorResId) {
        ultimateColor = header.getContext().getColor(colorResId);
    }

    /** Shows the header pulled down by distance pixels; refreshing holds it open in the ultimate colour. */
    void pull(int distance, boolean refreshing) {
        header.getLayoutParams().height = refreshing ? refreshHeight : Math.min(distance, refreshHeight * 2);
        header.setAlpha(refreshing ? 1 : Math.min(1f, (float) distance / refreshHeight));
        if (refreshing) {
            header.setColorFilter(ultimateColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            header.clearColorFilter();
        }
        header.requestLayout();
    }
}
