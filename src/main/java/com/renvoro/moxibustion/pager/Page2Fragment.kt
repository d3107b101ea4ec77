/*
 * Shows the item_me_top_layout layout as the second page of PagerFragment. It adds nothing to
 * BaseFragment beyond choosing that layout.
 */
package com.renvoro.moxibustion.pager

import android.os.Bundle

import com.angcyo.uiview.less.base.BaseFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.renvoro.moxibustion.R

class Page2Fragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.item_me_top_layout
    }

    override fun initBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.initBaseView(viewHolder, arguments, savedInstanceState)
    }
}
