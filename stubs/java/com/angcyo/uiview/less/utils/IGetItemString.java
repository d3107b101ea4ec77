// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

/** Gives the text of one list item (see RUtils.connect). */
public interface IGetItemString<T> {
    String getStringFrom(T bean);
}
