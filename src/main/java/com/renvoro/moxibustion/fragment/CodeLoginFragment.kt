/*
 * Lets a user sign in with a phone number and an SMS code. The single list item binds both edit
 * fields into this fragment's properties, prefills the number from LoginFragment.lastLoginUser and
 * wires three taps: request a code, submit, and switch to LoginFragment. Submitting runs login(),
 * which reads those same properties, posts them through IJHttp and, on a successful UserModel,
 * stores it in LoginHelper.userModel and leaves the screen. The properties are only set once
 * onBindView has run, so the handlers and login() depend on the item being bound first.
 */
package com.renvoro.moxibustion.fragment

import android.graphics.Color
import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.base.helper.Helper
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.Tip
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.VerifyButton
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.UserModel

/**
 * 验证码login
 */
class CodeLoginFragment : BaseIJItemFragment() {

    override fun getFragmentTitle(): String = "短信验证登录"

    /**
     * Set in onBindView and read by login(); both edit properties stay null until the item is
     * bound.
     */
    var loginPhoneEdit: ExEditText? = null
    var codeEdit: ExEditText? = null

    /**
     * Adds a black title-bar item that replaces this screen with LoginFragment with KEY_TO_LOGIN
     * false, while the phone_login_view tap below opens the same fragment with true.
     */
    override fun initRightControlLayout() {
        super.initRightControlLayout()
        rightControl().addView(Helper.titleItem(mAttachContext)
                .setText("注册")
                .setTextColor(Color.BLACK)
                .setClickListener {
                    FHelper.build(parentFragmentManager())
                            .showFragment(LoginFragment::class.java)
                            .setArgs(LoginFragment.KEY_TO_LOGIN, false)
                            .remove(this)
                            .doIt()
                }.build())
    }

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun getItemLayoutId(): Int {
                return R.layout.item_code_login_fragment
            }

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                codeEdit = holder.v<ExEditText>(R.id.code_edit)
                loginPhoneEdit = holder.v<ExEditText>(R.id.login_phone_edit)
                // Prefills the number that login() recorded on the last attempt.
                loginPhoneEdit?.let { et ->
                    et.setInputText(LoginFragment.lastLoginUser)
                }
                val verifyButton = holder.v<VerifyButton>(R.id.verify_button)
                holder.click(R.id.verify_button) {

                    loginPhoneEdit!!.apply {
                        // Only a number that passes isPhone starts the countdown and sends a code
                        // request with codeUsedType 3; otherwise a format tip is shown and nothing
                        // is sent.
                        if (this.isPhone()) {
                            verifyButton.startCountDown()
                            addSubscription(

                                    IJHttp.get()
                                            .sendCode(Http.getJsonBody(Json.to(
                                                    Http.map("codeUsedType:3",
                                                            "mobile:${loginPhoneEdit?.string()}"))))

                                            .compose(Http.defaultTransformer())
                                            .subscribe(IJHttpSubscriber())
                            )

                        } else {
                            Tip.tip("格式不对")
                        }
                    }
                }
                holder.click(R.id.finish_button) {
                    // checkEdit must accept both fields, or no request is made.
                    if (checkEdit(loginPhoneEdit!!, codeEdit!!)) {
                        login()
                    }
                }
                holder.click(R.id.phone_login_view) {
                    FHelper.build(parentFragmentManager())
                            .showFragment(LoginFragment::class.java)
                            .setArgs(LoginFragment.KEY_TO_LOGIN, true)
                            .remove(this@CodeLoginFragment)
                            .doIt()
                }
            }
        })
    }

    /**
     * Stores the number in LoginFragment.lastLoginUser before sending, so the next login screen is
     * prefilled even if this attempt fails, or with an empty string if the field is unset. The
     * JSON body carries userType 1, loginType 2, the registration ID from IJHttp and both field
     * values, and the reply is decoded into UserModel.
     */
    fun login() {
        LoginFragment.lastLoginUser = loginPhoneEdit?.string() ?: ""
        addSubscription(
                IJHttp.get()
                        .login(Http.getJsonBody(Json.to(Http.map(
                                "userType:1",
                                "loginType:2",
                                "registrationId:${IJHttp.getRegistrationID(mAttachContext)}",
                                "mobile:${loginPhoneEdit?.string()}",
                                "verifyCode:${codeEdit?.string()}"))
                        ))
                        .compose(Http.transformerBean(UserModel::class.java))
                        .subscribe(object : IJHttpSubscriber<UserModel>() {
                            // Shows a progress dialog while the request runs; onEnd hides it for
                            // every outcome.
                            override fun onStart() {
                                super.onStart()
                                RDialog.flow(mAttachContext)
                            }

                            override fun onEnd(data: UserModel?, error: Throwable?) {
                                super.onEnd(data, error)
                                RDialog.hide()
                                // Only a non-null reply whose isSuccess is true saves the user in
                                // LoginHelper and closes this screen; anything else leaves the
                                // user here to retry.
                                if (data != null) {
                                    if (data.isSuccess()) {
                                        LoginHelper.userModel = data
                                        onTitleBackClick(null)

                                    }
                                }
                            }
                        })
        )
    }

    /**
     * Dismisses the soft keyboard the edit fields may have opened.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideSoftInput()
    }

}
