// Stand-in for Baidu mobile statistics (com.baidu.mobstat.StatService, not served): accepts the calls and logs them.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public final class StatService {
    private static final String TAG = "StatService";

    private StatService() {
    }

    public static void autoTrace(Context context) {
        Log.i(TAG, "autoTrace accepted");
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + ": " + label);
    }
}
