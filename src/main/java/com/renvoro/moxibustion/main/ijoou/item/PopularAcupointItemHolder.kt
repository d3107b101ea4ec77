/*
 * Binds the popular-acupoint section the same way the high-symptom holder binds its section, with
 * acupoint names in place of symptom names. After the base binding, the header gets a fixed title,
 * and the flow layout gets one child view for each entry of the model's acupoint list. Tapping a
 * child's text reports that acupoint's id to the shared item listener.
 */
package com.renvoro.moxibustion.main.ijoou.item

import android.view.View
import android.widget.TextView
import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.bean.AcupointModel
import com.renvoro.moxibustion.http.bean.PopularAcupointModel
import com.renvoro.moxibustion.main.home.item.ClickItemHolder

class PopularAcupointItemHolder : ClickItemHolder() {
    override fun onBindItemDataView(holder: RBaseViewHolder, posInData: Int, dataBean: IExStringDataType?) {
        super.onBindItemDataView(holder, posInData, dataBean)

        // Nothing beyond the base binding happens for any other data type.
        if (dataBean is PopularAcupointModel) {
            val titleTextView = holder.tv(R.id.header_text_view)
            titleTextView.text = "常用穴位"
            holder.rtv(R.id.header_text_view).setLeftWidth(0)

            val flowLayout = holder.group(R.id.flow_layout)
            flowLayout.addView(dataBean.popularAcupoint, object :
                OnAddViewCallback<AcupointModel.ResultBean.PopularAcupointBean>() {
                override fun getLayoutId(): Int {
                    return R.layout.item_ijoou_flow_sub_layout
                }

                override fun onInitView(view: View, data: AcupointModel.ResultBean.PopularAcupointBean?, index: Int) {
                    super.onInitView(view, data, index)
                    // A null entry leaves its added view blank and not clickable.
                    if (data != null) {
                        val textView = view.findViewById<TextView>(R.id.text_view)
                        textView.text = data.acupointName
                        holder.click(textView, object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The listener gets the acupoint id as its key and can check the
                                // model type of the second argument to tell it apart from a
                                // symptom id.
                                itemListener?.onClickItem(data.id, dataBean)
                            }
                        })
                    }
                }
            })
        }

    }
}
