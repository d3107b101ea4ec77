/*
 * Gives item fragments a white title bar with a black back icon and black title text, and tints
 * the refresh layout with the app background color once the base view is built. It also offers a
 * shared empty-field check for forms.
 */
package com.renvoro.moxibustion.base

import android.graphics.Color
import android.os.Bundle
import com.angcyo.uiview.less.base.BaseItemFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.RSmartRefreshLayout
import com.renvoro.moxibustion.R

abstract class BaseIJItemFragment : BaseItemFragment() {

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        titleControl().selector(R.id.base_title_back_view).setImageResource(R.drawable.icon_black_back)
                .selector(R.id.base_title_view).setTextColor(Color.BLACK)
                .selector(R.id.base_title_bar_layout).setBackgroundColor(Color.WHITE)
        smartRefreshLayout?.setBackgroundColor(ResUtil.getColor(R.color.bg_color))
    }

    /**
     * Returns false at the first edit whose checkEmpty() is true, so later fields are not checked.
     * Returns true when none are empty, including when no edits are passed.
     */
    fun checkEdit(vararg edits: ExEditText) : Boolean {

        edits.forEach {
            if (it.checkEmpty()) {
                return false
            }
        }
        return true
    }


}
