/*
 * Shows a web detail page for one symptom, acupoint or information item, chosen by the id and type
 * passed in the fragment arguments. start pushes the fragment with those arguments; onInitBaseView
 * reads them back, tints the title bar and calls initCollection, which fetches the item's detail
 * and sets the collect icon from its collected state. The right side of the title bar gets a
 * collect button and a share button. Both act only once the page has loaded, and both first fire a
 * behavior call that depends on the type. Going back fires another such call, and a type outside
 * the three constants triggers no request at all.
 */
package com.renvoro.moxibustion.base

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.View

import com.angcyo.http.Http
import com.angcyo.uiview.less.base.helper.TitleItemHelper
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.umeng.UM
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.DetailModel
import com.renvoro.moxibustion.http.bean.HttpBase
import com.umeng.socialize.bean.SHARE_MEDIA

class SymptomWebFragment : IJWebFragment() {

    companion object {

        const val TYPE_SYMPTOM = "symptom"
        const val TYPE_ACUPOINT = "acupoint"
        const val TYPE_INFORMATION = "information"
        const val ID = "id"

        const val TYPE = "type"

        /**
         * Only ID and TYPE are read back by this class, in onInitBaseView; the other keys are
         * plain string keys that it never reads itself.
         */
        fun start(fragmentManager: FragmentManager, url: String, type: String, id: String) {
            FHelper.build(fragmentManager).showFragment(SymptomWebFragment())
                    .setArgs("key_target_url", url)
                    .setArgs("key_hide_title", true)
                    .setArgs("key_float_title_bar", false)
                    .setArgs("key_show_default_menu", false)
                    .setArgs(ID, id)
                    .setArgs(TYPE, type)
                    .doIt()
        }
    }

    /**
     * Both stay empty until onInitBaseView runs, or stay empty when an argument is missing, and
     * then no when branch matches.
     */
    var id: String = ""
    var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * super runs first, then one behavior call for the current type; an unknown type sends
     * nothing.
     */
    override fun onTitleBackClick(titleBackView: View?) {
        super.onTitleBackClick(titleBackView)
        when (type) {
            TYPE_SYMPTOM -> IJHttp.behavior19(id)
            TYPE_ACUPOINT -> IJHttp.behavior15(id)
            TYPE_INFORMATION -> IJHttp.behavior11(id)
        }
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)

        // A missing Bundle or key becomes an empty string rather than null, so the when blocks
        // never see null.
        id = arguments?.getString(ID) ?: ""
        type = arguments?.getString(TYPE) ?: ""
        // The hex string is parsed on every init.
        titleControl().selector(R.id.base_title_bar_layout).setBackgroundColor(Color.parseColor("#09C1CE"))

        // Needs id and type already set, which is why it follows the two argument reads.
        initCollection()
        // Index 0 is the collect button because initRightControlLayout adds it first; for
        // information items it is hidden, yet initCollection still requests their detail.
        if (type == TYPE_INFORMATION) {
            rightControl().selectorByIndex(0).setVisibility(View.GONE)
        }
    }

    override fun initRightControlLayout() {
        // The collect view is added before the share view and before super.initRightControlLayout,
        // which fixes the index used in onInitBaseView.
        rightControl()
                .addView(TitleItemHelper.build(mAttachContext)
                        .setSrc(R.drawable.icon_white_collection)
                        .setClickListener {
                            // Taps before the page finishes loading are ignored, so neither the
                            // behavior call nor the collect request fires.
                            if (isPageLoadFinish) {
                                when (type) {
                                    TYPE_SYMPTOM -> IJHttp.behavior20(id)
                                    TYPE_ACUPOINT -> IJHttp.behavior16(id)
                                    TYPE_INFORMATION -> IJHttp.behavior14(id)
                                }
                                // The collect request is built inside the callback handed to
                                // LoginHelper.checkLogin, not directly in the click handler.
                                LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                                    // Parameters are "key:value" strings; for id 42 and type
                                    // acupoint this sends "detailId:42" and "type:acupoint".
                                    addSubscription(IJHttp.get().collect(IJHttp.user("detailId:$id", "type:$type"))
                                            .compose(Http.transformerBean(HttpBase::class.java))
                                            .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                                override fun onEnd(base: HttpBase?, error: Throwable?) {
                                                    super.onEnd(base, error)
                                                    // The icon is reset without an argument only on a
                                                    // non-null, successful reply; an error leaves it
                                                    // unchanged.
                                                    if (base != null && base.isSuccess()) {
                                                        resetCollectionSrc()
                                                    }
                                                }
                                            }))
                                }
                            }
                        }.build())
                .addView(TitleItemHelper.build(mAttachContext)
                        .setSrc(R.drawable.icon_whiteshare)
                        .setClickListener {
                            // Same load guard as the collect button; the tracking call fires
                            // before the dialog opens, even if nothing is shared later.
                            if (isPageLoadFinish) {
                                when (type) {
                                    TYPE_SYMPTOM -> IJHttp.behavior21(id)
                                    TYPE_ACUPOINT -> IJHttp.behavior17(id)
                                    TYPE_INFORMATION -> IJHttp.behavior12(id)
                                }
                                // Builds a full-width dialog anchored to the bottom, with cancel,
                                // Moments and chat buttons.
                                RDialog.build(mAttachContext)
                                        .setContentLayoutId(R.layout.dialog_share_layout)
                                        .setInitListener { dialog, dialogViewHolder ->

                                            dialogViewHolder.click(R.id.cancel_view) {
                                                dialog.cancel()
                                            }

                                            dialogViewHolder.click(R.id.wx_circle) {
                                                // Each share button closes the dialog before
                                                // sharing, then passes the page's URL and title to
                                                // UM.shareWeb.
                                                dialog.cancel()
                                                UM.shareWeb(requireActivity(), SHARE_MEDIA.WEIXIN_CIRCLE,
                                                        mTargetUrl, R.mipmap.logo, pageTitle, " ", "", null)
                                            }

                                            dialogViewHolder.click(R.id.wx_friend) {
                                                dialog.cancel()
                                                UM.shareWeb(requireActivity(), SHARE_MEDIA.WEIXIN,
                                                        mTargetUrl, R.mipmap.logo, pageTitle, " ", "", null)
                                            }

                                        }.setWidthFullScreen().setDialogGravity(Gravity.BOTTOM).showAlertDialog()
                            }
                        }.build())
        super.initRightControlLayout()
    }

    /**
     * 初始化收藏状态
     */
    fun initCollection() {
        // The three branches differ only in the detail endpoint; each asks for position 1 with
        // count 1 for this id.
        when (type) {
            TYPE_SYMPTOM -> addSubscription(IJHttp.get()
                    .symptomDetail(IJHttp.user("id:$id", "position:1", "count:1"))
                    .compose(Http.transformerBean(DetailModel::class.java))
                    .subscribe(object : IJHttpSubscriber<DetailModel>() {
                        override fun onEnd(data: DetailModel?, error: Throwable?) {
                            if (data != null && data.isSuccess()) {
                                // A null result or null collectedString becomes an empty string
                                // before it reaches resetCollectionSrc; failed replies leave the
                                // icon alone.
                                resetCollectionSrc(data.result?.collectedString ?: "")
                            }
                        }
                    }))
            TYPE_ACUPOINT -> addSubscription(IJHttp.get()
                    .acupointDetail(IJHttp.user("id:$id", "position:1", "count:1"))
                    .compose(Http.transformerBean(DetailModel::class.java))
                    .subscribe(object : IJHttpSubscriber<DetailModel>() {
                        override fun onEnd(data: DetailModel?, error: Throwable?) {
                            if (data != null && data.isSuccess()) {
                                resetCollectionSrc(data.result?.collectedString ?: "")
                            }
                        }
                    }))
            TYPE_INFORMATION -> addSubscription(IJHttp.get()
                    .informationDetail(IJHttp.user("id:$id", "position:1", "count:1"))
                    .compose(Http.transformerBean(DetailModel::class.java))
                    .subscribe(object : IJHttpSubscriber<DetailModel>() {
                        override fun onEnd(data: DetailModel?, error: Throwable?) {
                            if (data != null && data.isSuccess()) {
                                resetCollectionSrc(data.result?.collectedString ?: "")
                            }
                        }
                    }))
        }
    }
}
