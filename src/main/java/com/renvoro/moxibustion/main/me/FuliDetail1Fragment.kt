/*
 * Shows the FuliSubModel handed in by show() as a header over a multi-select list of its items,
 * and lets the user redeem the selected ones. show() stores the model in the arguments under
 * KEY_DATA, and onCreate reads it back. onCreateAdapter builds the multi-select adapter, and
 * onBaseRefresh fills its header and rows from the model already in memory. A selection listener
 * keeps the select-all box and the button label in step. The button joins the selected ids, sums
 * their totalGiftNum and opens IJWebFragment with the activate URL.
 */
package com.renvoro.moxibustion.main.me

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.CheckBox
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.recycler.adapter.RExBaseAdapter
import com.angcyo.uiview.less.recycler.adapter.RModelAdapter
import com.angcyo.uiview.less.utils.IGetItemString
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.utils.Tip
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJRecyclerFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.bean.FuliSubModel
import com.scwang.smartrefresh.layout.api.RefreshLayout
import java.text.SimpleDateFormat
import java.util.Date

class FuliDetail1Fragment : BaseIJRecyclerFragment<FuliSubModel.ListBean>() {

    /**
     * Stays null if the fragment was opened without KEY_DATA. In that case a refresh loads
     * nothing.
     */
    var fuliSubModel: FuliSubModel? = null

    companion object {
        const val KEY_DATA = "key_data"
        /**
         * The model goes into the arguments under KEY_DATA, where onCreate finds it. getParcelable
         * reads it back, so FuliSubModel is Parcelable.
         */
        fun show(fragmentManager: FragmentManager, subModel: FuliSubModel) {
            FHelper.build(fragmentManager)
                    .showFragment(FuliDetail1Fragment::class.java)
                    .setArgs(KEY_DATA, subModel)
                    .doIt()
        }
    }

    /**
     * Assigned in onCreateAdapter. The click handlers and the refresh dereference it, so they rely
     * on the adapter having been created first.
     */
    lateinit var exBaseAdapter: RExBaseAdapter<FuliSubModel, FuliSubModel.ListBean, String>

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_fuli_detail1
    }

    override fun getFragmentTitle(): String {
        return "福利中心"
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        fragmentContentWrapperLayout?.setBackgroundColor(Color.parseColor("#F1F6FC"))

        viewHolder.click(R.id.activate_button, View.OnClickListener {
            // Builds the request from the current selection: ids joined by commas and the sum of
            // totalGiftNum. For example, selected items with ids 4 and 7 and gift counts 2 and 3
            // give "4,7" and 5.
            val selectedIds = RUtils.connect(exBaseAdapter.selectorData,",",
                    IGetItemString<FuliSubModel.ListBean> { bean -> bean.id.toString() })

            val privilegeNum = exBaseAdapter.selectorData.sumBy {
                it.totalGiftNum
            }

            // A sum of zero or less, which includes an empty selection, shows a tip and stops
            // without opening the page.
            if (privilegeNum<=0)
            {
                Tip.tip("暂无选择")
                return@OnClickListener
            }
            //调用活动兑换接口

            IJWebFragment.start(parentFragmentManager(),
                    IJHttp.activate(fuliSubModel!!.actId.toString(),privilegeNum.toString(),selectedIds))
        })

        // Select-all and clear-all go through the adapter, so its selection state and the cb check
        // boxes stay in step. The model listener then updates the button label.
        viewHolder.click(R.id.all_cb, View.OnClickListener {
            val checkBox = it as? CheckBox
            if (checkBox != null)
                if (checkBox.isChecked) {
                    exBaseAdapter.setSelectorAll(recyclerView, R.id.cb)
                }else{
                    exBaseAdapter.unSelectorAll(recyclerView, R.id.cb)
                }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the model that show() put in the arguments.
        fuliSubModel = arguments?.getParcelable<FuliSubModel>(KEY_DATA)


    }

    override fun onBaseRefresh(refreshLayout: RefreshLayout?) {
        super.onBaseRefresh(refreshLayout)
        // Header and rows both come from the in-memory model, and no request is made here. With a
        // null model the refresh leaves the adapter as it was.
        if (fuliSubModel != null) {
            exBaseAdapter.run {
                resetHeaderData(fuliSubModel)
                resetAllData(fuliSubModel!!.list)

            }
        }
    }

    override fun onCreateAdapter(datas: MutableList<FuliSubModel.ListBean>?): RBaseAdapter<FuliSubModel.ListBean> {
        exBaseAdapter = object : RExBaseAdapter<FuliSubModel, FuliSubModel.ListBean, String>(mAttachContext) {

            override fun getItemLayoutId(viewType: Int): Int {
                // The header row and the data rows use different layouts, chosen by the adapter's
                // header view type.
                return if (isHeaderItemType(viewType)) R.layout.item_fuli_detail_header
                else R.layout.item_fuli_activate_layout
            }

            /**
             * 绑定Header数据
             *
             * @param dataBean header数据
             */
            private fun bindHeader(holder: RBaseViewHolder, posInHeader: Int, dataBean: FuliSubModel?) {
                super.onBindHeaderView(holder, posInHeader, dataBean)
                dataBean?.run {

                    holder.fillView(this)

                }

            }

            /**
             * 绑定Item数据
             *
             * @param dataBean Item数据
             */
            private fun bindData(holder: RBaseViewHolder, position: Int, dataBean: FuliSubModel.ListBean?) {
                super.onBindDataView(holder, position, dataBean)

                dataBean?.run {
                    holder.fillView(this)
                    // creationDate goes through Date(long), so it is read as milliseconds since
                    // the epoch. It is formatted in the device's default locale and time zone.
                    holder.tv(R.id.creationDate).text = SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date(creationDate))

                    holder.clickItem(View.OnClickListener {
                        // A tap anywhere on the row changes the adapter's selection by position.
                        // The check box state then comes from bindModel rather than being set
                        // here.
                        setSelectorPosition(position)
                    })
                }
            }

            /**
             * 绑定Item中check数据
             *
             * @param isCheck  数据是否选中
             * @param dataBean Item数据
             */
            private fun bindModel(model: Int, isCheck: Boolean, holder: RBaseViewHolder,
                                  posInData: Int, dataBean: FuliSubModel.ListBean?) {
                super.onBindModelView(model, isCheck, holder, posInData, dataBean)
                // The check box only mirrors the adapter's isCheck value, since the selection
                // itself lives in the adapter.
                holder.cb(R.id.cb).isChecked = isCheck

            }

                // These overrides only hand the typed items on. The typed logic lives in the
                // private helpers above.
                override fun onBindHeaderView(viewHolder: RBaseViewHolder, posInHeader: Int, headerBean: FuliSubModel?) {
                bindHeader(viewHolder, posInHeader, headerBean)
            }

            override fun onBindDataView(viewHolder: RBaseViewHolder, posInData: Int, dataBean: FuliSubModel.ListBean?) {
                bindData(viewHolder, posInData, dataBean)
            }

            override fun onBindModelView(model: Int, isCheck: Boolean, holder: RBaseViewHolder, posInData: Int, dataBean: FuliSubModel.ListBean?) {
                bindModel(model, isCheck, holder, posInData, dataBean)
            }
        }

        // Multi-select lets several rows be chosen at once, which the summed count and the id list
        // on the activate button depend on.
        exBaseAdapter.setModel(RModelAdapter.MODEL_MULTI)
        exBaseAdapter.addOnModelChangeListener(object : RModelAdapter.SingleChangeListener() {
            override fun onSelectorChange(selectorList: List<Int>) {
                super.onSelectorChange(selectorList)

                // The select-all box is ticked only when every data row is selected, for example 3
                // of 3. With no rows, an empty selection also matches the count of 0.
                baseViewHolder.cb(R.id.all_cb).isChecked = selectorList.size == exBaseAdapter.dataCount

                // This is the same sum as in the click handler. Selected gift counts 2 and 3 give
                // the label with (5), and a total of zero shows the plain label.
                var privilegeNum = 0

                exBaseAdapter.selectorData.forEach {
                    privilegeNum += it.totalGiftNum
                }

                if (privilegeNum == 0) {
                    baseViewHolder.tv(R.id.activate_button).text = "确认兑换"
                } else {
                    baseViewHolder.tv(R.id.activate_button).text = "确认兑换($privilegeNum)"
                }
            }
        })
        return exBaseAdapter
    }

    /**
     * The override is empty, so this fragment does no switching of its UI by affect state.
     */
    override fun switchAffectUI(affect: Int) {}
}
