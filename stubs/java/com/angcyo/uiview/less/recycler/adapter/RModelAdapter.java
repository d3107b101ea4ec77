// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/** Adapter with a selection model: 1 = none, 2 = single choice, 4 = multiple choice. */
public abstract class RModelAdapter<T> extends RBaseAdapter<T> {

    public static final int MODEL_NORMAL = 1;
    public static final int MODEL_SINGLE = 2;
    public static final int MODEL_MULTI = 4;

    private int model = MODEL_NORMAL;
    /** The selected beans. */
    private final List<T> allSelector = new ArrayList<>();
    private final List<SingleChangeListener> listeners = new ArrayList<>();

    public RModelAdapter(Context context) {
        super(context);
    }

    public RModelAdapter(Context context, List<? extends T> datas) {
        super(context, datas);
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getModel() {
        return model;
    }

    @Override
    public void onBindView(RBaseViewHolder holder, int posInData, T bean) {
        onBindCommonView(holder, posInData, bean);
        onBindModelView(model, isPositionSelector(posInData), holder, posInData, bean);
    }

    public abstract void onBindCommonView(RBaseViewHolder holder, int posInData, T bean);

    public void onBindModelView(int model, boolean isSelected, RBaseViewHolder holder, int posInData, T bean) {
    }

    public boolean isPositionSelector(int posInData) {
        return posInData >= 0 && posInData < mAllDatas.size() && allSelector.contains(mAllDatas.get(posInData));
    }

    public void addOnModelChangeListener(SingleChangeListener listener) {
        listeners.add(listener);
    }

    public void setSelectorPosition(int position) {
        setSelectorPosition(position, null, true);
    }

    /** Single mode selects, multiple mode toggles; listeners are told only when {@code notify}. */
    public void setSelectorPosition(int position, RBaseViewHolder holder, boolean notify) {
        if (position < 0 || position >= mAllDatas.size() || model == MODEL_NORMAL) {
            return;
        }
        T bean = mAllDatas.get(position);
        if (model == MODEL_SINGLE) {
            for (T old : allSelector) {
                int oldIndex = mAllDatas.indexOf(old);
                if (oldIndex >= 0 && oldIndex != position) {
                    notifyItemChanged(getHeaderCount() + oldIndex);
                }
            }
            allSelector.clear();
            allSelector.add(bean);
        } else if (!allSelector.remove(bean)) {
            allSelector.add(bean);
        }
        notifyItemChanged(getHeaderCount() + position);
        if (notify) {
            notifySelectorChange();
        }
    }

    protected void notifySelectorChange() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < mAllDatas.size(); i++) {
            if (allSelector.contains(mAllDatas.get(i))) {
                positions.add(i);
            }
        }
        for (SingleChangeListener listener : new ArrayList<>(listeners)) {
            listener.onSelectorChange(positions);
        }
    }

    /** The selected beans in list order. */
    public List<T> getSelectorData() {
        List<T> result = new ArrayList<>();
        for (T bean : mAllDatas) {
            if (allSelector.contains(bean)) {
                result.add(bean);
            }
        }
        return result;
    }

    /** The backing store of the selected beans; adding to it pre-selects them. */
    public List<T> getAllSelector() {
        return allSelector;
    }

    public boolean isSelectorAll() {
        if (mAllDatas.isEmpty()) {
            return false;
        }
        for (T bean : mAllDatas) {
            if (!allSelector.contains(bean)) {
                return false;
            }
        }
        return true;
    }

    public void setSelectorAll(RecyclerView recyclerView, int checkViewId) {
        allSelector.clear();
        allSelector.addAll(mAllDatas);
        updateAll(recyclerView, checkViewId, true);
    }

    public void unSelectorAll(RecyclerView recyclerView, int checkViewId) {
        allSelector.clear();
        updateAll(recyclerView, checkViewId, false);
    }

    private void updateAll(RecyclerView recyclerView, int checkViewId, boolean checked) {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i).findViewById(checkViewId);
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setChecked(checked);
                } else if (view != null) {
                    view.setSelected(checked);
                }
            }
        }
        notifyItemRangeChanged(getHeaderCount(), mAllDatas.size());
        notifySelectorChange();
    }

    @Override
    protected void onDataRemoved(T bean) {
        allSelector.remove(bean);
    }

    public static class SingleChangeListener {
        /** Called after a selection change with the selected data positions. */
        public void onSelectorChange(List<Integer> selectorList) {
        }
    }
}
