// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.item;

/** A row model of an item list. */
public interface Item {
}
