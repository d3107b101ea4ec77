/*
 * Fills the row's own item view with one sub-view per ControlItemBean in a ControlItemModel, each
 * built from item_home_control_sub_layout and showing the bean's icon resource and label. A click
 * on a sub-view reports the outer row position and that bean to itemListener, but only when the
 * listener is an OnControlItemListener. The companion object holds the entry type codes, page
 * address constants and a default entry list whose beans pair a label and drawable with one of
 * those type codes.
 */
package com.renvoro.moxibustion.main.home.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.bean.ControlItemBean
import com.renvoro.moxibustion.http.bean.ControlItemModel

class ControlItemHolder : ClickItemHolder() {

    override fun onBindItemDataView(
            holder: RBaseViewHolder,
            posInData: Int,
            dataBean: IExStringDataType?
    ) {
        super.onBindItemDataView(holder, posInData, dataBean)

        if (dataBean is ControlItemModel) {
            // Each entry in itemBeans is handed to onInitView with its index, and its view is
            // built from the layout that getLayoutId returns.
            holder.group(holder.itemView).addView(
                    dataBean.itemBeans,
                    object : OnAddViewCallback<ControlItemBean>() {
                        override fun getLayoutId(): Int {
                            return R.layout.item_home_control_sub_layout
                        }

                        override fun onInitView(view: View, data: ControlItemBean?, index: Int) {
                            super.onInitView(view, data, index)
                            // A null bean leaves its sub-view with the layout's default icon and
                            // text and with no click handler.
                            if (data == null) return

                            view.findViewById<ImageView>(R.id.image_view)
                                    .setImageResource(data.res)

                            view.findViewById<TextView>(R.id.text_view)
                                    .text = data.text

                            holder.click(view) {
                                val listener = itemListener
                                if (listener is OnControlItemListener) {
                                    // posInData is the outer row's position and is the same for
                                    // every entry in this row, so only the bean tells the entries
                                    // apart.
                                    listener.onClickControlItem(posInData, data)
                                }
                            }
                        }
                    }
            )
        }
    }

    /**
     * The type codes 1 to 5 are distinct, so a listener can tell which entry was clicked from the
     * code given as each bean's third constructor argument.
     */
    companion object {
        /**
         * 穴位大全
         */
        const val ITEM_TYPE_POINT = 1

        /**
         * 对症处方
         */
        const val ITEM_TYPE_RECIPE = 2

        /**
         * 百问百答
         */
        const val ITEM_TYPE_QUESTION = 3

        /**
         * 商城
         */
        const val ITEM_TYPE_SHOP = 4

        /**
         * 签到
         */
        const val ITEM_TYPE_CHECK_IN = 5

        //<editor-fold desc="常量">

        /**
         * 商城
         */
        const val SHOP_URL =
                "https://h5.youzan.com/wscshop/home/SHOP_ALIAS?alias=SHOP_ALIAS&redirect_count=1&sl=SHARE_ID&sf=wx_sm&is_share=1"

        /**
         * 每日一灸
         */
        const val CHECK_IN_URL = "https://moxa.example/china-app/app/index.html#/?"

        /**
         * 签到提交
         */
        const val CHECK_IN_WRITE_URL = "https://moxa.example/china-app/app/index.html#/?"

        /**
         * 百问百答
         */
        const val QUESTION_URL =
                "http://mp.weixin.qq.com/s?__biz=ACCOUNT_ID&mid=ARTICLE_ID&idx=1&sn=ARTICLE_SIGNATURE&chksm=ARTICLE_CHECKSUM#rd"

        //</editor-fold desc="常量">

        val items = listOf(
                ControlItemBean("穴位大全", R.drawable.xuewei, ITEM_TYPE_POINT),
                ControlItemBean("对症处方", R.drawable.zhengzhuang, ITEM_TYPE_RECIPE),
                ControlItemBean("百问百答", R.drawable.question_icon, ITEM_TYPE_QUESTION),
                ControlItemBean("每日一灸", R.drawable.icon_checkin, ITEM_TYPE_CHECK_IN)
        )
    }
}
