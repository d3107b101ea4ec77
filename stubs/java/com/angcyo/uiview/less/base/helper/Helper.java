// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base.helper;

import android.content.Context;

public class Helper {
    /** The same builder as TitleItemHelper.build. */
    public static TitleItemHelper.Builder titleItem(Context context) {
        return TitleItemHelper.build(context);
    }
}
