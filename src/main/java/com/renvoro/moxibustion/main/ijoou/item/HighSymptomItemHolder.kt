/*
 * Binds the high-symptom section: a header with a fixed title and one tappable text view for each
 * symptom in a flow layout. The base binding runs first. Then the views are built from the model's
 * symptom list through a callback that gives the sub-layout and sets up each view with its entry
 * and index. Tapping a view reports that symptom's id to the shared item listener.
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
import com.renvoro.moxibustion.http.bean.HighSymptomModel
import com.renvoro.moxibustion.main.home.item.ClickItemHolder

class HighSymptomItemHolder : ClickItemHolder() {
    override fun onBindItemDataView(holder: RBaseViewHolder, posInData: Int, dataBean: IExStringDataType?) {
        super.onBindItemDataView(holder, posInData, dataBean)

        // Any other data type gets only the base binding, so a reused row keeps whatever its
        // header and flow layout showed before.
        if (dataBean is HighSymptomModel) {
            val titleTextView = holder.tv(R.id.header_text_view)
            titleTextView.text = "高发症状"
            holder.rtv(R.id.header_text_view).setLeftWidth(0)

            val flowLayout = holder.group(R.id.flow_layout)
            flowLayout.addView(dataBean.highSymptom, object : OnAddViewCallback<AcupointModel.ResultBean.HighSymptomBean>() {
                override fun getLayoutId(): Int {
                    return R.layout.item_ijoou_flow_sub_layout
                }

                override fun onInitView(view: View, data: AcupointModel.ResultBean.HighSymptomBean?, index: Int) {
                    super.onInitView(view, data, index)
                    // A null entry still gets its view, but that view has no text and no click
                    // handler.
                    if (data != null) {
                        val textView = view.findViewById<TextView>(R.id.text_view)
                        textView.text = data.symptomName
                        holder.click(textView, object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The symptom id, not a view id, is the click key, and the whole
                                // model is passed along as the data.
                                itemListener?.onClickItem(data.id, dataBean)
                            }
                        })
                    }
                }
            })
        }

    }
}
