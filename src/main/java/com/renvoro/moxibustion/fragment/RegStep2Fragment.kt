/*
 * Shows the second registration option page. On finish it collects its own checked options into
 * options2. In guide mode it joins options1 and options2 with ";" and sends them as identity and
 * hobby in a form update of the user, then calls relogin and closes. Outside guide mode, finish
 * just closes. However the page is left, onDestroyView hands options1 and options2 to the
 * listener, so the listener is where both steps' choices end up.
 */
package com.renvoro.moxibustion.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.angcyo.http.Http
import com.angcyo.uiview.less.base.helper.TitleItemHelper
import com.angcyo.uiview.less.kotlin.OnGetViewTextCallback
import com.angcyo.uiview.less.kotlin.getChildTexts
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.widget.RTextCheckView
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.UserModel

import java.util.ArrayList

/**
 * 注册-3
 */
class RegStep2Fragment : BaseIJItemFragment() {

    /**
     * Set by step 1 and called only from onDestroyView, once each time this page's view is
     * destroyed.
     */
    var onOptionSetListener: OnOptionSetListener? = null

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        floatTitleBar()
        hideBaseStyle()

        rightControl().addView(
            TitleItemHelper.build(mAttachContext)
                .setText("跳过")
                .setTextColor(ResUtil.getColor(R.color.base_text_color_dark2))
                .setClickListener {
                    // Skip leaves options2 as it is. If finish was never pressed, the listener
                    // later receives options1 with null for options2.
                    onTitleBackClick(null)
                }
                .build()
        )
        smartRefreshLayout?.setBackgroundColor(Color.WHITE)
    }

    /**
     * options1 is filled by step 1 before this page is shown, and options2 is filled by the finish
     * handler. Both stay null if nothing assigns them.
     */
    var options1: List<String>? = null
    var options2: List<String>? = null

    /**是否是引导模式*/
    var isGuide = false

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun getItemLayoutId(): Int = R.layout.item_reg_step2_fragment

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemData: Item?) {
                holder.click(R.id.finish_button) {
                    // Same filter as step 1: checked check views give their text, unchecked ones
                    // give null, and other children use the default.
                    options2 =
                        holder.group(R.id.option_wrapper_layout).getChildTexts(object : OnGetViewTextCallback() {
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
                    // In guide mode, closing waits for the update to succeed, and on failure the
                    // page stays open. Otherwise nothing is sent here and the lists only reach the
                    // listener.
                    if (isGuide) {
                        // Each list is joined by RUtils.connect with ";" as the separator.
                        // options1 becomes identity and options2 becomes hobby.
                        update(
                            RUtils.connect(options1, ";"), RUtils.connect(options2, ";")
                        )
                    } else {
                        onTitleBackClick(null)
                    }
                }
            }
        })
    }

    private fun update(identity: String, hobby: String) {
        IJHttp.get()
            .updateUserIco(
                Http.fileForm(
                    "headPic", null,
                    "identity:" + identity,
                    "hobby:" + hobby,
                    "userId:" + (LoginHelper.userModel?.result?.userId
                        ?: ""),
                    "token:" + (LoginHelper.userModel?.result?.token ?: "")
                )
            )
            .compose(Http.transformerBean(UserModel::class.java))
            .subscribe(object : IJHttpSubscriber<UserModel?>() {
                override fun onStart() {
                    super.onStart()
                    // Shows a progress dialog while the update runs. onEnd hides it on every
                    // outcome.
                    RDialog.flow(mAttachContext)
                }

                override fun onEnd(data: UserModel?, error: Throwable?) {
                    super.onEnd(data, error)
                    RDialog.hide()
                    // Only a successful reply calls LoginHelper.relogin and then goes back. A
                    // failed reply or an error just hides the dialog.
                    if (data != null && data.isSuccess()) {
                        LoginHelper.relogin()
                        onTitleBackClick(null)
                    }
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every destroy of the view, whether after finish, skip or a failed update. It
        // passes whatever options1 and options2 hold at that moment.
        onOptionSetListener?.onStep(options1, options2)
    }
}
