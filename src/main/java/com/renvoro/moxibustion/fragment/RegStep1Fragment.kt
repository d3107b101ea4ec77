/*
 * Shows the first of two registration option pages, a group of checkable options. "Next" removes
 * this page and shows RegStep2Fragment, handing it the checked texts, the guide flag and the
 * listener. Step 2 reports both steps' choices to the listener when its view is destroyed. "Skip"
 * reports null for both steps here and closes.
 */
package com.renvoro.moxibustion.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.angcyo.uiview.less.base.helper.TitleItemHelper
import com.angcyo.uiview.less.kotlin.OnGetViewTextCallback
import com.angcyo.uiview.less.kotlin.getChildTexts
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.widget.RTextCheckView
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper

import java.util.ArrayList

/**
 * 注册-2
 */
class RegStep1Fragment() : BaseIJItemFragment() {

    /**
     * Called here with null lists when step 1 is skipped. Otherwise it is handed on to step 2,
     * which reports both steps' choices.
     */
    var onOptionSetListener: OnOptionSetListener? = null

    /**是否是引导模式*/
    var isGuide = false

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        floatTitleBar()
        hideBaseStyle()

        rightControl().addView(
            TitleItemHelper.build(mAttachContext)
                .setText("跳过")
                .setTextColor(ResUtil.getColor(R.color.base_text_color_dark2))
                .setClickListener {
                    // The listener is called before closing, with null for both lists, because
                    // neither step has produced a choice.
                    onOptionSetListener?.onStep(null, null)
                    onTitleBackClick(null)
                }
                .build()
        )

        smartRefreshLayout?.setBackgroundColor(Color.WHITE)
    }

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun getItemLayoutId(): Int = R.layout.item_reg_step1_fragment

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemData: Item?) {
                holder.click(R.id.next_button) {
                    // This page is removed as step 2 is shown, and it never calls the listener on
                    // this path. That is why the listener travels with step 2, which does report.
                    FHelper.build(parentFragmentManager()).remove(this@RegStep1Fragment)
                        .showFragment(RegStep2Fragment().apply {
                            options1 =
                                holder.group(R.id.option_wrapper_layout).getChildTexts(object : OnGetViewTextCallback() {
                                    // A checked RTextCheckView gives its text and an unchecked one
                                    // gives null. Any other child falls through to the default
                                    // callback.
                                    override fun getViewText(v: View): String? {
                                        if (v is RTextCheckView) {
                                            return if (v.isChecked()) {
                                                super.getViewText(v)
                                            } else {
                                                null
                                            }
                                        }
                                        return super.getViewText(v)
                                    }
                                })
                            // Both fragments have isGuide and onOptionSetListener. Inside apply,
                            // an unqualified name resolves to the new fragment, the innermost
                            // receiver, so the labels make the new fragment the target and this
                            // one the source. Without them, each field would be assigned to
                            // itself.
                            this@apply.isGuide = this@RegStep1Fragment.isGuide
                            this@apply.onOptionSetListener = this@RegStep1Fragment.onOptionSetListener
                        }).doIt()
                }
            }
        })
    }
}
