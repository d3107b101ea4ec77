// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter;
import com.angcyo.uiview.less.recycler.item.SingleItem;
import com.renvoro.moxibustion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of SingleItems built once by onCreateItems. Each row holds a divider line (Type LINE / TOP_LINE)
 * and the item's own layout, with a gap above for Type TOP / TOP_LINE. Refresh is off.
 */
public abstract class BaseItemFragment extends BaseRecyclerFragment<SingleItem> {
    protected final ArrayList<SingleItem> singleItems = new ArrayList<>();

    public abstract void onCreateItems(ArrayList<SingleItem> singleItems);

    @Override
    protected RBaseAdapter<SingleItem> onCreateAdapter(List<SingleItem> datas) {
        singleItems.clear();
        onCreateItems(singleItems);
        return new SingleItemAdapter(mAttachContext, singleItems);
    }

    @Override
    protected void initBaseContentLayout(RBaseViewHolder viewHolder, Bundle arguments) {
        super.initBaseContentLayout(viewHolder, arguments);
        if (smartRefreshLayout != null) {
            smartRefreshLayout.setEnabled(false);
        }
    }

    /** Rebinds the rows with that tag; an unknown tag does nothing. */
    public void notifyItemChangedByTag(String tag) {
        for (SingleItem item : singleItems) {
            if (tag != null && tag.equals(item.getTag())) {
                notifyItemChanged(item);
            }
        }
    }

    public void notifyItemChanged(SingleItem item) {
        if (baseAdapter != null && item != null) {
            baseAdapter.notifyItemChanged(item);
        }
    }

    private static class SingleItemAdapter extends RBaseAdapter<SingleItem> {
        SingleItemAdapter(Context context, List<SingleItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.base_single_item_container;
        }

        @Override
        public void onBindView(RBaseViewHolder holder, int posInData, SingleItem item) {
            ViewGroup box = (ViewGroup) holder.itemView;
            int layoutId = item.getItemLayoutId();
            Object inner = box.getTag(R.id.base_tag_item_holder);
            if (!(inner instanceof RBaseViewHolder) || !Integer.valueOf(layoutId).equals(box.getTag(R.id.base_tag_item_layout))) {
                box.removeAllViews();
                View line = new View(box.getContext());
                line.setBackgroundResource(R.color.base_line_color);
                box.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        box.getResources().getDimensionPixelSize(R.dimen.base_line)));
                View row = LayoutInflater.from(box.getContext()).inflate(layoutId, box, false);
                box.addView(row);
                inner = new RBaseViewHolder(row);
                box.setTag(R.id.base_tag_item_holder, inner);
                box.setTag(R.id.base_tag_item_layout, layoutId);
            }
            SingleItem.Type type = item.getItemType();
            boolean top = type == SingleItem.Type.TOP || type == SingleItem.Type.TOP_LINE;
            boolean line = type == SingleItem.Type.LINE || type == SingleItem.Type.TOP_LINE;
            box.setPadding(0, top ? box.getResources().getDimensionPixelSize(R.dimen.base_xhdpi) : 0, 0, 0);
            box.getChildAt(0).setVisibility(line ? View.VISIBLE : View.GONE);
            item.onBindView((RBaseViewHolder) inner, posInData, item);
        }
    }
}
