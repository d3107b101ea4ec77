// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base.helper;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {

    /** One fragment per class, in order: the instance already in fm (tagged by class name), else a new one. */
    @SafeVarargs
    public static List<Fragment> restore(Context context, FragmentManager fm, Class<? extends Fragment>... classes) {
        List<Fragment> result = new ArrayList<>();
        for (Class<? extends Fragment> cls : classes) {
            Fragment f = fm.findFragmentByTag(cls.getName());
            result.add(f != null ? f : FragmentHelper.newInstance(cls));
        }
        return result;
    }

    public static boolean isLayoutFullScreen(Activity activity) {
        if (activity == null) {
            return false;
        }
        int flags = activity.getWindow().getAttributes().flags;
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (ui & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
    }
}
