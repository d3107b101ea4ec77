// Replacement for com.angcyo.rtbs.X5WebView (not served; no Tencent X5): an android.webkit.WebView with its own JS bridge.
package com.angcyo.rtbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge. After each page load the view installs {@code window.WebViewJavascriptBridge} and fires the
 * document event {@code WebViewJavascriptBridgeReady}. A page calls
 * {@code WebViewJavascriptBridge.callHandler(name, data, responseCallback)}; that sends the message
 * {@code {"handlerName":name,"data":<string>,"callbackId":id}} through the interface {@value #JS_NAME}
 * ({@code RtbsBridge.send(json)}) to {@link #receivePageMessage}, which calls the registered handler on the main
 * thread. The handler's {@link CallBackFunction} answer goes back to the page through
 * {@code WebViewJavascriptBridge._handleResponse(callbackId, data)} (evaluateJavascript), which calls responseCallback.
 */
public class X5WebView extends WebView {
    private static final String TAG = "X5WebView";
    /** Name of the native object pages (and the injected script) send messages to. */
    public static final String JS_NAME = "RtbsBridge";

    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='';"
            + "if(cb){id='cb_'+(++n)+'_'+Date.now();cbs[id]=cb;}"
            + "if(data===undefined||data===null)data='';if(typeof data!=='string')data=JSON.stringify(data);"
            + JS_NAME + ".send(JSON.stringify({handlerName:name,data:data,callbackId:id}));},"
            + "_handleResponse:function(id,data){var f=cbs[id];if(f){delete cbs[id];f(data);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

    private static final Gson GSON = new Gson();

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public X5WebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(String message) {
                receivePageMessage(message);
            }
        }, JS_NAME);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * A page message, exactly as the page side of the bridge sends it:
     * {@code {"handlerName":"...","data":"...","callbackId":"..."}}. Safe from any thread; the handler runs on the
     * main thread.
     */
    public void receivePageMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(message);
            }
        });
    }

    private void dispatch(String message) {
        JsonObject json;
        try {
            json = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            Log.w(TAG, "bad bridge message: " + message);
            return;
        }
        String name = string(json, "handlerName");
        final String callbackId = string(json, "callbackId");
        BridgeHandler handler = handlers.get(name);
        if (handler == null) {
            Log.w(TAG, "no bridge handler '" + name + "'");
            return;
        }
        handler.handler(string(json, "data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                respond(callbackId, data);
            }
        });
    }

    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private void respond(String callbackId, String data) {
        if (callbackId.isEmpty()) {
            return;
        }
        final String js = "window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleResponse("
                + GSON.toJson(callbackId) + "," + GSON.toJson(data == null ? "" : data) + ");";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    /** Installs the page side of the bridge into the loaded page. */
    public void injectBridge() {
        evaluateJavascript(BRIDGE_JS, null);
    }

    /** Keeps links inside the view and installs the bridge after each page load; extend it to watch pages. */
    public static class BridgeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view instanceof X5WebView) {
                ((X5WebView) view).injectBridge();
            }
        }
    }
}
