// Replacement for the UI framework's logger com.angcyo.lib.L (not served): written from the app's callers.
package com.angcyo.lib;

import android.util.Log;

public final class L {
    private static final String TAG = "L";

    private L() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
