// Replacement for com.angcyo.http.HttpSubscriber (not served): an RxJava 1 Subscriber that ends with exactly one onEnd(data, error).
package com.angcyo.http;

import android.support.annotation.Nullable;
import android.util.Log;

import rx.Subscriber;

/**
 * {@code onStart()} runs inside {@code subscribe()}; then exactly one {@link #onEnd}:
 * {@code (data, null)} after completion, {@code (null, error)} after an error.
 */
public class HttpSubscriber<T> extends Subscriber<T> {
    private T data;
    private boolean ended;

    @Override
    public void onNext(T t) {
        data = t;
    }

    @Override
    public void onError(Throwable e) {
        Log.w("HttpSubscriber", "request failed: " + e);
        end(null, e);
    }

    @Override
    public void onCompleted() {
        end(data, null);
    }

    private void end(T d, Throwable e) {
        if (ended) {
            return;
        }
        ended = true;
        onEnd(d, e);
    }

    /** The single end of the request. */
    public void onEnd(@Nullable T data, @Nullable Throwable error) {
    }
}
