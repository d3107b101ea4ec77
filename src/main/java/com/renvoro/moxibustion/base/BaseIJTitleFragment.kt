/*
 * Open title fragment that only restyles the shared title bar after base setup: black back icon,
 * black title text and a white bar. Unlike the item and recycler variants, it leaves the content
 * background alone and has no paging or field checks.
 */
package com.renvoro.moxibustion.base

import android.graphics.Color
import android.os.Bundle
import com.angcyo.uiview.less.base.BaseTitleFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.renvoro.moxibustion.R

open class BaseIJTitleFragment : BaseTitleFragment() {

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        titleControl().selector(R.id.base_title_back_view).setImageResource(R.drawable.icon_black_back)
                .selector(R.id.base_title_view).setTextColor(Color.BLACK)
                .selector(R.id.base_title_bar_layout).setBackgroundColor(Color.WHITE)
    }

}
