/*
 * Base of the response beans. isSuccess puts the literal first, so a null resultCode simply counts
 * as failure.
 */
package com.renvoro.moxibustion.http.bean;

/**
 * 所有接口返回的基础结构: resultCode 为 "1000" 时表示成功
 */
public class HttpBase {

    private String resultCode;

    private String resultMsg;

    public boolean isSuccess() {
        return "1000".equals(resultCode);
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
