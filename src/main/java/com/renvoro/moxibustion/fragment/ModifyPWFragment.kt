/*
 * Builds a one-item screen for changing the login password with a verification code. When the item
 * is bound, it keeps the two edit fields, shows the logged-in user's mobile and sets up two
 * buttons. The first button asks the server to send a code to that mobile and runs its own
 * countdown. The second button checks the input and sends the user id, token, new password (passed
 * through RUtils.md5), code and mobile to the password update call. The screen closes only after a
 * reply whose isSuccess() is true.
 */
package com.renvoro.moxibustion.fragment

import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.utils.T_
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.VerifyButton
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HttpBase

import java.util.ArrayList

/**
 * 修改密码
 */
class ModifyPWFragment : BaseIJItemFragment() {
    override fun getFragmentTitle(): String {
        return "修改登录密码"
    }

    /**
     * Set each time the item is bound and null before that. The finish handler reads it with !!,
     * so it relies on the item having been bound first.
     */
    var codeEdit: ExEditText? = null

    var pwEdit: ExEditText? = null

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun getItemLayoutId(): Int = R.layout.item_modify_pw_fragment

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemData: Item?) {
                codeEdit = holder.v(R.id.code_edit)
                pwEdit = holder.v(R.id.pw_edit)
                // Shows an empty text when there is no user model, result or mobile.
                holder.tv(R.id.mobile_view).text = LoginHelper.userModel?.result?.mobile ?: ""

                val verifyButton = holder.v<VerifyButton>(R.id.verify_button)
                holder.click(R.id.verify_button) {
                    // The countdown starts before the request is sent, so the button locks at
                    // once. The onEnd below stops it early only on failure; on success the
                    // countdown runs to its end.
                    verifyButton.startCountDown()
                    // Each body entry is a key:value string. The code type is fixed at
                    // "codeUsedType:2", and the mobile comes from the login model, or is empty
                    // when there is none.
                    addSubscription(
                        IJHttp.get()
                            .sendCode(
                                Http.getJsonBody(
                                    Json.to(
                                        Http.map(
                                            "codeUsedType:2",
                                            "mobile:" + (LoginHelper.userModel?.result?.mobile
                                                ?: "")
                                        )
                                    )
                                )
                            )
                            .compose(Http.transformerBean(HttpBase::class.java))
                            .subscribe(object : IJHttpSubscriber<HttpBase?>() {
                                override fun onEnd(data: HttpBase?, error: Throwable?) {
                                    super.onEnd(data, error)
                                    // Two separate failure paths both stop the countdown so the
                                    // user can ask again: a reply with isSuccess() false, and a
                                    // request error.
                                    if (data != null && !data.isSuccess()) {
                                        verifyButton.endCountDown()
                                    }
                                    if (error != null) {
                                        verifyButton.endCountDown()
                                    }
                                }
                            })
                    )
                }

                holder.click(R.id.finish_button) {
                    // checkEdit gates the request, and nothing is sent when it returns false. Both
                    // fields must be bound here, or the !! throws.
                    if (checkEdit(codeEdit!!, pwEdit!!)) {
                        // User id, token and mobile come from the login model and are empty when
                        // it is missing. The new password goes through RUtils.md5 before it enters
                        // the body, while the code is sent as typed.
                        addSubscription(
                            IJHttp.get()
                                .updatePassword(
                                    Http.getJsonBody(
                                        Json.to(
                                            Http.map(
                                                "userId:" + (LoginHelper.userModel?.result?.userId
                                                    ?: ""),
                                                "token:" + (LoginHelper.userModel?.result?.token
                                                    ?: ""),
                                                "newPassword:" + RUtils.md5(
                                                    pwEdit?.string() ?: ""
                                                ),
                                                "verifyCode:" + codeEdit?.string(),
                                                "mobile:" + (LoginHelper.userModel?.result?.mobile
                                                    ?: "")
                                            )
                                        )
                                    )
                                )
                                .compose(Http.transformerBean(HttpBase::class.java))
                                .subscribe(object : IJHttpSubscriber<HttpBase?>() {
                                    override fun onStart() {
                                        super.onStart()
                                        // Shows a progress dialog once the request starts. onEnd
                                        // hides it on every outcome, success or failure.
                                        RDialog.flow(mAttachContext)
                                    }

                                    override fun onEnd(data: HttpBase?, error: Throwable?) {
                                        super.onEnd(data, error)
                                        RDialog.hide()
                                        // Only a successful reply shows the server's message and
                                        // goes back. On failure the dialog is hidden and the form
                                        // stays open with its input.
                                        if (data != null && data.isSuccess()) {
                                            T_.show(data.resultMsg)
                                            onTitleBackClick(null)
                                        }
                                    }
                                })
                        )
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the soft keyboard when the view is torn down, so it does not stay open after the
        // form is gone.
        hideSoftInput()
    }
}
