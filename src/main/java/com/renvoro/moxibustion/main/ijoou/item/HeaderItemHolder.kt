/*
 * Binds a header row whose two buttons pass taps to the shared item listener; each button reports
 * its own view id with the bound data, so the listener tells the buttons apart by that id.
 */
package com.renvoro.moxibustion.main.ijoou.item

import android.view.View
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.main.home.item.ClickItemHolder

class HeaderItemHolder : ClickItemHolder() {
    override fun onBindItemDataView(holder: RBaseViewHolder, posInData: Int, dataBean: IExStringDataType?) {
        super.onBindItemDataView(holder, posInData, dataBean)

        holder.click(R.id.point_button, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // If no listener is set, the tap does nothing.
                itemListener?.onClickItem(R.id.point_button, dataBean)
            }
        })

        holder.click(R.id.recipe_button, object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemListener?.onClickItem(R.id.recipe_button, dataBean)
            }
        })

    }
}
