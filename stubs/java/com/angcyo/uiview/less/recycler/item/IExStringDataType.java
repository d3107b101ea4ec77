// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.item;

/** A bean that names the registered item type (RExItem) that shows it. */
public interface IExStringDataType {
    String getItemDataType();
}
