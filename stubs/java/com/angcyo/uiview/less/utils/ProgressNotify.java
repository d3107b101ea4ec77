// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.angcyo.uiview.less.RApplication;

import java.io.File;

/** A notification that shows download progress. */
public class ProgressNotify {

    private static final String CHANNEL = "base_progress";
    private static final int NOTIFY_ID = 0x7f01;
    private static final ProgressNotify INSTANCE = new ProgressNotify();

    private String targetFilePath;

    public static ProgressNotify instance() {
        return INSTANCE;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public void show(String title, int icon, int progress) {
        Context context = RApplication.getApp();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false)
                .setOngoing(progress < 100)
                .setAutoCancel(progress >= 100);
        if (targetFilePath != null) {
            builder.setContentText(new File(targetFilePath).getName() + "  " + progress + "%");
        }
        manager.notify(NOTIFY_ID, builder.build());
    }
}
