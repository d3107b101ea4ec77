// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.angcyo.uiview.less.recycler.item.IExStringDataType;
import com.angcyo.uiview.less.recycler.item.RExItem;
import com.angcyo.uiview.less.recycler.item.RExItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of BaseExItemFragment: each bean's {@code getItemDataType()} picks the registered
 * {@link RExItem}, which gives the row layout and the holder class (one holder instance per row view).
 */
public class RExItemAdapter extends RBaseAdapter<IExStringDataType> {

    public interface ExItemCallback {
        /** A holder was created for a new row view (before its first bind). */
        void onCreateItemHolder(RExItemHolder<IExStringDataType> itemHolder);

        /** {@link #loadMoreEnd} received page 1. */
        void onFirstPageSetData(List<? extends IExStringDataType> datas);
    }

    private final List<RExItem<String, IExStringDataType>> items;
    private final ExItemCallback callback;

    public RExItemAdapter(Context context, List<RExItem<String, IExStringDataType>> items, ExItemCallback callback) {
        super(context);
        this.items = items == null ? new ArrayList<RExItem<String, IExStringDataType>>() : items;
        this.callback = callback;
    }

    @Override
    public int getItemType(int posInData) {
        String type = mAllDatas.get(posInData).getItemDataType();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemType().equals(type)) {
                return i;
            }
        }
        throw new IllegalStateException("No RExItem registered for item type " + type);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return items.get(viewType).getLayoutId();
    }

    @Override
    public RBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_STATE) {
            return super.onCreateViewHolder(parent, viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        RExItemHolder<IExStringDataType> itemHolder;
        try {
            itemHolder = items.get(viewType).getHolderClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create item holder " + items.get(viewType).getHolderClass(), e);
        }
        if (callback != null) {
            callback.onCreateItemHolder(itemHolder);
        }
        return new ExViewHolder(view, itemHolder);
    }

    @Override
    public void onBindView(RBaseViewHolder holder, int posInData, IExStringDataType bean) {
        if (holder instanceof ExViewHolder) {
            ((ExViewHolder) holder).itemHolder.onBindItemDataView(holder, posInData, bean);
        }
    }

    /** Replaces every row of {@code itemType} with {@code datas} (at the place of the first such row); other rows stay. */
    public void replaceDataList(List<? extends IExStringDataType> datas, String itemType) {
        List<IExStringDataType> result = new ArrayList<>();
        boolean inserted = false;
        for (IExStringDataType bean : mAllDatas) {
            if (itemType.equals(bean.getItemDataType())) {
                if (!inserted && datas != null) {
                    result.addAll(datas);
                }
                inserted = true;
            } else {
                result.add(bean);
            }
        }
        if (!inserted && datas != null) {
            result.addAll(datas);
        }
        resetData(result);
    }

    /** Replaces the row with the same item type, or appends one. */
    public void replaceData(IExStringDataType bean) {
        for (int i = 0; i < mAllDatas.size(); i++) {
            if (mAllDatas.get(i).getItemDataType().equals(bean.getItemDataType())) {
                mAllDatas.set(i, bean);
                if (mShowState == STATE_NORMAL) {
                    notifyItemChanged(i);
                }
                return;
            }
        }
        List<IExStringDataType> list = new ArrayList<>();
        list.add(bean);
        appendData(list);
    }

    /** Page 1 goes to the fragment ({@link ExItemCallback#onFirstPageSetData}); later pages append. */
    @Override
    public void loadMoreEnd(List<? extends IExStringDataType> datas, int page, int pageSize) {
        if (page <= 1) {
            if (callback != null) {
                callback.onFirstPageSetData(datas);
            } else {
                resetData(datas);
            }
            endLoadMore(datas == null || datas.size() < pageSize);
        } else {
            super.loadMoreEnd(datas, page, pageSize);
        }
    }

    static class ExViewHolder extends RBaseViewHolder {
        final RExItemHolder<IExStringDataType> itemHolder;

        ExViewHolder(View itemView, RExItemHolder<IExStringDataType> itemHolder) {
            super(itemView);
            this.itemHolder = itemHolder;
        }
    }
}
