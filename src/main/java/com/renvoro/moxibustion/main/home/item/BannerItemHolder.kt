/*
 * Shows a BannerModel row's result list in a nested recycler view through one image adapter that
 * the holder keeps across binds. The first bind builds the adapter and attaches it to
 * recycler_view, and later binds push the new list into that same adapter. Each image click goes
 * to itemListener only when that listener is an OnBannerItemListener.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.RApplication
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RImageAdapter
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.bean.BannerModel

class BannerItemHolder : ClickItemHolder() {

    //<editor-fold desc="图片适配器">
    var adapter: RImageAdapter<BannerModel.ResultBean>? = null

    //</editor-fold desc="图片适配器">

    override fun onBindItemDataView(
            holder: RBaseViewHolder,
            posInData: Int,
            dataBean: IExStringDataType?
    ) {
        super.onBindItemDataView(holder, posInData, dataBean)

        if (dataBean is BannerModel) {
            // On the first bind adapter is still null, so this safe call is skipped and the list
            // reaches the adapter through its constructor below; on later binds this call is what
            // hands the new list to the existing adapter.
            adapter?.resetData(holder.rv(R.id.recycler_view), dataBean.result)

            if (adapter == null) {
                adapter = object : RImageAdapter<BannerModel.ResultBean>(RApplication.getApp(), dataBean.result) {
                    override fun getImageUrl(position: Int, bean: BannerModel.ResultBean?): String {
                        return bean?.bannerUrl ?: ""
                    }

                    override fun onBindCommonView(
                            holder: RBaseViewHolder,
                            position: Int,
                            bean: BannerModel.ResultBean?
                    ) {
                        super.onBindCommonView(holder, position, bean)

                        holder.clickItem {
                            val listener = itemListener
                            if (listener is OnBannerItemListener) {
                                // Here position is the index within the inner banner adapter, not
                                // the outer row's posInData.
                                listener.onClickBannerItem(position, bean)
                            }
                        }
                    }
                }

                holder.rv(R.id.recycler_view).adapter = adapter
            }
        }
    }
}
