/*
 * Season listener base with an empty onClickItem; a subclass must implement both the more action
 * and the per-item click that takes the position and a SeasonHighModel.ResultBean.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.http.bean.SeasonHighModel

abstract class OnSeasonHighItemListener : OnHolderItemListener {
    override fun onClickItem(position: Int, dataBean: IExStringDataType?) {

    }

    abstract fun onClickMore()

    abstract fun onClickSeasonItem(posInData: Int, data: SeasonHighModel.ResultBean)
}
