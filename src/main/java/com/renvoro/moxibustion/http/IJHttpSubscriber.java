/*
 * Subscriber that, when a finished result is an HttpBase whose isSuccess() is false, passes its
 * result message to T_.error. It does not call super.onEnd.
 */
package com.renvoro.moxibustion.http;

import android.support.annotation.Nullable;

import com.angcyo.http.HttpSubscriber;
import com.angcyo.uiview.less.utils.T_;
import com.renvoro.moxibustion.http.bean.HttpBase;

public class IJHttpSubscriber<T> extends HttpSubscriber<T> {

    @Override
    public void onEnd(@Nullable T t, @Nullable Throwable e) {
        if (t instanceof HttpBase) {
            if (!((HttpBase) t).isSuccess()) {
                T_.error(((HttpBase) t).getResultMsg());
            }
        }
    }
}
