/*
 * Runs the "调养" page: it swaps the title bar for a search bar, registers three row types, and
 * shows the loading state until the first refresh returns. onBaseRefresh makes one popularAcupoint
 * request and, on success, fills the adapter with a header row, a popular-acupoint row and a
 * high-symptom row, in that order. onCreateItemHolder gives each holder type its own click
 * listener, which logs the action through IJHttp.userBehavior and then opens a fragment. A failed
 * result or a thrown error puts the page in the error state.
 */
package com.renvoro.moxibustion.main.ijoou

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.angcyo.http.Http
import com.angcyo.uiview.less.base.BaseExItemFragment
import com.angcyo.uiview.less.iview.AffectUI
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.angcyo.uiview.less.recycler.item.RExItem
import com.angcyo.uiview.less.recycler.item.RExItemHolder
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.AcupointModel
import com.renvoro.moxibustion.http.bean.HighSymptomModel
import com.renvoro.moxibustion.http.bean.IJoouHeaderBean
import com.renvoro.moxibustion.http.bean.PopularAcupointModel
import com.renvoro.moxibustion.main.SearchFragment
import com.renvoro.moxibustion.main.home.PointFragment
import com.renvoro.moxibustion.main.home.RecipeFragment
import com.renvoro.moxibustion.main.home.item.OnHolderItemListener
import com.renvoro.moxibustion.main.ijoou.item.HeaderItemHolder
import com.renvoro.moxibustion.main.ijoou.item.HighSymptomItemHolder
import com.renvoro.moxibustion.main.ijoou.item.PopularAcupointItemHolder
import com.scwang.smartrefresh.layout.api.RefreshLayout

/**
 * <p>调养 页面
 *
 */
class IJoouFragment : BaseExItemFragment() {

    /*顶部条幅*/
    companion object {
        /**
         * In registerItems each key is paired with one layout and one holder class, so the three
         * keys have to stay distinct.
         */
        const val ITEM_TYPE_HEADER = "item_type_banner"
        const val ITEM_TYPE_POPULAR_ACUPOINT = "item_type_popular_acupoint"
        const val ITEM_TYPE_HIGH_SYMPTOM = "item_type_high_symptom"
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)

        titleBarLayout.setBackgroundColor(Color.WHITE)
        replaceTitleBarLayout(R.layout.layout_search)

        // The click logs the search action before it opens SearchFragment.
        viewHolder.text(R.id.search_text_view, "输入症状、穴位搜索", View.OnClickListener {
            IJHttp.userBehavior("调养页面", "点击搜索")
            FHelper.build(parentFragmentManager()).showFragment(SearchFragment::class.java).doIt()
        })

        // The loading state stays until the request callback in onBaseRefresh calls
        // switchToContent or switchToError.
        switchAffectUI(AffectUI.AFFECT_LOADING)
    }

    override fun registerItems(allRegItems: ArrayList<RExItem<String, IExStringDataType>>) {
        allRegItems.add(RExItem(ITEM_TYPE_HEADER, R.layout.item_ijoou_header, HeaderItemHolder::class.java))
        allRegItems.add(RExItem(ITEM_TYPE_POPULAR_ACUPOINT, R.layout.item_ijoou_popular_acupoint, PopularAcupointItemHolder::class.java))
        // High symptoms reuse the popular acupoint layout but are bound by their own holder class.
        allRegItems.add(RExItem(ITEM_TYPE_HIGH_SYMPTOM, R.layout.item_ijoou_popular_acupoint, HighSymptomItemHolder::class.java))
    }

    override fun onCreateItemHolder(itemHolder: RExItemHolder<IExStringDataType>) {
        super.onCreateItemHolder(itemHolder)

        if (itemHolder is HeaderItemHolder) {
            itemHolder.itemListener = object : OnHolderItemListener {
                override fun onClickItem(position: Int, dataBean: IExStringDataType?) {
                    // For the header, position holds a clicked view id rather than a list index;
                    // ids other than point_button and recipe_button do nothing.
                    when (position) {
                        R.id.point_button -> {
                            IJHttp.userBehavior("调养页面", "点击穴位大全")
                            FHelper.build(parentFragmentManager()).showFragment(PointFragment()).doIt()
                        }
                        R.id.recipe_button -> {
                            IJHttp.userBehavior("调养页面", "点击症状调理")
                            FHelper.build(parentFragmentManager()).showFragment(RecipeFragment()).doIt()
                        }
                    }
                }
            }
        } else if (itemHolder is PopularAcupointItemHolder) {
            itemHolder.itemListener = object : OnHolderItemListener {
                override fun onClickItem(position: Int, dataBean: IExStringDataType?) {
                    // position is used as the acupoint id, so position 7 is logged as "7" and
                    // opens acupointDetail("7").
                    IJHttp.userBehavior("调养页面", "点击进入常用穴位详情", "acupoint", position.toString())
                    SymptomWebFragment.start(parentFragmentManager(), IJHttp.acupointDetail(position.toString()), "acupoint", position.toString())
                }
            }

        } else if (itemHolder is HighSymptomItemHolder) {
            itemHolder.itemListener = object : OnHolderItemListener {
                override fun onClickItem(position: Int, dataBean: IExStringDataType?) {
                    // The log label is "symptom-seasonHigh", while the page is opened with type
                    // "symptom"; both get the same id string taken from position.
                    IJHttp.userBehavior("调养页面", "点击进入本季高发详情", "symptom-seasonHigh", position.toString())
                    SymptomWebFragment.start(parentFragmentManager(), IJHttp.symptomDetail(position.toString()), "symptom", position.toString())
                }
            }
        }
    }

    override fun onBaseRefresh(refreshLayout: RefreshLayout?) {
        addSubscription(
                IJHttp.get()
                        .popularAcupoint()
                        .compose(Http.transformerBean(AcupointModel::class.java))
                        .subscribe(object : IJHttpSubscriber<AcupointModel>() {
                            override fun onEnd(data: AcupointModel?, error: Throwable?) {
                                super.onEnd(data, error)
                                // resetUIStatus runs first on every outcome, before content or
                                // error is chosen.
                                resetUIStatus()
                                // When data is null, only the error check below can still change
                                // the page state.
                                data?.run {
                                    if (data.isSuccess) {
                                        switchToContent()
                                        val dataList = arrayListOf<IExStringDataType>()
                                        // The header bean takes no response data; the next two
                                        // rows wrap the popularAcupoint and highSymptom lists from
                                        // the same result.
                                        dataList.add(IJoouHeaderBean())
                                        dataList.add(PopularAcupointModel(data.result.popularAcupoint))
                                        dataList.add(HighSymptomModel(data.result.highSymptom))
                                        // resetAllData replaces the whole list, so a repeated
                                        // refresh does not add duplicate rows.
                                        exItemAdapter?.resetAllData(dataList)
                                    } else {
                                        // The server's resultMsg is stored on affectUI, if there
                                        // is one, before switchToError, so it is already set when
                                        // the error state is shown.
                                        affectUI?.run {
                                            this.extraObj = data.resultMsg
                                        }
                                        switchToError()
                                    }
                                }

                                // A non-null error always leads to the error state, even after the
                                // data branch above has run.
                                error?.run {
                                    switchToError()
                                }
                            }
                        }))
    }
}
