/*
 * Builds the collection screen: a tab strip over a pager that holds four CollectSubFragment pages,
 * one unfiltered and three each limited to one item type. Picking a tab records a user-behavior
 * event through IJHttp and then scrolls the pager to the same index. Tab text is recolored on each
 * change, using the skin's theme color for the selected tab and a grey for the others. A search
 * area logs its own event and opens SearchFragment through FHelper.
 */
package com.renvoro.moxibustion.main.me

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.skin.SkinHelper
import com.angcyo.uiview.less.widget.group.RTabLayout
import com.angcyo.uiview.less.widget.pager.RFragmentAdapter
import com.angcyo.uiview.less.widget.pager.RViewPager
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.main.SearchFragment

class CollectFragment : BaseIJTitleFragment() {

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)

        fragmentContentWrapperLayout?.setBackgroundColor(Color.WHITE)

        val tabLayout = viewHolder.v<RTabLayout>(R.id.tab_layout)
        val viewPager = viewHolder.v<RViewPager>(R.id.view_pager)
        //預加載
        viewPager.offscreenPageLimit = 4
        // The page order fixes the meaning of each tab index: 0 is the empty type (all items),
        // then symptom, information and acupoint. The when-block in onTabSelector relies on the
        // same order. With four pages, an offscreen limit of 4 keeps every page alive.
        viewPager.adapter = RFragmentAdapter(
                childFragmentManager,
                listOf(CollectSubFragment.get(""),
                        CollectSubFragment.get("symptom"),
                        CollectSubFragment.get("information"),
                        CollectSubFragment.get("acupoint")
                )).setParentFragment(this)
        tabLayout.setOnTabLayoutListener(object : RTabLayout.OnTabLayoutListener() {
            override fun onTabSelector(tabLayout: RTabLayout, lastPosition: Int, currentPosition: Int) {
                super.onTabSelector(tabLayout, lastPosition, currentPosition)
                // Indices 0 to 3 each log one event. Any other index logs nothing, but the pager
                // still moves below.
                when (currentPosition) {
                    0 -> IJHttp.userBehavior("个人中心-我的收藏", "点击全部收藏")
                    1 -> IJHttp.userBehavior("个人中心-我的收藏", "点击症状分类")
                    2 -> IJHttp.userBehavior("个人中心-我的收藏", "点击资讯分类")
                    3 -> IJHttp.userBehavior("个人中心-我的收藏", "点击穴位分类")
                }
                viewPager.setCurrentItem(currentPosition, true)
            }

            override fun onUnSelectorItemView(tabLayout: RTabLayout, itemView: View, currentPosition: Int) {
                super.onUnSelectorItemView(tabLayout, itemView, currentPosition)

                // Only TextView tab items are recolored. Tab items of any other view type keep
                // their colors.
                if (itemView is TextView) {
                    itemView.setTextColor(ResUtil.getColor(R.color.text_color_666))
                }
            }

            override fun onSelectorItemView(tabLayout: RTabLayout, itemView: View, currentPosition: Int) {
                super.onSelectorItemView(tabLayout, itemView, currentPosition)

                if (itemView is TextView) {
                    itemView.setTextColor(SkinHelper.getSkin().themeColor)
                }
            }
        })
        tabLayout.setupViewPager(viewPager)

        viewHolder.click(R.id.search_layout, {
            IJHttp.userBehavior("个人中心-我的收藏", "点击搜索")
            FHelper.build(parentFragmentManager())
                    .showFragment(SearchFragment::class.java)
                    .doIt()
        })
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_collect_layout
    }

    override fun getFragmentTitle(): String = "收藏"
}
