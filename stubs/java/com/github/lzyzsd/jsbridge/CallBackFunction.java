// Replacement for com.github.lzyzsd.jsbridge.CallBackFunction (not served): the answer to a page's bridge call.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
