// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Horizontal divider lines between rows (and optionally before the first and after the last). */
public class RBaseItemDecoration extends RecyclerView.ItemDecoration {

    private final int size;
    private final Paint paint = new Paint();
    private boolean drawFirstVLine;
    private boolean drawLastVLine;

    public RBaseItemDecoration(int size, int color) {
        this.size = size;
        paint.setColor(color);
    }

    public void setDrawFirstVLine(boolean drawFirstVLine) {
        this.drawFirstVLine = drawFirstVLine;
    }

    public void setDrawLastVLine(boolean drawLastVLine) {
        this.drawLastVLine = drawLastVLine;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        outRect.set(0, position == 0 && drawFirstVLine ? size : 0, 0,
                position < count - 1 || drawLastVLine ? size : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == 0 && drawFirstVLine) {
                c.drawRect(left, child.getTop() - size, right, child.getTop(), paint);
            }
            if (position < count - 1 || drawLastVLine) {
                c.drawRect(left, child.getBottom(), right, child.getBottom() + size, paint);
            }
        }
    }
}
