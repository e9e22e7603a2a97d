// Stand-in for the support library's LinearLayoutManager: tells the stand-in RecyclerView to lay
// its items out in a row (HORIZONTAL) or a column.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;

    /**
     * reverseLayout is ignored here, while the library reverses item order when it is true.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }
}
