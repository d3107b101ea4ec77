// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.adapter;

import android.content.Context;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;

/** Model adapter with one header row (shown when a header bean is set) above the data rows. F is unused. */
public abstract class RExBaseAdapter<H, T, F> extends RModelAdapter<T> {

    public static final int TYPE_HEADER = 0x7f10;

    private H headerBean;

    public RExBaseAdapter(Context context) {
        super(context);
    }

    public boolean isHeaderItemType(int viewType) {
        return viewType == TYPE_HEADER;
    }

    @Override
    protected int getHeaderCount() {
        return headerBean == null ? 0 : 1;
    }

    @Override
    protected int getHeaderViewType() {
        return TYPE_HEADER;
    }

    @Override
    protected void onBindHeader(RBaseViewHolder holder, int posInHeader) {
        onBindHeaderView(holder, posInHeader, headerBean);
    }

    public void onBindHeaderView(RBaseViewHolder holder, int posInHeader, H headerBean) {
    }

    @Override
    public void onBindCommonView(RBaseViewHolder holder, int posInData, T bean) {
        onBindDataView(holder, posInData, bean);
    }

    public void onBindDataView(RBaseViewHolder holder, int posInData, T dataBean) {
    }

    public void resetHeaderData(H header) {
        headerBean = header;
        notifyDataSetChanged();
    }

    public int getDataCount() {
        return mAllDatas.size();
    }
}
