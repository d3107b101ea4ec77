// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget.group;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of tabs: its children (declared in XML) are the tabs. */
public class RTabLayout extends LinearLayout {

    private OnTabLayoutListener onTabLayoutListener;
    private int currentItem = -1;

    public RTabLayout(Context context) {
        super(context);
    }

    public RTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(indexOfChild(v), true);
                }
            });
        }
        if (getChildCount() > 0 && currentItem < 0) {
            currentItem = 0;
        }
        updateTabs();
    }

    public OnTabLayoutListener getOnTabLayoutListener() {
        return onTabLayoutListener;
    }

    /** Sets the listener and styles every tab through it. */
    public void setOnTabLayoutListener(OnTabLayoutListener listener) {
        onTabLayoutListener = listener;
        updateTabs();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects a tab; with {@code notify} the listener's onTabSelector is called. */
    public void setCurrentItem(int index, boolean notify) {
        if (index < 0 || index >= getChildCount() || index == currentItem) {
            return;
        }
        int from = currentItem;
        currentItem = index;
        updateTabs();
        if (notify && onTabLayoutListener != null) {
            onTabLayoutListener.onTabSelector(this, from, index);
        }
    }

    /** Follows the pager's page (without calling onTabSelector). */
    public void setupViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position, false);
            }
        });
        setCurrentItem(pager.getCurrentItem(), false);
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == currentItem);
            if (onTabLayoutListener != null) {
                if (i == currentItem) {
                    onTabLayoutListener.onSelectorItemView(this, child, i);
                } else {
                    onTabLayoutListener.onUnSelectorItemView(this, child, i);
                }
            }
        }
    }

    public static class OnTabLayoutListener {
        public void onTabSelector(RTabLayout tabLayout, int fromIndex, int toIndex) {
        }

        public void onSelectorItemView(RTabLayout tabLayout, View itemView, int index) {
        }

        public void onUnSelectorItemView(RTabLayout tabLayout, View itemView, int index) {
        }
    }
}
