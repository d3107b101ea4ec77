// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

/** Keeps the running application, starts Hawk and the crash recorder, then calls the app's init hook onInit(). */
public class RApplication extends Application {
    private static Application app;

    public static Application getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        Hawk.init(this).build();
        RCrashHandler.init(this);
        onInit();
    }

    /** The application's init hook. */
    public void onInit() {
    }
}
