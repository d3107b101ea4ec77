/*
 * A settings screen that checks the user's currently bound mobile number with an SMS code before
 * moving on to binding a new one. A single top item shows the current number and wires two
 * buttons. The send button starts a countdown and requests a code. The finish button submits the
 * typed code. Only when the server reports success is this fragment replaced by BindPhoneFragment,
 * flagged as a phone change. Both requests are registered through addSubscription.
 */
package com.renvoro.moxibustion.fragment.setting

import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.VerifyButton
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HttpBase
import java.util.ArrayList

class ModifyPhoneFragment : BaseIJItemFragment() {
    /**
     * Assigned each time the item binds, so it points at the currently bound input view.
     */
    var codeEdit: ExEditText? = null
    var pwEdit: ExEditText? = null

    override fun getFragmentTitle() = "修改绑定手机"

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {

        singleItems.add(object : SingleItem(Type.TOP) {
            override fun getItemLayoutId(): Int = R.layout.item_modify_phone_fragment

            override fun onBindView(
                holder: RBaseViewHolder,
                posInData: Int,
                itemDataBean: Item?
            ) {
                codeEdit = holder.v(R.id.code_edit)
                // Falls back to an empty string when there is no logged-in user model or mobile.
                holder.tv(R.id.mobile_view).text = LoginHelper.userModel?.result?.mobile ?: ""

                val verifyButton = holder.v<VerifyButton>(R.id.verify_button)
                holder.click(R.id.verify_button) {
                    // The countdown starts before the request is sent. The end handler below stops
                    // it early if the request fails.
                    verifyButton.startCountDown()

                    // This request and the verify request below send the same codeUsedType and
                    // mobile, so the code checked there matches the one requested here.
                    addSubscription(
                        IJHttp.get().sendCode(Http.getJsonBody(Json.to(Http.map("codeUsedType:4", "mobile:${LoginHelper.userModel?.result?.mobile ?: ""}"))))
                            .compose(Http.transformerBean(HttpBase::class.java))
                            .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                override fun onEnd(base: HttpBase?, error: Throwable?) {
                                    super.onEnd(base, error)

                                    // A countdown is stopped both on a reported failure and on a
                                    // transport error. On success it keeps running.
                                    if (base != null && !base.isSuccess) {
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
                    // Nothing is sent when checkEdit rejects the code field.
                    if (!checkEdit(codeEdit!!)) {
                        return@click
                    }

                    addSubscription(
                        IJHttp.get()
                            .auditVerifyCode(IJHttp.user("codeUsedType:4", "verifyCode:${codeEdit?.string()}", "mobile:${LoginHelper.userModel?.result?.mobile ?: ""}"))
                            .compose(Http.transformerBean(HttpBase::class.java))
                            .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                override fun onStart() {
                                    super.onStart()
                                    // A progress dialog is shown while verifying. onEnd hides it
                                    // whatever the outcome.
                                    RDialog.flow(mAttachContext)
                                }

                                override fun onEnd(base: HttpBase?, error: Throwable?) {
                                    super.onEnd(base, error)
                                    RDialog.hide()

                                    // On failure or error the user stays on this screen to retry.
                                    // On success, this fragment is removed and BindPhoneFragment
                                    // is shown with KEY_IS_CHANGE_PHONE set to true, all applied
                                    // by doIt.
                                    if (base != null && base.isSuccess) {
                                        FHelper.build(parentFragmentManager())
                                            .remove(this@ModifyPhoneFragment)
                                            .setArgs(BindPhoneFragment.KEY_IS_CHANGE_PHONE, true)
                                            .showFragment(BindPhoneFragment::class.java)
                                            .doIt()
                                    }
                                }
                            })
                    )

                }

            }
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the keyboard so it does not remain open after this screen's view is gone.
        hideSoftInput()
    }
}
