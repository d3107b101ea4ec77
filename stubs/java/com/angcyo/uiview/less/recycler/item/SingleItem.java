// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.item;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.renvoro.moxibustion.R;

/** One row of an item list; the type sets the decoration above it. */
public abstract class SingleItem implements Item {

    public enum Type {
        /** no decoration */
        NORMAL,
        /** gap above */
        TOP,
        /** gap and divider line above */
        TOP_LINE,
        /** divider line above */
        LINE
    }

    private final Type itemType;
    private final String tag;

    public SingleItem() {
        this(Type.NORMAL, null);
    }

    public SingleItem(Type type) {
        this(type, null);
    }

    public SingleItem(Type type, String tag) {
        this.itemType = type == null ? Type.NORMAL : type;
        this.tag = tag;
    }

    /** Default row: contains the row view {@code base_item_info_layout}. */
    public int getItemLayoutId() {
        return R.layout.base_single_item_layout;
    }

    public abstract void onBindView(RBaseViewHolder holder, int posInData, Item itemDataBean);

    public SingleItem getThisItem() {
        return this;
    }

    public Type getItemType() {
        return itemType;
    }

    public String getTag() {
        return tag;
    }
}
