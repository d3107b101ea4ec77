// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import com.angcyo.uiview.less.RApplication;

public class ScreenUtil {

    /** Screen width in pixels. */
    public static int getScreenWidth() {
        return RApplication.getApp().getResources().getDisplayMetrics().widthPixels;
    }
}
