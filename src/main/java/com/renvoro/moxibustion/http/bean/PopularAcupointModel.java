/*
 * Wraps a whole list of PopularAcupointBean entries as a single row with item data type
 * "item_type_popular_acupoint". The list is stored by reference in both the constructor and the
 * setter, so edits made through either reference are visible on both sides.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

import java.util.List;

public class PopularAcupointModel implements IExStringDataType {
    private List<AcupointModel.ResultBean.PopularAcupointBean> popularAcupoint;

    /**
     * Null is accepted here and handed back unchanged by getPopularAcupoint().
     */
    public PopularAcupointModel(List<AcupointModel.ResultBean.PopularAcupointBean> popularAcupoint) {
        this.popularAcupoint = popularAcupoint;
    }

    public List<AcupointModel.ResultBean.PopularAcupointBean> getPopularAcupoint() {
        return popularAcupoint;
    }

    public void setPopularAcupoint(List<AcupointModel.ResultBean.PopularAcupointBean> popularAcupoint) {
        this.popularAcupoint = popularAcupoint;
    }

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_popular_acupoint";
    }
}
