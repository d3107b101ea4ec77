/*
 * Builds a screen with two tabbed pages and a title-bar action for activating a gift. The tabs and
 * the pager are linked both ways: selecting a tab scrolls the pager, and setupViewPager lets pager
 * moves update the tab. The title action opens a dialog where a typed code is sent to the server.
 * A progress dialog covers the request, and the entry dialog closes only on a successful reply.
 */
package com.renvoro.moxibustion.main.me

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.angcyo.http.Http
import com.angcyo.uiview.less.base.helper.TitleItemHelper
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.skin.SkinHelper
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.Tip
import com.angcyo.uiview.less.widget.group.RTabLayout
import com.angcyo.uiview.less.widget.pager.RFragmentAdapter
import com.angcyo.uiview.less.widget.pager.RViewPager
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HttpBase

class FuliFragment : BaseIJTitleFragment() {

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        fragmentContentWrapperLayout?.setBackgroundColor(Color.parseColor("#F1F6FC"))

        viewHolder.run {
            val tabLayout = v<RTabLayout>(R.id.tab_layout)
            val viewPager = v<RViewPager>(R.id.view_pager)
            // With two pages and a limit of 2, both child pages stay alive when the user switches
            // tabs.
            viewPager.offscreenPageLimit = 2

            // The two pages are FuliSubFragment instances that differ only in the argument "1" or
            // "2". Pager indexes 0 and 1 follow this list order, and tab indexes are mapped onto
            // them.
            viewPager.adapter = RFragmentAdapter(childFragmentManager, listOf(FuliSubFragment.get("1"), FuliSubFragment.get("2"))).setParentFragment(this@FuliFragment)
            tabLayout.onTabLayoutListener = object : RTabLayout.OnTabLayoutListener() {
                override fun onTabSelector(tabLayout: RTabLayout, fromIndex: Int, toIndex: Int) {
                    super.onTabSelector(tabLayout, fromIndex, toIndex)
                    viewPager.setCurrentItem(toIndex, true)
                }

                // Unselected tabs get the grey text colour and the selected tab gets the skin's
                // theme colour. Tab items that are not TextViews are left unchanged.
                override fun onUnSelectorItemView(tabLayout: RTabLayout, itemView: View, index: Int) {
                    super.onUnSelectorItemView(tabLayout, itemView, index)
                    if (itemView is TextView) {
                        itemView.setTextColor(ResUtil.getColor(R.color.text_color_666))
                    }
                }

                override fun onSelectorItemView(tabLayout: RTabLayout, itemView: View, index: Int) {
                    super.onSelectorItemView(tabLayout, itemView, index)
                    if (itemView is TextView) {
                        itemView.setTextColor(SkinHelper.getSkin().themeColor)
                    }
                }
            }
            tabLayout.setupViewPager(viewPager)

            rightControl().addView(TitleItemHelper.build(mAttachContext)
                    .setClickListener(View.OnClickListener {
                        RDialog.build(mAttachContext)
                                .setContentLayoutId(R.layout.dialog_activate_fuli)
                                .setCanceledOnTouchOutside(false)
                                .setInitListener(object : RDialog.OnInitListener() {
                                    override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                                        val editView = dialogViewHolder.exV(R.id.edit_view)

                                        dialogViewHolder.click(R.id.cancel_view, View.OnClickListener {
                                            dialog.cancel()
                                        })

                                        dialogViewHolder.click(R.id.finish_button, View.OnClickListener {
                                            editView.run {
                                                // Nothing is sent while checkEmpty() returns true,
                                                // so an empty field produces no request.
                                                if (!this.checkEmpty()) {
                                                    // The code text is prefixed with "activationCode:"
                                                    // and passed through IJHttp.user before the call.
                                                    // The resulting subscription is registered through
                                                    // addSubscription.
                                                    addSubscription(IJHttp.get().activateGift(IJHttp.user("activationCode:${this.string()}"))
                                                            .compose(Http.transformerBean(HttpBase::class.java))
                                                            .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                                                override fun onStart() {
                                                                    super.onStart()
                                                                    // The progress dialog is shown here and hidden in
                                                                    // onEnd, which receives both the result and any
                                                                    // error.
                                                                    RDialog.flow(mAttachContext)
                                                                }

                                                                override fun onEnd(base: HttpBase?, error: Throwable?) {
                                                                    super.onEnd(base, error)
                                                                    RDialog.hide()
                                                                    // On an error or an unsuccessful result, the entry
                                                                    // dialog stays open with the typed code so the user
                                                                    // can try again. On success it closes and resultMsg
                                                                    // is shown as a tip.
                                                                    base?.run {
                                                                        if (this.isSuccess()) {
                                                                            dialog.cancel()
                                                                            Tip.ok(this.resultMsg)
                                                                        }
                                                                    }
                                                                }
                                                            }))
                                                }
                                            }
                                        })
                                    }
                                }).showAlertDialog()
                    }).setText("激活礼品").setTextColor(Color.BLACK)
                    .setRightMargin(ResUtil.getDimen(R.dimen.base_xhdpi)).build())
        }
    }

    /**
     * The layout must contain tab_layout and view_pager, which onInitBaseView looks up.
     */
    override fun getContentLayoutId(): Int = R.layout.fragment_fuli_layout

    override fun getFragmentTitle(): String = "福利中心"
}
