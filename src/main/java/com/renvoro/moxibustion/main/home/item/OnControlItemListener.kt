/*
 * Control entry click listener base; onClickItem and onClickControlItem are empty, so a subclass
 * overrides the latter to react.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.http.bean.ControlItemBean

abstract class OnControlItemListener : OnHolderItemListener {
    override fun onClickItem(position: Int, dataBean: IExStringDataType?) {

    }

    open fun onClickControlItem(position: Int, dataBean: ControlItemBean) {

    }
}
