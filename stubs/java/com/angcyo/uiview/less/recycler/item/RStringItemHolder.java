// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.item;

/** Item holder for beans typed by a string. */
public class RStringItemHolder extends RExItemHolder<IExStringDataType> {
}
