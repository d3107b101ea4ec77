// Replacement for com.angcyo.rtbs.RTbs (not served): web-view set-up; with android.webkit there is no engine to load.
package com.angcyo.rtbs;

import android.content.Context;
import android.util.Log;

public final class RTbs {
    private RTbs() {
    }

    public static void init(Context context, boolean debug) {
        Log.i("RTbs", "web views use android.webkit.WebView (debug=" + debug + ")");
    }
}
