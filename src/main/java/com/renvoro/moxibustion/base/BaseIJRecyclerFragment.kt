/*
 * Sets up recycler fragments with the same white title bar, a background color on the content
 * wrapper, and the loading state until data arrives. Refresh and load-more only set requestPage
 * and then call onLoadData, which subclasses override to fetch that page. Nothing in this class
 * advances currentPage, so load-more keeps asking for page 2 unless a subclass raises currentPage
 * after a page loads.
 */
package com.renvoro.moxibustion.base

import android.graphics.Color
import android.os.Bundle
import com.angcyo.uiview.less.base.BaseRecyclerFragment
import com.angcyo.uiview.less.iview.AffectUI
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.group.FragmentContentWrapperLayout
import com.renvoro.moxibustion.R
import com.scwang.smartrefresh.layout.api.RefreshLayout

abstract class BaseIJRecyclerFragment<T> : BaseRecyclerFragment<T>() {

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        titleControl().selector(R.id.base_title_back_view).setImageResource(R.drawable.icon_black_back)
                .selector(R.id.base_title_view).setTextColor(Color.BLACK)
                .selector(R.id.base_title_bar_layout).setBackgroundColor(Color.WHITE)
        fragmentContentWrapperLayout?.setBackgroundColor(ResUtil.getColor(R.color.bg_color))
        // Shows the loading state straight away, before any data request has run.
        switchAffectUI(AffectUI.AFFECT_LOADING)
    }


    fun checkEdit(vararg edits: ExEditText) : Boolean {

        edits.forEach {
            if (it.checkEmpty()) {
                return false
            }
        }
        return true
    }

    /**页面标记*/
    var requestPage = 1

    /**页面标记*/
    var currentPage = 1

    /**
     * Resets both counters so the next onLoadData asks for page 1 and later load-more calls count
     * up from there.
     */
    override fun onBaseRefresh(refreshLayout: RefreshLayout?) {
        requestPage = 1
        currentPage = 1
        onLoadData()
    }

    /**
     * With currentPage 3, requestPage becomes 4 while currentPage stays 3, so a failed load can be
     * retried with the same number.
     */
    override fun onBaseLoadMore(refreshLayout: RefreshLayout?, adapter: RBaseAdapter<T>?) {
        requestPage = currentPage + 1
        onLoadData()
    }

    /**
     * Empty by default; subclasses read requestPage here to know which page to fetch.
     */
    open fun onLoadData() {}

}
