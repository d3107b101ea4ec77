// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.skin;

import android.content.Context;
import android.util.TypedValue;

import com.angcyo.uiview.less.RApplication;

/** The current skin: its theme colour is the app theme's colorPrimary. */
public class SkinHelper {

    private static Skin skin;

    public static Skin getSkin() {
        if (skin == null) {
            skin = new Skin(RApplication.getApp());
        }
        return skin;
    }

    public static class Skin {
        private final int themeColor;

        Skin(Context context) {
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)) {
                themeColor = value.data;
            } else {
                themeColor = 0xFF09C1CE;
            }
        }

        public int getThemeColor() {
            return themeColor;
        }
    }
}
