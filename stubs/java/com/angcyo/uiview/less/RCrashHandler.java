// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

/** Records an uncaught crash to a file; checkCrash shows (once) the crash saved last time. */
public class RCrashHandler implements Thread.UncaughtExceptionHandler {
    private static boolean installed;
    private final File file;
    private final Thread.UncaughtExceptionHandler previous;

    private RCrashHandler(File file, Thread.UncaughtExceptionHandler previous) {
        this.file = file;
        this.previous = previous;
    }

    static synchronized void init(Context context) {
        if (installed) {
            return;
        }
        installed = true;
        Thread.setDefaultUncaughtExceptionHandler(new RCrashHandler(crashFile(context), Thread.getDefaultUncaughtExceptionHandler()));
    }

    private static File crashFile(Context context) {
        return new File(context.getFilesDir(), "last_crash.log");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
            w.println("thread: " + t.getName() + "  time: " + System.currentTimeMillis());
            e.printStackTrace(w);
        } catch (Exception ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }

    /** Shows the crash saved last time, if any, and forgets it. */
    public static void checkCrash(Activity activity) {
        File f = crashFile(activity);
        if (!f.exists()) {
            return;
        }
        String text;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) Math.min(f.length(), 4000)];
            int n = in.read(b);
            text = new String(b, 0, Math.max(n, 0), "UTF-8");
        } catch (Exception e) {
            text = String.valueOf(e);
        }
        f.delete();
        new AlertDialog.Builder(activity).setTitle("上次崩溃").setMessage(text).setPositiveButton("确定", null).show();
    }
}
