/*
 * Shows the item_me_top_layout layout as the first page of PagerFragment, with no views bound of
 * its own.
 */
package com.renvoro.moxibustion.pager

import android.os.Bundle

import com.angcyo.uiview.less.base.BaseFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.renvoro.moxibustion.R

class Page1Fragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.item_me_top_layout
    }

    override fun initBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.initBaseView(viewHolder, arguments, savedInstanceState)
    }

    /**
     * The resume, pause and visibility overrides only call their BaseFragment versions.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun switchVisible(oldHidden: Boolean, oldUserVisibleHint: Boolean, visible: Boolean) {
        super.switchVisible(oldHidden, oldUserVisibleHint, visible)
    }
}
