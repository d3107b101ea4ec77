/*
 * Shows one FuliSubModel as a refreshable list. The model's own fields fill a header row, and each
 * entry of its list becomes a row with a formatted date and a coloured status badge. The model
 * arrives through the fragment arguments written by show() and is read in onCreate. It is pushed
 * into the adapter on each refresh, so onCreateAdapter must have run before onBaseRefresh. No
 * request is made here; the list only ever shows what the caller passed in.
 */
package com.renvoro.moxibustion.main.me

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View

import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.recycler.adapter.RExBaseAdapter
import com.angcyo.uiview.less.utils.RDialog
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJRecyclerFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.http.bean.FuliSubModel
import com.scwang.smartrefresh.layout.api.RefreshLayout

import java.text.SimpleDateFormat
import java.util.Date

class FuliDetail2Fragment : BaseIJRecyclerFragment<FuliSubModel.ListBean>() {

    /**
     * Null until onCreate reads the arguments. It stays null if the fragment was opened without
     * KEY_DATA, and then a refresh leaves the list empty.
     */
    var fuliSubModel: FuliSubModel? = null

    override fun onCreateAdapter(datas: MutableList<FuliSubModel.ListBean>?): RBaseAdapter<FuliSubModel.ListBean> {
        // The adapter is kept in exBaseAdapter so that onBaseRefresh can reset its header and rows
        // later.
        exBaseAdapter = object : RExBaseAdapter<FuliSubModel, FuliSubModel.ListBean, String>(mAttachContext) {

            override fun onBindDataView(holder: RBaseViewHolder, posInData: Int, dataBean: FuliSubModel.ListBean?) {
                super.onBindDataView(holder, posInData, dataBean)
                if (dataBean != null) {
                    holder.fillView(dataBean)
                    // lastUpdatedDate is read as epoch milliseconds. A null or non-numeric value
                    // falls back to 0, so "abc" shows the start of the epoch in local time.
                    holder.tv(R.id.lastUpdatedDate).text = SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date((dataBean.lastUpdatedDate?.toLongOrNull() ?: 0L)))
                    // The badge is picked in order. auditStatus "0" wins first; otherwise
                    // presentedStatus "0" gives the second badge; any other pair, for example
                    // auditStatus "1" with presentedStatus "1", gives the third. Only the first
                    // two badges open the tip dialog when tapped.
                    if (dataBean.auditStatus == "0") {
                        holder.tv(R.id.status_view).run {
                            text = "待审核"
                            setBackgroundColor(Color.parseColor("#FC8847"))
                            holder.click(this, View.OnClickListener {
                                showStatusTipDialog()
                            })
                        }
                    } else {
                        if (dataBean.presentedStatus == "0") {
                            holder.tv(R.id.status_view).run {
                                text = "待发货"
                                setBackgroundColor(Color.parseColor("#09C1CE"))
                                holder.click(this, View.OnClickListener {
                                    showStatusTipDialog()
                                })
                            }
                        } else {
                            holder.tv(R.id.status_view).run {
                                text = "已发货"
                                setBackgroundColor(Color.parseColor("#09CE99"))
                                holder.click(this, View.OnClickListener {
                                })
                            }
                        }
                    }
                }
            }

            override fun onBindHeaderView(holder: RBaseViewHolder, posInHeader: Int, headerItemBean: FuliSubModel?) {
                super.onBindHeaderView(holder, posInHeader, headerItemBean)
                if (headerItemBean != null) {
                    holder.fillView(headerItemBean)
                }
                // sumTotalGiftNum is hidden even when the header model is null.
                holder.gone(R.id.sumTotalGiftNum)
            }

            override fun getItemLayoutId(viewType: Int): Int {
                // Header rows and data rows use different layouts, chosen by checking for the
                // header view type.
                return if (isHeaderItemType(viewType)) {
                    R.layout.item_fuli_detail_header
                } else {
                    R.layout.item_fuli_activate2_layout
                }
            }
        }
        return exBaseAdapter
    }

    /**
     * Builds a new dialog on every tap; its finish button only cancels it.
     */
    private fun showStatusTipDialog() {
        RDialog.build(mAttachContext)
                .setContentLayoutId(R.layout.dialog_fuli_status_tip_layout)
                .setInitListener(object : RDialog.OnInitListener() {
                    override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                        dialogViewHolder.click(R.id.finish_button, View.OnClickListener {
                            dialog.cancel()
                        })
                    }
                }).showAlertDialog()
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        fragmentContentWrapperLayout?.setBackgroundColor(Color.parseColor("#F1F6FC"))
    }

    companion object {
        const val KEY_DATA = "key_data"

        /**
         * Passes the model as an argument under KEY_DATA, which onCreate reads back with
         * getParcelable, so the model must be Parcelable.
         */
        fun show(fragmentManager: FragmentManager, subModel: FuliSubModel) {
            FHelper.build(fragmentManager)
                    .showFragment(FuliDetail2Fragment::class.java)
                    .setArgs(KEY_DATA, subModel)
                    .doIt()
        }
    }

    lateinit var exBaseAdapter: RExBaseAdapter<FuliSubModel, FuliSubModel.ListBean, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fuliSubModel = arguments?.getParcelable(KEY_DATA)
    }

    /**
     * The header is set first, then the rows from the model's list. Each refresh replaces
     * everything with the same model passed in at creation.
     */
    override fun onBaseRefresh(refreshLayout: RefreshLayout?) {
        super.onBaseRefresh(refreshLayout)
        fuliSubModel?.run {
            exBaseAdapter.resetHeaderData(this)
            exBaseAdapter.resetAllData(this.list)
        }
    }

    override fun getFragmentTitle(): String = "福利中心"

    /**
     * Left empty, so this screen does nothing when the affect state changes.
     */
    override fun switchAffectUI(affect: Int) {
    }
}
