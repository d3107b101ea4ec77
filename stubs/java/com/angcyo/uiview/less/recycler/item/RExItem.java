// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.item;

/** Couples an item type with the layout and the holder class that show it. */
public class RExItem<ItemType, DataType> {

    private final ItemType itemType;
    private final int layoutId;
    private final Class<? extends RExItemHolder<DataType>> holderClass;

    public RExItem(ItemType itemType, int layoutId, Class<? extends RExItemHolder<DataType>> holderClass) {
        this.itemType = itemType;
        this.layoutId = layoutId;
        this.holderClass = holderClass;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public Class<? extends RExItemHolder<DataType>> getHolderClass() {
        return holderClass;
    }
}
