/*
 * Posts status notifications from one shared instance that owns a NotificationManager and a
 * reusable builder. The constructor registers a channel on Android O and later, using as its id
 * the same random number that serves as the notification id. notify fills the builder and posts
 * under that id, so each post replaces the previous one, and tapping it opens MainActivity.
 */
package com.renvoro.moxibustion.main.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.angcyo.uiview.less.RApplication;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;

import java.util.Random;

public class BleNotification
{
    private Context mContext  = RApplication.getApp();
    private static BleNotification instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static BleNotification getInstance() {
        if (instance == null)
        {
            instance = new BleNotification();
        }
        return instance;
    }

    /**
     * Random value from 0 to 9999, seeded by the clock; field initializers run before the
     * constructor body, so it is already set when the constructor uses it as the channel id.
     */
    private int NOTIFICATION_ID = new Random(System.currentTimeMillis()).nextInt(10000);

    NotificationManager mNotificationManager;
    private final NotificationCompat.Builder mBuilder;

    public BleNotification() {
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(String.valueOf(NOTIFICATION_ID),"channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mBuilder= new NotificationCompat.Builder(mContext,String.valueOf(NOTIFICATION_ID));
        // On Android O and later the channel's importance governs how the notification shows; this
        // priority takes effect on older versions.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
    }

    public void notify(String title, String content) {
        mBuilder.setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),R.mipmap.logo))
                .setSmallIcon(R.mipmap.logo)
                .setWhen(System.currentTimeMillis())
                .setTicker("灸小白ijoou")
                .setDefaults(Notification.DEFAULT_SOUND);
        Intent intent =new Intent(mContext, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates it on each
        // call, rather than making a new one per notification.
        PendingIntent pendingIntent= PendingIntent.getActivity(mContext,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
