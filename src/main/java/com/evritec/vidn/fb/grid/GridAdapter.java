/*
 * Adapts a list of GridItem objects to an adapter view and lets each item build its own view. Each
 * getView call reports the bound item to a RangeListener. It fires a NearEndListener when the
 * bound position is prefetchOffset short of the end. Inside a GridView it also schedules a delayed
 * computation of a window of items to prefetch. Item classes passed to setViewTypes map each class
 * to a view type index, so recycled views match their item kind.
 */
package com.evritec.vidn.fb.grid;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<GridItem> {
    private LayoutInflater inflater;
    private NearEndListener endListener;
    private RangeListener rangeListener;
    private int lastFirstPosition = 0;
    private int pendingScrolls = 0;
    private Object[] viewTypes;
    public int prefetchOffset;  // 预加载

    public interface NearEndListener {
        void onNearEnd(int position);
    }

    public interface RangeListener {
        void onPrefetchRange(int offset, int count);

        void onItemBind(int position, GridItem item);
    }


    public GridAdapter(Context context) {
        super(context, 0, new ArrayList<GridItem>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions past the end report disabled instead of throwing.
        return position < getCount() ? getItem(position).isEnabledAt(position) : false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        scheduleRangeUpdate(position, parent);
        GridItem item = getItem(position);
        int count = getCount();
        // This fires only on exact equality: with 50 items and prefetchOffset 10 it fires when
        // position 40 is bound, and not for 41 onward; position 0 never fires.
        if (position != 0 && count != 0 && (count == position + prefetchOffset)) {
            if (this.endListener != null) {
                this.endListener.onNearEnd(position);
            }
        }
        if (this.rangeListener != null) {
            this.rangeListener.onItemBind(position, item);
        }
        return item.getView(position, view, parent, this.inflater);
    }

    // 延迟更新页面
    public void scheduleRangeUpdate(final int position, final ViewGroup parent) {
        if (parent instanceof GridView) {
            // Each bind adds one pending run and each run removes one 300 ms later, so only the
            // run that brings the counter to zero dispatches, 300 ms after the last bind in a
            // burst.
            this.pendingScrolls += 1;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingScrolls -= 1;
                    if (pendingScrolls == 0) {
                        dispatchVisibleRange(position, parent);
                    }
                }
            }, 300L);
        }
    }

    public void dispatchVisibleRange(int position, ViewGroup parent) {
        GridView gridView = (GridView) parent;
        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();
        int length = end - start + 1;
        // Example: with visible positions 20 to 29, length is 10 and prefetchSize is 15. Scrolling
        // down or staying put gives offset 30 and count min(getCount()-30, 15). Scrolling up from
        // a first position of 40 gives offset max(0, 20-15) = 5, which covers 5 to 19.
        int prefetchSize = (int) (1.5 * length);
        int dir = start - this.lastFirstPosition;
        this.lastFirstPosition = start;
        int offset = Math.max(0, dir < 0 ? start - prefetchSize : end + 1);
        int count = Math.min(getCount() - offset, prefetchSize);

        if (this.rangeListener != null) {
            this.rangeListener.onPrefetchRange(offset, count);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (viewTypes != null) {
            // Classes are matched by identity, so a subclass does not match its parent's entry;
            // unmatched items fall back to the default type 0.
            Class cls = getItem(position).getClass();
            int len = viewTypes.length;
            for (int i = 0; i < len; i++) {
                if (cls == viewTypes[i]) {
                    return i;
                }
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids change when items are inserted or removed.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return this.viewTypes != null ? this.viewTypes.length : super.getViewTypeCount();
    }

    /**
     * Entries should be Class objects. Set them before the adapter is attached, since a list view
     * reads getViewTypeCount when the adapter is set.
     */
    public void setViewTypes(Object[] viewTypes) {
        this.viewTypes = viewTypes;
    }
}
