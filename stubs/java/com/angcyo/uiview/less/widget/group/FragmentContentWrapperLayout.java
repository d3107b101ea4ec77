// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The content area of a title page: holds the content layout and the state views. */
public class FragmentContentWrapperLayout extends FrameLayout {
    public FragmentContentWrapperLayout(Context context) {
        super(context);
    }

    public FragmentContentWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
