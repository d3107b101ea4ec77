/*
 * Row model carrying one header text. Its item data type is "item_type_information_header", and
 * the no-argument constructor leaves text null.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

public class HeaderBean implements IExStringDataType {

    public String text;

    public HeaderBean() {

    }

    public HeaderBean(String text) {
        this.text = text;
    }

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_information_header";
    }
}
