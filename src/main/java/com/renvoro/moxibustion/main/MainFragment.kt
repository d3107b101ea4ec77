/*
 * Hosts the main screen. When the activity is created, it first asks for privacy consent, then
 * either shows a three-page image guide or goes straight to the tabbed content. Both paths end in
 * showMain, which restores four child fragments and wires the bottom navigation so that selecting
 * a tab reports a behaviour to IJHttp and shows the matching fragment. Hawk keeps two persistent
 * flags, one for the guide and one for consent, so each prompt comes back until its flag is
 * written.
 */
package com.renvoro.moxibustion.main

import android.annotation.TargetApi
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.angcyo.lib.L
import com.angcyo.uiview.less.base.BaseFragment
import com.angcyo.uiview.less.base.dialog.HttpConfigDialog
import com.angcyo.uiview.less.base.helper.ActivityHelper
import com.angcyo.uiview.less.base.helper.FragmentHelper
import com.angcyo.uiview.less.picture.RPicture
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.widget.pager.ImageAdapter
import com.angcyo.uiview.less.widget.pager.RViewPager
import com.renvoro.moxibustion.NavIView
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.main.ble.BleFragment
import com.renvoro.moxibustion.main.home.HomeFragment
import com.renvoro.moxibustion.main.ijoou.IJoouFragment
import com.renvoro.moxibustion.main.me.MeFragment
import com.renvoro.moxibustion.privacy.PrivacyProtocolActivity
import com.orhanobut.hawk.Hawk

class MainFragment : BaseFragment() {

    /**
     * Child fragments in tab order, filled by showMain; onNavSelector indexes it by tab position,
     * so it is empty and cannot be used until showMain has run.
     */
    var fragments: List<Fragment> = emptyList()

    /**
     * Guide pages in display order; both the pager's page count and each page's image come from
     * this list, so adding a drawable adds a page.
     */
    var guideImages = listOf(R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3)

    override fun getLayoutId(): Int {
        return R.layout.fragment_main;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The consent dialog is requested before the guide check, so both can appear on the same
        // launch; the guide decision does not wait for consent.
        showPrivacyDialog()

        if (needShowGuide()) {
            showGuide()
            // While the guide is showing, this skip text and the pager's end listener are the two
            // ways into showMain.
            baseViewHolder.tv(R.id.tv_jump).setOnClickListener { v: View ->
                showMain()
            }
        } else {
            showMain()
        }
    }

    private fun showGuide() {
        // Only the guide layout stays visible; showMain reverses these three visibility calls.
        baseViewHolder.visible(R.id.layout_guide)
        baseViewHolder.gone(R.id.content_wrapper)
        baseViewHolder.gone(R.id.ll_bottom)
        val pager = baseViewHolder.v<RViewPager>(R.id.view_pager)
        // Keeps up to three pages on each side in memory, which covers all three guide pages, so
        // swiping back does not rebuild them.
        pager.setOffscreenPageLimit(3)
        pager.setAdapter(
                object : ImageAdapter() {
                    // Puts the guide image at position into the page image view. A null view is skipped.
                    override fun initImageView(layout: RelativeLayout?, imageView: ImageView?, position: Int) {
                        if (imageView != null) {
                            imageView.setImageResource(guideImages[position])
                        }
                    }

                    override fun getCount(): Int {
                        return guideImages.size
                    }
                }
        )
        // Swiping past the last guide page leaves the guide for the main screen.
        pager.setOnPagerEndListener {
            showMain()
        }
    }

    private fun showMain() {
        baseViewHolder.let {
            it.gone(R.id.layout_guide)
            it.visible(R.id.content_wrapper)
            it.visible(R.id.ll_bottom)

            // Restores or creates the four tab fragments; their order here must match the
            // positions 0 to 3 that the navigation listener uses.
            fragments = ActivityHelper.restore(
                    mAttachContext,
                    childFragmentManager,
                    HomeFragment::class.java,
                    IJoouFragment::class.java,
                    BleFragment::class.java,
                    MeFragment::class.java
            )
            //语音输入
            it.v<View>(R.id.nav_voice).setOnClickListener { FHelper.build(parentFragmentManager()).showFragment(VoiceSearchFragment::class.java).doIt() }


            NavIView(baseViewHolder).onNavSelector = (object : NavIView.OnNavSelector {
                override fun onNavSelector(fromPosition: Int, toPosition: Int) {
                    L.e("选择:$fromPosition -> $toPosition ${ActivityHelper.isLayoutFullScreen(activity)}")

                    // Positions 0, 1 and 3 each send their own behaviour report; position 2 sends
                    // none but is still shown below.
                    when (toPosition) {
                        0 -> {
                            IJHttp.behavior8()
                        }
                        1 -> {
                            IJHttp.behavior9()
                        }
                        3 -> {
                            IJHttp.behavior10()
                        }
                    }

                    // Shows fragments[toPosition] inside content_wrapper as a child of this
                    // fragment; a position outside the four restored fragments would throw from
                    // get.
                    FragmentHelper.build(childFragmentManager)
                            .showFragment(fragments.get(toPosition))
                            .hideBeforeIndex(1)
                            .parentFragment(this@MainFragment)
                            .parentLayoutId(R.id.content_wrapper)
                            .doIt()
                }

                override fun onNavReSelector(position: Int) {
                    L.e("重选:$position")
                    // When IJHttp.isApk() is true, reselecting a tab does nothing; the branches
                    // below run only otherwise.
                    if (IJHttp.isApk()) {
                        return
                    }

                    // Reselecting tab 1 opens a fixed web page, tab 0 opens RPicture with no
                    // arguments and tab 3 opens the config dialog; tab 2 has no branch.
                    if (position == 1) {
                        IJWebFragment.start(
                                parentFragmentManager(),
                                "http://service.example:8085/ijoouChinaApp/ijoou_App/test.html"
                        )
                    } else if (position == 0) {
                        RPicture.start(
                                requireActivity(),
                                null
                        )
                    } else if (position == 3) {
                        // The dialog starts from the current IJHttp.BASE_URL, and the value it
                        // returns overwrites that field.
                        HttpConfigDialog.show(mAttachContext, IJHttp.BASE_URL) {
                            IJHttp.BASE_URL = it
                        }
                    }
                }
            })
        }
    }


    /**
     * 是否需要显示指定版本的引导页
     */
    private fun needShowGuide(): Boolean {
        // Example: a first install reads the default 0, which is below 1047, so the result is true
        // and 1047 is stored; the next call reads 1047 and returns false.
        val lastVersionCodeTag = "lastVersionCode"
        var lastVersionCode = Hawk.get(lastVersionCodeTag, 0)
        var result = false
        if (lastVersionCode < 1047) {
            result = true
            lastVersionCode = 1047
            // The flag is saved as soon as the guide is chosen, not when it ends, so leaving the
            // app mid-guide still skips it next time.
            Hawk.put(lastVersionCodeTag, lastVersionCode)
        }
        return result
    }

    /**
     * Shows the consent dialog only while the stored flag is false; declining finishes the host
     * activity, and agreeing stores the flag and dismisses the dialog.
     */
    fun showPrivacyDialog() {
        val hasShowPrivacyDialog: Boolean =
            Hawk.get("showPrivacyDialog", false)// true:已经展示了
        if (!hasShowPrivacyDialog) {
            // Back press and outside touches are both disabled, so only the two buttons close the
            // dialog.
            RDialog.build(mAttachContext)
                .setContentLayoutId(R.layout.layout_privacy_dialog)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setInitListener(object : RDialog.OnInitListener(){
                    override fun onInitDialog(
                        dialog: Dialog,
                        dialogViewHolder: RBaseViewHolder
                    ) {
                        initPrivacyStr(dialogViewHolder)
                        dialogViewHolder.click(R.id.btn_cancel) {
                            // Declining writes no flag, so the dialog is shown again the next time
                            // this method runs.
                            activity?.finish()
                        }
                        dialogViewHolder.click(R.id.btn_commit) {
                            //点击同意按钮
                            Hawk.put("showPrivacyDialog", true)//保存数据
                            dialog.dismiss()//关闭弹窗
                        }
                    }
                })
                .showAlertDialog()
        }

    }

    /**
     * Builds the notice by appending five pieces: the notice string, a clickable service-agreement
     * title, a joining character, a clickable privacy-policy title and a closing sentence; append
     * adds them after any text the view already holds.
     */
    fun initPrivacyStr(dialogViewHolder: RBaseViewHolder) {
        val textView = dialogViewHolder.tv(R.id.privacy_notice_tv)
        //拼接提醒
        val privacyNoticeStr = getString(R.string.privacy_notice)
        val privacyNoticeSpann = SpannableString(privacyNoticeStr)
        //《服务协议》
        val serviceAgreementStr = "《服务协议》"
        val serviceAgreementStrSpann = SpannableString(serviceAgreementStr)
        // The span covers its whole piece, from 0 to its length, so the entire bracketed title is
        // clickable; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
        serviceAgreementStrSpann.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens PrivacyProtocolActivity with the page address under the loadUrl extra and
                // the title under titleStr.
                val serviceAgreementIntent =
                    Intent(mAttachContext, PrivacyProtocolActivity::class.java).apply {
                        putExtra(
                            "loadUrl",
                            "https://service.example/ijoouChinaApp/ijoou_App/jxb/serviceAgreement.html"
                        )
                        putExtra("titleStr", "服务协议")
                    }
                startActivity(serviceAgreementIntent)
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun updateDrawState(ds: TextPaint) {
                // Calling super first keeps the default link styling; the colour is then replaced
                // and the underline removed.
                super.updateDrawState(ds)
                // 设置字体颜色
                ds.color = resources.getColor(R.color.blue)
                ds.isUnderlineText = false
            }
        }, 0, serviceAgreementStrSpann.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        //及
        val jiStr = "及"
        val jiStrSpann = SpannableString(jiStr)
        //《隐私政策》
        val privacyNoticeStrSpann = SpannableString("《隐私政策》")
        // Same pattern as the service-agreement span; only the page address and title passed on
        // differ.
        privacyNoticeStrSpann.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val privacyNoticeIntent =
                    Intent(mAttachContext, PrivacyProtocolActivity::class.java).apply {
                        putExtra(
                            "loadUrl",
                            "https://service.example/ijoouChinaApp/ijoou_App/jxb/userPrivacyAgreement.html"
                        )
                        putExtra("titleStr", "隐私政策")
                    }
                startActivity(privacyNoticeIntent)
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // 设置字体颜色
                ds.color = resources.getColor(R.color.blue)
                ds.isUnderlineText = false
            }
        }, 0, privacyNoticeStrSpann.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        //。如果您同意，点击【我同意】即可开始使用我们的产品和服务。
        val thenStr = "。如果您同意，点击【我同意】即可开始使用我们的产品和服务。"
        val thenStrSpann = SpannableString(thenStr)

        // The order of these appends sets the reading order; each span was set on its own piece,
        // so its link range stays aligned after appending, and the LinkMovementMethod set
        // afterwards is what lets the spans respond to taps.
        textView.append(privacyNoticeSpann)
        textView.append(serviceAgreementStrSpann)
        textView.append(jiStrSpann)
        textView.append(privacyNoticeStrSpann)
        textView.append(thenStrSpann)
        // 开始响应点击事件
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
