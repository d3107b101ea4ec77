/*
 * Common listener type stored in ClickItemHolder.itemListener, which holders check against its
 * subtypes.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.item.IExStringDataType

interface OnHolderItemListener {
    fun onClickItem(position: Int, dataBean: IExStringDataType?)
}
