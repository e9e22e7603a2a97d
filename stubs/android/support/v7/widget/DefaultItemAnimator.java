// Stand-in for the support library's DefaultItemAnimator: the stand-in RecyclerView does not animate.
package android.support.v7.widget;

/**
 * The library class animates adds, removes and moves; this one has no members.
 */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
