/*
 * Single list row whose item data type is "item_type_control". On construction it copies the
 * entries from ControlItemHolder.Companion.getItems() into its own list, so adding or removing
 * rows here leaves the source list unchanged.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;
import com.renvoro.moxibustion.main.home.item.ControlItemHolder;

import java.util.ArrayList;
import java.util.List;

public class ControlItemModel implements IExStringDataType {

    public List<ControlItemBean> itemBeans = new ArrayList<>();

    public ControlItemModel() {
        itemBeans.addAll(ControlItemHolder.Companion.getItems());
    }

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_control";
    }
}
