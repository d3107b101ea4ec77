// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget.group;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The activity's fragment container (pages are stacked in it). */
public class FragmentSwipeBackLayout extends FrameLayout {
    public FragmentSwipeBackLayout(Context context) {
        super(context);
    }

    public FragmentSwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With dim on, the status bar area takes that colour. */
    public void setDimStatusBar(boolean dim, int color) {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (dim && c instanceof Activity && Build.VERSION.SDK_INT >= 21) {
            ((Activity) c).getWindow().setStatusBarColor(color);
        }
    }
}
