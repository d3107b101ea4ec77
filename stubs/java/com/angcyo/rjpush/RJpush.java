// Stand-in for JPush (com.angcyo.rjpush.RJpush; no Android push service here): accepts the init call.
package com.angcyo.rjpush;

import android.content.Context;
import android.util.Log;

public final class RJpush {
    private RJpush() {
    }

    public static void init(Context context, boolean debug) {
        Log.i("RJpush", "push stand-in: init accepted (debug=" + debug + ")");
    }
}
