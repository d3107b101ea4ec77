// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.resources;

import android.support.v4.content.ContextCompat;

import com.angcyo.uiview.less.RApplication;

/** Resource look-ups through the application context. */
public class ResUtil {

    public static int getColor(int id) {
        return ContextCompat.getColor(RApplication.getApp(), id);
    }

    /** Dimension in pixels. */
    public static int getDimen(int id) {
        return RApplication.getApp().getResources().getDimensionPixelOffset(id);
    }
}
