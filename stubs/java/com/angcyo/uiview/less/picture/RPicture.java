// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.picture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks an image with the system picker (ACTION_GET_CONTENT) and, when asked, crops it with the
 * system crop action. The results come back through onActivityResult as local files in the cache folder.
 */
public class RPicture {
    public static final int REQUEST_PICK = 0x7a01;
    public static final int REQUEST_CROP = 0x7a02;

    private static Builder current;

    public static Builder build(Activity activity) {
        return new Builder(activity);
    }

    /** Starts the picker with the default options. */
    public static void start(Activity activity, Object options) {
        build(activity).doIt();
    }

    /** The picked (or cropped) images; empty when the result is not ours or was cancelled. */
    public static List<Media> onActivityResult(int requestCode, int resultCode, Intent data) {
        Builder b = current;
        Activity activity = b == null ? null : b.activity.get();
        if (activity == null || resultCode != Activity.RESULT_OK || data == null
                || (requestCode != REQUEST_PICK && requestCode != REQUEST_CROP)) {
            return Collections.emptyList();
        }
        File file = new File(activity.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        try {
            if (requestCode == REQUEST_PICK) {
                Uri uri = data.getData();
                if (uri == null) {
                    return Collections.emptyList();
                }
                if (b.crop && startCrop(activity, uri, b.circle)) {
                    return Collections.emptyList();
                }
                copy(activity, uri, file);
            } else {
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else if (data.getData() != null) {
                    copy(activity, data.getData(), file);
                } else {
                    return Collections.emptyList();
                }
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
        current = null;
        List<Media> list = new ArrayList<>();
        list.add(new Media(file.getAbsolutePath()));
        return list;
    }

    private static boolean startCrop(Activity activity, Uri uri, boolean circle) {
        Intent crop = new Intent("com.android.camera.action.CROP")
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra("outputX", 300).putExtra("outputY", 300)
                .putExtra("circleCrop", circle)
                .putExtra("return-data", true);
        try {
            activity.startActivityForResult(crop, REQUEST_CROP);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static void copy(Context context, Uri uri, File to) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    public static class Builder {
        final WeakReference<Activity> activity;
        boolean single;
        boolean crop;
        boolean circle;

        Builder(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        public Builder singleMode() {
            single = true;
            return this;
        }

        public Builder enableCrop(boolean enable) {
            crop = enable;
            return this;
        }

        public Builder circle() {
            circle = true;
            return this;
        }

        /** Opens the picker; the result reaches the activity (and, through BaseAppCompatActivity, its fragments). */
        public void doIt() {
            Activity a = activity.get();
            if (a == null) {
                return;
            }
            current = this;
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single);
            try {
                a.startActivityForResult(Intent.createChooser(pick, "选择图片"), REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                current = null;
            }
        }
    }

    /** A picked image: its local file. */
    public static class Media {
        private final String filePath;

        public Media(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
