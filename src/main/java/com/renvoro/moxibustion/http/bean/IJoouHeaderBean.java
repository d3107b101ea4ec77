/*
 * Data-free row whose only content is its item data type, "item_type_banner".
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

public class IJoouHeaderBean implements IExStringDataType {

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_banner";
    }
}
