/*
 * Binds one InformationModel.ResultBean as a row: its picture URL goes to image_view, its name to
 * title_view, and its label string is split on semicolons into one tag sub-view each inside
 * tag_layout. A click anywhere on the row passes the row position and the bean to itemListener
 * when that listener is an OnInformationItemListener.
 */
package com.renvoro.moxibustion.main.home.item

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.angcyo.uiview.less.utils.RUtils
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.bean.InformationModel

class InformationItemHolder : ClickItemHolder() {
    override fun onBindItemDataView(
            holder: RBaseViewHolder,
            posInData: Int,
            dataBean: IExStringDataType?
    ) {
        super.onBindItemDataView(holder, posInData, dataBean)

        if (dataBean is InformationModel.ResultBean) {
            holder.giv(R.id.image_view).apply {
                // reset is called before setUrl on every bind, because the same holder view is
                // reused for different rows.
                reset()
                setUrl(dataBean.inforPic)
            }

            holder.tv(R.id.title_view).text = dataBean.inforName

            // For example, a label of "a;b" gives two tag views, one showing a and one showing b.
            holder.v<ViewGroup>(R.id.tag_layout).addView(
                    RUtils.split(dataBean.label, ";"),
                    object : OnAddViewCallback<String>() {
                        override fun getLayoutId(): Int {
                            return R.layout.item_home_information_tag_sub_layout
                        }

                        override fun onInitView(view: View, data: String?, index: Int) {
                            super.onInitView(view, data, index)

                            view.findViewById<TextView>(R.id.text_view).text = data
                        }
                    }
            )

            holder.clickItem {
                val listener = itemListener
                if (listener is OnInformationItemListener) {
                    listener.onClickInformationItem(posInData, dataBean)
                }
            }
        }
    }
}
