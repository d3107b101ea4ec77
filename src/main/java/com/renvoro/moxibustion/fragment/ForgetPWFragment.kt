/*
 * Resets a forgotten password using a phone number, an SMS code and a new password. onBindView
 * stores the three edit fields in properties that both click handlers read later. The code button
 * starts the VerifyButton countdown first, then requests a code with codeUsedType 2, and ends the
 * countdown again if the reply is unsuccessful or an error arrives. The finish button, once
 * checkEdit passes, sends the MD5 of the new password with the code and number, and on success
 * shows the server message and leaves the screen.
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
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HttpBase

/**
 * 忘记密码
 */
class ForgetPWFragment : BaseIJItemFragment() {

    override fun getFragmentTitle(): String = "找回密码"

    /**
     * The three fields stay null until the item is bound; both handlers dereference them with !!,
     * so they rely on onBindView having run.
     */
    var pwEdit: ExEditText? = null
    var phoneEdit: ExEditText? = null
    var codeEdit: ExEditText? = null

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun getItemLayoutId(): Int {
                return R.layout.item_forget_pw_fragment
            }

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                codeEdit = holder.v<ExEditText>(R.id.code_edit)

                pwEdit = holder.v<ExEditText>(R.id.pw_edit)

                phoneEdit = holder.v<ExEditText>(R.id.phone_edit)

                val verifyButton = holder.v<VerifyButton>(R.id.verify_button)
                holder.click(R.id.verify_button) {

                    // When checkEmpty(true) returns true the handler stops here, so no countdown
                    // starts and no code is sent.
                    if (phoneEdit!!.checkEmpty(true)) {
                        return@click
                    }

                    // The countdown starts as the request is issued; onEnd below ends it again
                    // when the request does not succeed.
                    verifyButton.startCountDown()

                    addSubscription(
                            IJHttp.get()
                                    .sendCode(Http.getJsonBody(Json.to(Http.map(
                                            "codeUsedType:2",
                                            "mobile:${phoneEdit?.string() ?: ""}"
                                    ))))
                                    .compose(Http.transformerBean(HttpBase::class.java))
                                    .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                        override fun onEnd(data: HttpBase?, error: Throwable?) {
                                            super.onEnd(data, error)
                                            // A reply that arrives but reports failure ends the
                                            // countdown early.
                                            data?.let {
                                                if (!it.isSuccess()) {
                                                    verifyButton.endCountDown()
                                                }
                                            }

                                            // Any error passed to onEnd ends it too, so only a
                                            // successful reply leaves the countdown running.
                                            error?.let {
                                                verifyButton.endCountDown()
                                            }
                                        }
                                    }))
                }

                holder.click(R.id.finish_button) {
                    // All three fields must pass checkEdit before anything is sent.
                    if (checkEdit(phoneEdit!!, codeEdit!!, pwEdit!!)) {
                        // The password goes out only as its RUtils.md5 hash, never as typed, while
                        // a missing code or number falls back to an empty string.
                        addSubscription(
                                IJHttp.get()
                                        .forgetPassword(Http.getJsonBody(Json.to(Http.map(
                                                "newPassword:${RUtils.md5(pwEdit?.string())}",
                                                "verifyCode:${codeEdit?.string() ?: ""}",
                                                "mobile:${phoneEdit?.string() ?: ""}"
                                        )
                                        )))
                                        .compose(Http.transformerBean(HttpBase::class.java))
                                        .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                            // Shows a progress dialog for the request; onEnd hides
                                            // it whatever the outcome.
                                            override fun onStart() {
                                                super.onStart()
                                                RDialog.flow(mAttachContext)
                                            }

                                            override fun onEnd(data: HttpBase?, error: Throwable?) {
                                                super.onEnd(data, error)
                                                RDialog.hide()
                                                // Only a successful reply shows resultMsg and goes
                                                // back; on failure or null data the form stays
                                                // filled in for another try.
                                                data?.let {
                                                    if (it.isSuccess()) {
                                                        T_.show(it.resultMsg)
                                                        onTitleBackClick(null)
                                                    }
                                                }
                                            }
                                        })
                        )
                    }
                }
            }
        })
    }

    /**
     * Hides the soft keyboard when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideSoftInput()
    }

}
