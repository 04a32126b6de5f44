// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: lays RecyclerView items out one
// after another in the given orientation.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        // Unchecked here; androidx throws on invalid orientations.
        this.orientation = orientation;
    }
}
