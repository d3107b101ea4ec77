/*
 * Creates fragment builders preset with the default enter animation, the content_wrapper container
 * and hideBeforeIndex(2), so screens started through it open the same way.
 */
package com.renvoro.moxibustion.base

import android.support.v4.app.FragmentManager
import com.angcyo.uiview.less.base.helper.FragmentHelper
import com.renvoro.moxibustion.R

object FHelper {

    fun build(fragmentManager: FragmentManager): FragmentHelper.Builder = FragmentHelper.build(fragmentManager)
            .defaultEnterAnim()
            .parentLayoutId(R.id.content_wrapper)
            .hideBeforeIndex(2)


}
