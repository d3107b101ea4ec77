// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.item;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;

/** Binds one registered item type; created by reflection through the no-argument constructor. */
public abstract class RExItemHolder<DataType> {

    public void onBindItemDataView(RBaseViewHolder holder, int posInData, DataType dataBean) {
    }
}
