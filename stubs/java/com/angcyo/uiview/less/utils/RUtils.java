// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.angcyo.uiview.less.RApplication;
import com.angcyo.uiview.less.utils.utilcode.utils.MD5;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RUtils {

    /** Hex MD5 of the UTF-8 text (null counts as empty). */
    public static String md5(String s) {
        return MD5.getMD5((s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static List<String> split(String s, String separator) {
        return split(s, separator, false, false, -1);
    }

    /**
     * @param keepEmpty    keep empty items
     * @param removeRepeat drop repeated items (the first one stays)
     * @param max          keep at most this many items (negative: all)
     */
    public static List<String> split(String s, String separator, boolean keepEmpty, boolean removeRepeat, int max) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(s)) {
            return result;
        }
        for (String item : s.split(java.util.regex.Pattern.quote(separator), -1)) {
            if (max >= 0 && result.size() >= max) {
                break;
            }
            if ((!keepEmpty && item.isEmpty()) || (removeRepeat && result.contains(item))) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public static String connect(List<?> list, String separator) {
        return connect((List<Object>) list, separator, new IGetItemString<Object>() {
            @Override
            public String getStringFrom(Object bean) {
                return String.valueOf(bean);
            }
        });
    }

    public static <T> String connect(List<T> list, String separator, IGetItemString<T> getter) {
        if (list == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (T item : list) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(getter.getStringFrom(item));
        }
        return builder.toString();
    }

    public static void callTo(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName() {
        String name = packageInfo(RApplication.getApp()).versionName;
        return name == null ? "" : name;
    }

    public static int getAppVersionCode() {
        return getAppVersionCode(RApplication.getApp());
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    /** e.g. 0B, 512B, 1.2K, 3.4M, 1.1G */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"K", "M", "G", "T"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
