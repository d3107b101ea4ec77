/*
 * Hosts four page fragments in a view pager linked to a tab layout, both found in
 * activity_main_pager.
 */
package com.renvoro.moxibustion.pager

import android.os.Bundle

import com.angcyo.uiview.less.base.BaseFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.widget.group.RTabLayout
import com.angcyo.uiview.less.widget.pager.RFragmentAdapter
import com.angcyo.uiview.less.widget.pager.RViewPager
import com.renvoro.moxibustion.R

class PagerFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.activity_main_pager
    }

    override fun initBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.initBaseView(viewHolder, arguments, savedInstanceState)

        val tabLayout: RTabLayout = baseViewHolder.v(R.id.tab_layout)
        val viewPager: RViewPager = baseViewHolder.v(R.id.view_pager)
        // On a standard view pager, a limit of 1 keeps only the pages next to the current one
        // alive, so all four are not held at once.
        viewPager.setOffscreenPageLimit(1)
        // The pages go through childFragmentManager because they are nested inside this fragment.
        // List order sets page order, with Page1Fragment first.
        viewPager.setAdapter(object : RFragmentAdapter(childFragmentManager, listOf<BaseFragment>(
                Page1Fragment(),
                Page2Fragment(),
                Page3Fragment(),
                Page4Fragment())) {}.setParentFragment(this))
        // The tabs are linked after the adapter is set, so they see a pager that already has its
        // four pages.
        tabLayout.setupViewPager(viewPager)
    }
}
