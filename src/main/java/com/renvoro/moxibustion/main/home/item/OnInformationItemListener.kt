/*
 * Information row click listener base; the generic onClickItem is empty, while
 * onClickInformationItem is abstract, so each subclass must handle the row's bean.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.http.bean.InformationModel

abstract class OnInformationItemListener : OnHolderItemListener {
    override fun onClickItem(position: Int, dataBean: IExStringDataType?) {

    }

    abstract fun onClickInformationItem(
            posInData: Int,
            data: InformationModel.ResultBean
    )
}
