/*
 * Wraps a whole list of HighSymptomBean entries as a single row with item data type
 * "item_type_high_symptom". The list is kept by reference, not copied, so later changes by the
 * caller show up here.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

import java.util.List;

public class HighSymptomModel implements IExStringDataType {
    private List<AcupointModel.ResultBean.HighSymptomBean> highSymptom;

    /**
     * Stores the given list as-is; null is accepted and returned unchanged by the getter.
     */
    public HighSymptomModel(List<AcupointModel.ResultBean.HighSymptomBean> highSymptom) {
        this.highSymptom = highSymptom;
    }

    public List<AcupointModel.ResultBean.HighSymptomBean> getHighSymptom() {
        return highSymptom;
    }

    public void setHighSymptom(List<AcupointModel.ResultBean.HighSymptomBean> highSymptom) {
        this.highSymptom = highSymptom;
    }

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_high_symptom";
    }
}
