// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Registered cache folders: their total size, and clearing them. */
public class RCacheManager {

    private static final RCacheManager INSTANCE = new RCacheManager();
    private final List<String> paths = new ArrayList<>();

    public static RCacheManager instance() {
        return INSTANCE;
    }

    /** A relative path is taken under {@link Root#getExternalBase()}. */
    public void addSDCachePath(String path) {
        File file = new File(path);
        String absolute = file.isAbsolute() ? path : new File(Root.getExternalBase(), path).getAbsolutePath();
        if (!paths.contains(absolute)) {
            paths.add(absolute);
        }
    }

    public long getAllCacheFolderSize() {
        long size = 0;
        for (String path : paths) {
            size += size(new File(path));
        }
        return size;
    }

    /** Deletes the folders' contents (on an io thread), then emits on the main thread. */
    public Observable<Boolean> clearCacheFolder() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String path : paths) {
                    File[] children = new File(path).listFiles();
                    if (children != null) {
                        for (File child : children) {
                            delete(child);
                        }
                    }
                }
                return true;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += size(child);
            }
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
