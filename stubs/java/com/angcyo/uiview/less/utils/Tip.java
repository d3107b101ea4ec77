// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import android.widget.Toast;

import com.angcyo.uiview.less.RApplication;

/** Short tips, shown as toasts. */
public class Tip {

    public static void tip(String text) {
        Toast.makeText(RApplication.getApp(), text, Toast.LENGTH_SHORT).show();
    }

    public static void ok(String text) {
        Toast.makeText(RApplication.getApp(), text == null ? "成功" : text, Toast.LENGTH_SHORT).show();
    }
}
