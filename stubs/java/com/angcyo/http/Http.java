// Replacement for com.angcyo.http.Http (not served): Retrofit/OkHttp/RxJava 1 helpers, written from the app's callers.
package com.angcyo.http;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class Http {
    /** When false, the logcat interceptor leaves response bodies out. */
    public static boolean LOG_INTERCEPTOR_RESPONSE = true;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private Http() {
    }

    /** A fresh client builder with timeouts and a logcat interceptor logging under {@code tag}. */
    public static OkHttpClient.Builder defaultOkHttpClick(final String tag) {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Log.i(tag, "--> " + request.method() + " " + request.url());
                        Response response = chain.proceed(request);
                        String body = LOG_INTERCEPTOR_RESPONSE ? " " + response.peekBody(64 * 1024).string() : "";
                        Log.i(tag, "<-- " + response.code() + " " + request.url() + body);
                        return response;
                    }
                });
    }

    public static Retrofit.Builder builder(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
    }

    public static <T> T create(Retrofit retrofit, Class<T> service) {
        return retrofit.create(service);
    }

    public static RequestBody getJsonBody(String json) {
        return RequestBody.create(JSON, json);
    }

    /** "key:value" pairs (split at the first ':', values kept as strings) into a mutable ordered map. */
    public static Map<String, Object> map(String... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (keyValues != null) {
            for (String kv : keyValues) {
                String[] pair = split(kv);
                map.put(pair[0], pair[1]);
            }
        }
        return map;
    }

    public static String mapJson(String... keyValues) {
        return Json.to(map(keyValues));
    }

    private static String[] split(String kv) {
        int i = kv.indexOf(':');
        return i < 0 ? new String[]{kv, ""} : new String[]{kv.substring(0, i), kv.substring(i + 1)};
    }

    /** Multipart form: the file part (when the file exists) and the non-empty "key:value" text parts. */
    public static RequestBody fileForm(String fileKey, @Nullable String filePath, String... keyValues) {
        return fileForm(fileKey, filePath, null, keyValues);
    }

    /** As above; keys named in {@code emptyKeys} are sent even when their value is empty. */
    public static RequestBody fileForm(String fileKey, @Nullable String filePath, @Nullable List<String> emptyKeys,
                                       String... keyValues) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int parts = 0;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isFile()) {
                builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                parts++;
            }
        }
        for (Map.Entry<String, Object> e : map(keyValues).entrySet()) {
            String value = String.valueOf(e.getValue());
            if (!value.isEmpty() || (emptyKeys != null && emptyKeys.contains(e.getKey()))) {
                builder.addFormDataPart(e.getKey(), value);
                parts++;
            }
        }
        if (parts == 0) {
            // A multipart body needs one part at least.
            builder.addFormDataPart(fileKey, "");
        }
        return builder.build();
    }

    /** Requests on an io thread, the JSON body parsed into {@code type} (Gson), results on the main thread. */
    public static <T> Observable.Transformer<ResponseBody, T> transformerBean(final Class<T> type) {
        return new Observable.Transformer<ResponseBody, T>() {
            @Override
            public Observable<T> call(Observable<ResponseBody> source) {
                return source.subscribeOn(Schedulers.io())
                        .map(new Func1<ResponseBody, T>() {
                            @Override
                            public T call(ResponseBody body) {
                                try {
                                    return Json.GSON.fromJson(body.string(), type);
                                } catch (IOException e) {
                                    throw Exceptions.propagate(e);
                                } finally {
                                    body.close();
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /** Scheduler switching only: subscribe on io, observe on the main thread. */
    public static <T> Observable.Transformer<T, T> defaultTransformer() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> source) {
                return source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
