/*
 * Base for the home item holders, holding the click listener they forward to.
 */
package com.renvoro.moxibustion.main.home.item

import com.angcyo.uiview.less.recycler.item.RStringItemHolder

open class ClickItemHolder : RStringItemHolder() {
    var itemListener: OnHolderItemListener? = null
}
