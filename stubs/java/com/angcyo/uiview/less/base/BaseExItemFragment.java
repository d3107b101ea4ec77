// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base;

import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter;
import com.angcyo.uiview.less.recycler.adapter.RExItemAdapter;
import com.angcyo.uiview.less.recycler.item.IExStringDataType;
import com.angcyo.uiview.less.recycler.item.RExItem;
import com.angcyo.uiview.less.recycler.item.RExItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of beans of several kinds: each bean's getItemDataType() picks the registered RExItem (layout and
 * holder class); the ex-item adapter makes the holders and hands them to onCreateItemHolder.
 */
public abstract class BaseExItemFragment extends BaseRecyclerFragment<IExStringDataType> {
    private RExItemAdapter exItemAdapter;

    public abstract void registerItems(ArrayList<RExItem<String, IExStringDataType>> allRegItems);

    /** Called for each holder the adapter creates, before it binds. */
    public void onCreateItemHolder(RExItemHolder<IExStringDataType> itemHolder) {
    }

    /** Page 1 of the adapter's loadMoreEnd lands here; by default it replaces all rows. */
    public void onFirstPageSetData(List<? extends IExStringDataType> datas) {
        if (exItemAdapter != null) {
            exItemAdapter.resetAllData(datas);
        }
    }

    public RExItemAdapter getExItemAdapter() {
        return exItemAdapter;
    }

    @Override
    protected RBaseAdapter<IExStringDataType> onCreateAdapter(List<IExStringDataType> datas) {
        ArrayList<RExItem<String, IExStringDataType>> items = new ArrayList<>();
        registerItems(items);
        exItemAdapter = new RExItemAdapter(mAttachContext, items, new RExItemAdapter.ExItemCallback() {
            @Override
            public void onCreateItemHolder(RExItemHolder<IExStringDataType> itemHolder) {
                BaseExItemFragment.this.onCreateItemHolder(itemHolder);
            }

            @Override
            public void onFirstPageSetData(List<? extends IExStringDataType> datas) {
                BaseExItemFragment.this.onFirstPageSetData(datas);
            }
        });
        return exItemAdapter;
    }
}
