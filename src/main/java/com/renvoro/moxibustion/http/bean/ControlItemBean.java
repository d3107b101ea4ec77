/*
 * Holds one control entry as public mutable fields: text, res and type, set together in the
 * constructor.
 */
package com.renvoro.moxibustion.http.bean;

public class ControlItemBean {
    public String text;
    public int res;
    public int type;

    public ControlItemBean(String text, int res, int type) {
        this.text = text;
        this.res = res;
        this.type = type;
    }
}
