/*
 * Banner click listener base; both the generic onClickItem and onClickBannerItem do nothing unless
 * a subclass overrides them.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.http.bean.BannerModel

abstract class OnBannerItemListener : OnHolderItemListener {
    override fun onClickItem(position: Int, dataBean: IExStringDataType?) {
    }

    open fun onClickBannerItem(position: Int, dataBean: BannerModel.ResultBean?) {

    }
}
