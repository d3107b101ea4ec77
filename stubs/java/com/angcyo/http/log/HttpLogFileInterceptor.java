// Replacement for com.angcyo.http.log.HttpLogFileInterceptor (not served): reports each request and response summary to a callback.
package com.angcyo.http.log;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpLogFileInterceptor implements Interceptor {

    public interface OnHttpLogIntercept {
        void onHttpRequestLogIntercept(@NonNull String url);

        void onHttpResponseLogIntercept(@NonNull String msg);
    }

    private final OnHttpLogIntercept intercept;

    public HttpLogFileInterceptor(OnHttpLogIntercept intercept) {
        this.intercept = intercept;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.method() + " " + request.url();
        intercept.onHttpRequestLogIntercept(url);
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            intercept.onHttpResponseLogIntercept(url + " failed: " + e);
            throw e;
        }
        intercept.onHttpResponseLogIntercept(url + " -> " + response.code() + " " + response.peekBody(64 * 1024).string());
        return response;
    }
}
