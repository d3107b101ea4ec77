/*
 * Binds a HeaderBean row by copying its text into header_text_view; for any other data type the
 * holder sets nothing beyond what the base class does.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.bean.HeaderBean

class InformationHeaderItemHolder : ClickItemHolder() {
    override fun onBindItemDataView(
            holder: RBaseViewHolder,
            posInData: Int,
            dataBean: IExStringDataType?
    ) {
        super.onBindItemDataView(holder, posInData, dataBean)

        if (dataBean is HeaderBean) {
            holder.tv(R.id.header_text_view).text = dataBean.text
        }
    }
}
