// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Pull-to-refresh container around the list (a SwipeRefreshLayout). */
public class RSmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
    public RSmartRefreshLayout(Context context) {
        super(context);
    }

    public RSmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ends the refresh animation. */
    public void finishRefresh() {
        setRefreshing(false);
    }
}
