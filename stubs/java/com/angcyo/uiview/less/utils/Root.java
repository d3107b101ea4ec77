// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.angcyo.uiview.less.RApplication;

import java.io.File;
import java.util.UUID;

/** The app's external folder and device id. */
public class Root {

    /** Name of the app's folder, under the app's external files directory. */
    public static String APP_FOLDER = "moxibustion";

    /** The directory that relative folder names are resolved against. */
    public static File getExternalBase() {
        Context context = RApplication.getApp();
        File base = context.getExternalFilesDir(null);
        return base == null ? context.getFilesDir() : base;
    }

    /** Absolute path of {@code <app folder>/<folder>}, created if missing. */
    public static String getAppExternalFolder(String folder) {
        File dir = new File(new File(getExternalBase(), APP_FOLDER), folder == null ? "" : folder);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A stable device id: ANDROID_ID, else a generated id kept in the app's preferences. */
    public static String initImei() {
        Context context = RApplication.getApp();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("base_root", Context.MODE_PRIVATE);
        id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
