// Replacement for com.github.lzyzsd.jsbridge.BridgeHandler (not served): a JS bridge handler, served by com.angcyo.rtbs.X5WebView.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** Called on the main thread with the page's payload; answer the page through {@code function}. */
    void handler(String data, CallBackFunction function);
}
