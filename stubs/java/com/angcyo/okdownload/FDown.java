// Replacement for com.angcyo.okdownload.FDown (not served): downloads a URL to a file with the real okdownload 1.0.7.
package com.angcyo.okdownload;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.angcyo.uiview.less.RApplication;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;

public final class FDown {
    private static final String TAG = "FDown";

    private FDown() {
    }

    /** Callbacks on the main thread; every method has an empty default. */
    public static class FDownListener {
        public void onTaskStart(DownloadTask task) {
        }

        /** {@code percent} is 0..100. */
        public void onTaskProgress(DownloadTask task, long totalLength, long totalOffset, int percent, long increaseBytes) {
        }

        public void onTaskEnd(DownloadTask task, boolean isCompleted, @Nullable Exception realCause) {
        }
    }

    /** Downloads into the app's download folder, named after the URL (or the response when the URL has no name). */
    public static void down(@Nullable String url, FDownListener listener) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "no url to download");
            return;
        }
        Context context = context();
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        dir.mkdirs();
        String name = Uri.parse(url).getLastPathSegment();
        DownloadTask.Builder builder = TextUtils.isEmpty(name)
                ? new DownloadTask.Builder(url, dir).setFilenameFromResponse(true)
                : new DownloadTask.Builder(url, dir.getAbsolutePath(), name);
        start(builder, listener);
    }

    /** Downloads to exactly {@code filePath}. */
    public static void down(String url, String filePath, FDownListener listener) {
        File file = new File(filePath).getAbsoluteFile();
        File parent = file.getParentFile();
        parent.mkdirs();
        context();
        start(new DownloadTask.Builder(url, parent.getAbsolutePath(), file.getName()), listener);
    }

    private static Context context() {
        // okdownload normally learns the context from its manifest provider.
        if (OkDownloadProvider.context == null) {
            OkDownloadProvider.context = RApplication.getApp().getApplicationContext();
        }
        return OkDownloadProvider.context;
    }

    private static void start(DownloadTask.Builder builder, final FDownListener listener) {
        DownloadTask task = builder.setPassIfAlreadyCompleted(false).setMinIntervalMillisCallbackProcess(300).build();
        task.enqueue(new DownloadListener1() {
            private long last;

            @Override
            public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
                listener.onTaskStart(task);
            }

            @Override
            public void retry(DownloadTask task, ResumeFailedCause cause) {
            }

            @Override
            public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
                last = currentOffset;
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, long totalLength) {
                int percent = totalLength > 0 ? (int) (currentOffset * 100 / totalLength) : 0;
                listener.onTaskProgress(task, totalLength, currentOffset, percent, currentOffset - last);
                last = currentOffset;
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, @Nullable Exception realCause,
                                Listener1Assist.Listener1Model model) {
                Log.i(TAG, task.getUrl() + " -> " + task.getFile() + ": " + cause + (realCause == null ? "" : " " + realCause));
                listener.onTaskEnd(task, cause == EndCause.COMPLETED, realCause);
            }
        });
    }
}
