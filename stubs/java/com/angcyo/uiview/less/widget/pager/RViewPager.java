// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** ViewPager that reports a drag past its last page. */
public class RViewPager extends ViewPager {

    public interface OnPagerEndListener {
        void onPagerEnd();
    }

    private OnPagerEndListener onPagerEndListener;
    private boolean dragOnLast;
    private boolean settling;

    public RViewPager(Context context) {
        this(context, null);
    }

    public RViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_DRAGGING) {
                    dragOnLast = isOnLast();
                    settling = false;
                } else if (state == SCROLL_STATE_SETTLING) {
                    settling = true;
                } else {
                    if (dragOnLast && !settling && isOnLast() && onPagerEndListener != null) {
                        onPagerEndListener.onPagerEnd();
                    }
                    dragOnLast = false;
                }
            }
        });
    }

    private boolean isOnLast() {
        return getAdapter() != null && getCurrentItem() == getAdapter().getCount() - 1;
    }

    public void setOnPagerEndListener(OnPagerEndListener listener) {
        onPagerEndListener = listener;
    }
}
