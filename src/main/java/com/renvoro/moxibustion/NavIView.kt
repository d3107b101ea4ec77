/*
 * Turns four bottom navigation views into a single-selection tab bar. The constructor collects the
 * views in index order, marks the one at currentPosition selected and gives each a click listener.
 * Clicking the selected view reports a reselect; clicking another deselects the old one, selects
 * the new one and reports the from and to indices through onNavSelector.
 */
package com.renvoro.moxibustion

import android.view.View

import com.angcyo.uiview.less.recycler.RBaseViewHolder

class NavIView(viewHolder: RBaseViewHolder) {

    /**当前需要被选中的position*/
    var currentPosition: Int = 0
    private val navViews = mutableListOf<View>()
    var onNavSelector: OnNavSelector? = null

    init {
        navViews.add(viewHolder.v(R.id.nav_home))
        navViews.add(viewHolder.v(R.id.nav_ijoou))
        navViews.add(viewHolder.v(R.id.nav_ble))
        navViews.add(viewHolder.v(R.id.nav_me))

        val size = navViews.size
        for (i in 0 until size) {
            val navView = navViews[i]
            // currentPosition is still 0 here, so the home view starts selected unless it is
            // changed before the clicks.
            navView.isSelected = i == currentPosition
            navView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (view.isSelected) {
                        onNavSelector?.onNavReSelector(i)
                    } else {
                        val from = currentPosition
                        if (navViews.size > currentPosition) {
                            navViews[currentPosition].isSelected = false
                        }
                        view.isSelected = true
                        currentPosition = i
                        onNavSelector?.onNavSelector(from, currentPosition)
                    }
                }
            })
        }

        if (navViews.size > 0) {
            // Posted so that a listener assigned after construction still hears the first
            // selection, reported with from = -1, for example (-1, 0).
            viewHolder.post {
                onNavSelector?.onNavSelector(-1, currentPosition)
            }
        }
    }

    interface OnNavSelector {
        fun onNavSelector(fromPosition: Int, toPosition: Int)

        fun onNavReSelector(position: Int)
    }
}
