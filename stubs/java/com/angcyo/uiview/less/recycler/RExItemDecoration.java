// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Decoration whose offsets are decided per adapter position by a callback. */
public class RExItemDecoration extends RecyclerView.ItemDecoration {

    public static final int EDGE_TOP = 1;
    public static final int EDGE_BOTTOM = 2;

    private final SingleItemCallback callback;

    public RExItemDecoration(SingleItemCallback callback) {
        this.callback = callback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int edge = 0;
        if (position == 0) {
            edge |= EDGE_TOP;
        }
        if (position == state.getItemCount() - 1) {
            edge |= EDGE_BOTTOM;
        }
        callback.getItemOffsets2(outRect, position, edge);
    }

    public static abstract class SingleItemCallback {
        /** @param edge EDGE_TOP / EDGE_BOTTOM flags of the list edges the row touches */
        public abstract void getItemOffsets2(Rect outRect, int position, int edge);
    }
}
