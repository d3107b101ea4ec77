// Replacement for com.angcyo.http.Json (not served): Gson to/from JSON text, written from the app's callers.
package com.angcyo.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** The object as JSON text. */
    public static String to(Object obj) {
        return GSON.toJson(obj);
    }

    /** Parses JSON text into {@code type}; bad or empty text gives null (callers index the result, so no nullability annotation). */
    public static <T> T from(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
