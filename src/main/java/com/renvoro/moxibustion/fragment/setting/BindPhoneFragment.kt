/*
 * Lets the user bind a phone number to the logged-in account, or change it when the fragment is
 * opened with KEY_IS_CHANGE_PHONE set to true. A single top item inflates the form. Its verify
 * button asks for a code, and its finish button picks one of four request methods by change mode
 * and by whether the cached user is a WeChat user. WeChat users first send a request with
 * isConfirm false; only a 1010 result code opens a confirm dialog that calls the matching
 * isConfirm true method. Every successful path ends in onSuccessResult, which updates the cached
 * user's mobile and leaves the page.
 */
package com.renvoro.moxibustion.fragment.setting

import android.os.Bundle
import android.view.View
import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.T_
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.VerifyButton
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HttpBase
import android.content.DialogInterface
import java.util.ArrayList

class BindPhoneFragment : BaseIJItemFragment() {

    /**
     * 是否需要改绑
     */
    var isChangePhone = false

    /**
     * Both edits are assigned in onBindView and read later by the click handlers and the request
     * methods, so they stay null until the item has been bound.
     */
    var codeEdit: ExEditText? = null
    var phoneEdit: ExEditText? = null

    companion object {
        /**
         * Boolean argument read in onCreate; true switches the finish button to the changeMobile
         * requests.
         */
        val KEY_IS_CHANGE_PHONE: String = "key_is_change_phone"
    }

    override fun getFragmentTitle(): String {
        return "绑定手机"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give false, and arguments without the key keep the current default,
        // which is also false.
        isChangePhone = arguments?.getBoolean(KEY_IS_CHANGE_PHONE, isChangePhone) ?: false
    }

    /**
     * Adds one TOP item; its onBindView sets the edits and the click listeners again each time the
     * item binds.
     */
    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem(SingleItem.Type.TOP) {
            override fun getItemLayoutId(): Int {
                return R.layout.item_bind_phone_fragment
            }

            override fun onBindView(
                holder: RBaseViewHolder,
                posInData: Int,
                dataBean: Item?
            ) {
                phoneEdit = holder.v<ExEditText>(R.id.phone_edit)
                codeEdit = holder.v<ExEditText>(R.id.code_edit)

                val verifyButton = holder.v<VerifyButton>(R.id.verify_button)
                holder.click(R.id.verify_button, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // When the phone field is empty the handler returns before the countdown
                        // starts, so no code request is sent.
                        if (phoneEdit?.checkEmpty(true) == true) {
                            //没有输入
                            return
                        }

                        // The countdown starts before the request is sent; onEnd below ends it
                        // early on a non-success result or an error, so the user can ask for a new
                        // code.
                        verifyButton.startCountDown()

                        // The same codeUsedType value 4 is sent here and in all four bind and
                        // change requests.
                        val request = IJHttp.get().sendCode(
                            Http.getJsonBody(
                                Json.to(
                                    Http.map(
                                        "codeUsedType:4",
                                        "mobile:${phoneEdit?.string() ?: ""}"
                                    )
                                )
                            )
                        )
                        addSubscription(request.compose(Http.transformerBean(HttpBase::class.java))
                            .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                override fun onEnd(base: HttpBase?, error: Throwable?) {
                                    super.onEnd(base, error)
                                    // A successful result leaves the countdown running to its end.
                                    if (base != null) {
                                        if (!base.isSuccess()) {
                                            verifyButton.endCountDown()
                                        }
                                    }
                                    if (error != null) {
                                        //错误了, 后续操作
                                        verifyButton.endCountDown()
                                    }
                                }
                            })
                        )
                    }
                })

                holder.click(R.id.finish_button, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The non-null assertions rely on onBindView having set both edits before
                        // the finish button can be clicked; nothing is sent unless checkEdit
                        // returns true.
                        if (checkEdit(phoneEdit!!, codeEdit!!)) {

                            // A missing user model or result counts as not WeChat, so those users
                            // go straight to the confirmed bind or change request.
                            if (isChangePhone) {
                                val userModel = LoginHelper.userModel
                                if (userModel?.result?.isWxUser() == true) {
                                    //微信用户先发不确认的请求
                                    changeBindPhoneWxFirst(phoneEdit!!.string())
                                } else {
                                    changeBindPhone(phoneEdit!!.string())
                                }
                            } else {
                                val userModel = LoginHelper.userModel
                                if (userModel?.result?.isWxUser() == true) {
                                    //微信用户先发不确认的请求
                                    bindPhoneWxFirst(phoneEdit!!.string())
                                } else {
                                    bindPhone(phoneEdit!!.string())
                                }
                            }
                        }
                    }
                })
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the keyboard that the phone and code edits may have opened once the view is torn
        // down.
        hideSoftInput()
    }

    /**
     * 微信用户先以 isConfirm:false 绑定, 返回 1010 时弹框确认后再确认绑定
     */
    fun bindPhoneWxFirst(phone: String) {
        // Sends userId, token and unionId from the cached user, each empty when missing, plus the
        // code typed at this moment and isConfirm false.
        val request = IJHttp.get().bindMobile(
            Http.getJsonBody(
                Json.to(
                    Http.map(
                        "userId:${LoginHelper.userModel?.result?.userId ?: ""}",
                        "token:${LoginHelper.userModel?.result?.token ?: ""}",
                        "unionId:${LoginHelper.userModel?.result?.unionId ?: ""}",
                        "verifyCode:${codeEdit?.string()}",
                        "codeUsedType:4",
                        "isConfirm:false",
                        "mobile:${phone}"
                    )
                )
            )
        )
        addSubscription(request.compose(Http.transformerBean(HttpBase::class.java))
            .subscribe(object : IJHttpSubscriber<HttpBase>() {

                override fun onStart() {
                    super.onStart()
                    // RDialog.flow is called on start; every branch of onEnd then calls
                    // RDialog.hide, either directly or through onSuccessResult.
                    RDialog.flow(mAttachContext)
                }

                override fun onEnd(base: HttpBase?, error: Throwable?) {
                    if (base != null) {
                        if (base.isSuccess()) {
                            //绑定手机
                            onSuccessResult(phone, base.resultMsg)
                        } else {
                            RDialog.hide()
                            // A null or non-numeric resultCode becomes 0, so only a code that
                            // parses to exactly 1010 opens the confirm dialog; any other failure
                            // passes resultMsg to T_.error.
                            if ((base.resultCode?.toIntOrNull() ?: 0) == 1010) {
                                RDialog.build(mAttachContext).setDialogMessage(base.resultMsg)
                                    .setPositiveButtonText("确定")
                                    .setNegativeButtonText("取消")
                                    .setPositiveButtonListener(object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // Confirming resends the same phone through bindPhone,
                                            // which reads the code field again. No listener is set
                                            // on the negative button, so cancelling sends nothing.
                                            bindPhone(phone)
                                        }
                                    }).showAlertDialog()
                            } else {
                                T_.error(base.resultMsg)
                            }
                        }
                    }
                    // On an error only RDialog.hide runs; nothing else is reported in this
                    // callback.
                    if (error != null) {
                        //错误了, 后续操作
                        RDialog.hide()
                    }
                }
            })
        )
    }


    /**
     * Bind request with isConfirm true. Non-WeChat users reach it directly, and WeChat users reach
     * it after confirming the 1010 dialog.
     */
    fun bindPhone(phone: String) {
        val request = IJHttp.get().bindMobile(
            Http.getJsonBody(
                Json.to(
                    Http.map(
                        "userId:${LoginHelper.userModel?.result?.userId ?: ""}",
                        "token:${LoginHelper.userModel?.result?.token ?: ""}",
                        "unionId:${LoginHelper.userModel?.result?.unionId ?: ""}",
                        "verifyCode:${codeEdit?.string()}",
                        "codeUsedType:4",
                        "isConfirm:true",
                        "mobile:${phone}"
                    )
                )
            )
        )
        addSubscription(request.compose(Http.transformerBean(HttpBase::class.java))
            .subscribe(object : IJHttpSubscriber<HttpBase>() {

                override fun onStart() {
                    super.onStart()
                    RDialog.flow(mAttachContext)
                }

                override fun onEnd(base: HttpBase?, error: Throwable?) {
                    super.onEnd(base, error)
                    // The dialog is hidden at every end, success or not; a failed result or error
                    // shows nothing further in this method.
                    RDialog.hide()
                    if (base != null) {
                        if (base.isSuccess()) {
                            //绑定手机
                            onSuccessResult(phone, base.resultMsg)
                        }
                    }
                }
            })
        )
    }

    /**
     * Shared success step for all four request methods: it hides the dialog, stores the number on
     * the cached user, passes resultMsg to T_.show and then leaves through the title back action.
     */
    fun onSuccessResult(phone: String, resultMsg: String) {
        RDialog.hide()
        // If userModel or its result is null, the safe call skips the assignment and the cached
        // user is left as it was.
        LoginHelper.userModel?.result?.mobile = phone
        T_.show(resultMsg)
        onTitleBackClick(null)
    }

    /**
     * 微信用户先以 isConfirm=false 改绑, 返回 1010 时弹框确认后再确认改绑
     */
    fun changeBindPhoneWxFirst(phone: String) {
        // Same fields and flow as bindPhoneWxFirst, but sent to changeMobile, and its 1010
        // confirmation leads to changeBindPhone.
        val request = IJHttp.get().changeMobile(
            Http.getJsonBody(
                Json.to(
                    Http.map(
                        "userId:${LoginHelper.userModel?.result?.userId ?: ""}",
                        "token:${LoginHelper.userModel?.result?.token ?: ""}",
                        "unionId:${LoginHelper.userModel?.result?.unionId ?: ""}",
                        "verifyCode:${codeEdit?.string()}",
                        "codeUsedType:4",
                        "mobile:${phone}"
                    ).apply {
                        // Unlike the bind requests, isConfirm is added by put on the map that
                        // Http.map returns, as a Boolean value rather than inside a "key:value"
                        // string.
                        put("isConfirm", false)
                    }
                )
            )
        )
        addSubscription(request.compose(Http.transformerBean(HttpBase::class.java))
            .subscribe(object : IJHttpSubscriber<HttpBase>() {

                override fun onStart() {
                    super.onStart()
                    RDialog.flow(mAttachContext)
                }

                override fun onEnd(base: HttpBase?, error: Throwable?) {
                    if (base != null) {
                        if (base.isSuccess()) {
                            //绑定手机
                            onSuccessResult(phone, base.resultMsg)
                        } else {
                            RDialog.hide()
                            if ((base.resultCode?.toIntOrNull() ?: 0) == 1010) {
                                RDialog.build(mAttachContext).setDialogMessage(base.resultMsg)
                                    .setPositiveButtonText("确定")
                                    .setNegativeButtonText("取消")
                                    .setPositiveButtonListener(object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // Confirming resends the same number through
                                            // changeBindPhone with isConfirm true.
                                            changeBindPhone(phone)
                                        }
                                    }).showAlertDialog()
                            } else {
                                T_.error(base.resultMsg)
                            }
                        }
                    }
                    if (error != null) {
                        //错误了, 后续操作
                        RDialog.hide()
                    }
                }
            })
        )
    }


    fun changeBindPhone(phone: String) {
        // Change request with isConfirm true. Non-WeChat users reach it directly, and WeChat users
        // reach it after confirming the 1010 dialog.
        val request = IJHttp.get().changeMobile(
            Http.getJsonBody(
                Json.to(
                    Http.map(
                        "userId:${LoginHelper.userModel?.result?.userId ?: ""}",
                        "token:${LoginHelper.userModel?.result?.token ?: ""}",
                        "unionId:${LoginHelper.userModel?.result?.unionId ?: ""}",
                        "verifyCode:${codeEdit?.string()}",
                        "codeUsedType:4",
                        "mobile:${phone}"
                    ).apply {
                        // The true value here is the only difference from the first-step change
                        // body.
                        put("isConfirm", true)
                    }
                )
            )
        )
        addSubscription(request.compose(Http.transformerBean(HttpBase::class.java))
            .subscribe(object : IJHttpSubscriber<HttpBase>() {

                override fun onStart() {
                    super.onStart()
                    RDialog.flow(mAttachContext)
                }

                override fun onEnd(base: HttpBase?, error: Throwable?) {
                    super.onEnd(base, error)
                    // As in bindPhone, super.onEnd runs first, and neither errors nor 1010 codes
                    // get separate handling here.
                    RDialog.hide()
                    if (base != null) {
                        if (base.isSuccess()) {
                            //绑定手机
                            onSuccessResult(phone, base.resultMsg)
                        }
                    }
                }
            })
        )
    }
}
