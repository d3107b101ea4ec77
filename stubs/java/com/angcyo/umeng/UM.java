// Stand-in for Umeng WeChat sign-in and share (com.angcyo.umeng.UM; no WeChat here): a profile from settings, shares recorded.
package com.angcyo.umeng;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WeChat sign-in answers with a profile whose values come from System properties {@code um.wechat.<key>}
 * (keys openid, unionid, name, iconurl, country, province, city, language), with defaults below.
 * {@code um.wechat.auth=cancel} or {@code =error} makes the sign-in cancel or fail instead.
 * Shares are logged and kept in {@link #lastShare}.
 */
public final class UM {
    private static final String TAG = "UM";
    private static final String[][] PROFILE = {
            {"openid", "wx-openid-standin-0001"},
            {"unionid", "wx-unionid-standin-0001"},
            {"name", "微信用户"},
            {"iconurl", ""},
            {"country", "中国"},
            {"province", "广东"},
            {"city", "深圳"},
            {"language", "zh_CN"},
    };

    /** The last share asked for (null before any). */
    public static volatile Share lastShare;

    private UM() {
    }

    public static class AuthListener {
        public void onStart(@Nullable SHARE_MEDIA media) {
        }

        /** Success (map, info, null, false); error (null, null, e, false); cancel (null, null, null, true). */
        public void onResult(@Nullable Map<String, String> map, @Nullable UMInfoBean info, @Nullable Throwable error,
                             boolean cancel) {
        }
    }

    public static final class Share {
        public final SHARE_MEDIA platform;
        public final String url;
        public final int thumbResId;
        public final String title;
        public final String description;
        public final String text;

        Share(SHARE_MEDIA platform, String url, int thumbResId, String title, String description, String text) {
            this.platform = platform;
            this.url = url;
            this.thumbResId = thumbResId;
            this.title = title;
            this.description = description;
            this.text = text;
        }

        @Override
        public String toString() {
            return platform + " \"" + title + "\" " + url;
        }
    }

    public static void init(Application app, boolean debug) {
        Log.i(TAG, "WeChat sign-in/share stand-in (debug=" + debug + ")");
    }

    public static void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    public static void shareWeb(Activity activity, SHARE_MEDIA platform, String url, int thumbResId, String title,
                                String description, String text, @Nullable Object shareListener) {
        lastShare = new Share(platform, url, thumbResId, title, description, text);
        Log.i(TAG, "share " + lastShare);
    }

    /** Starts the WeChat sign-in: onStart now, then one onResult on the main thread. */
    public static void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final AuthListener listener) {
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String mode = System.getProperty("um.wechat.auth", "");
                if ("cancel".equals(mode)) {
                    Log.i(TAG, platform + " sign-in cancelled");
                    listener.onResult(null, null, null, true);
                } else if ("error".equals(mode)) {
                    Log.i(TAG, platform + " sign-in failed");
                    listener.onResult(null, null, new IllegalStateException("WeChat sign-in failed"), false);
                } else {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (String[] kv : PROFILE) {
                        map.put(kv[0], System.getProperty("um.wechat." + kv[0], kv[1]));
                    }
                    Log.i(TAG, platform + " sign-in " + map);
                    listener.onResult(map, UMInfoBean.from(map), null, false);
                }
            }
        });
    }
}
