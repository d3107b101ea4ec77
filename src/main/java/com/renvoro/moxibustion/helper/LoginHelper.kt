/*
 * Keeps the current user in memory and mirrors it into Hawk storage along with the time it was
 * saved. Each assignment notifies every registered LoginCallback. On first use, the init block
 * restores a stored user that was saved under 172800000 ms (48 hours) ago. WeChat sign-in runs
 * weixinRegister, then registerByWX, and a successful server reply from registerByWX becomes
 * userModel. checkLogin gates an action on isLogin, which also requires the stored loginTime to
 * match today's date.
 */
package com.renvoro.moxibustion.helper

import android.app.Activity
import android.app.Dialog
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.RApplication
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.umeng.UM
import com.angcyo.umeng.UMInfoBean
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.fragment.LoginFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.UserModel
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.umeng.socialize.bean.SHARE_MEDIA
import java.text.SimpleDateFormat
import java.util.Date

object LoginHelper {

    /**
     * Every assignment, including the one in init, stores the value (an empty JSON string and time
     * 0 for null) and then notifies the listeners. The = null initializer bypasses this setter.
     */
    var userModel: UserModel? = null
        set(value) {
            field = value
            if (value == null) {
                Hawk.put("user_model_json", "")
                Hawk.put("last_login_time", 0L)
            } else {
                Hawk.put("user_model_json", Json.to(value))
                Hawk.put("last_login_time", System.currentTimeMillis())
            }

            listener.forEach {
                it.onLoginChanged(value)
            }
        }

    /**
     * Calls onLogined at once when isLogin holds. Otherwise it only shows a dialog, and none of
     * that dialog's buttons call onLogined.
     */
    fun checkLogin(
        context: Activity,
        fragmentManager: FragmentManager,
        onLogined: (user: UserModel) -> Unit
    ) {
        if (isLogin()) {
            onLogined(userModel!!)
        } else {
            RDialog.build(context)
                .setContentLayoutId(R.layout.dialog_goto_login)
                .setInitListener(object : RDialog.OnInitListener() {
                    override fun onInitDialog(
                        dialog: Dialog,
                        dialogViewHolder: RBaseViewHolder
                    ) {
                        dialogViewHolder.click(R.id.image_close_view) {
                            dialog.cancel()
                        }
                        dialogViewHolder.click(R.id.login_button_layout) {
                            dialog.cancel()
                            weixinRegister(context)
                        }
                        dialogViewHolder.click(R.id.phone_login_button) {
                            dialog.cancel()
                            // The boolean picks the LoginFragment mode: true for the phone login
                            // button, false for register.
                            LoginFragment.start(fragmentManager, true)
                        }
                        dialogViewHolder.click(R.id.register_button) {
                            dialog.cancel()
                            LoginFragment.start(fragmentManager, false)
                        }
                    }
                })
                .setDialogBgResource(R.drawable.base_white_round_bg_10)
                .showAlertDialog()
        }
    }

    /**
     * isLogin compares this formatter's output for the current time with the stored loginTime
     * string, so a login counts only on the day that string names.
     */
    val df by lazy { SimpleDateFormat("yyyy-MM-dd") }

    fun isLogin(): Boolean {
        if (userModel == null) {
            return false
        }
        return userModel!!.result?.loginTime == df.format(Date(System.currentTimeMillis()))
    }

    /**
     * 获取当前的用户信息
     */
    fun getUserInfo(): UserModel.ResultBean {
        // Reads the persisted JSON from Hawk rather than the in-memory userModel, so it reflects
        // whatever the setter last stored.
        val userJsonStr = Hawk.get("user_model_json", "")
        val gson = Gson()
        val user = gson.fromJson(userJsonStr, UserModel::class.java)
        return user.result
    }

    /**
     * 微信登录
     */
    fun weixinRegister(context: Activity, onSucceed: (() -> Unit)? = null) {
        // RDialog.flow is shown when authorization starts. onResult closes it on both paths: after
        // the server call when map arrived, or at once when map is null.
        UM.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, object : UM.AuthListener() {
            override fun onStart(share_media: SHARE_MEDIA?) {
                super.onStart(share_media)
                RDialog.flow(context)
            }

            override fun onResult(
                map: MutableMap<String, String>?,
                umInfoBean: UMInfoBean?,
                throwable: Throwable?,
                cancel: Boolean
            ) {
                super.onResult(map, umInfoBean, throwable, cancel)
                map?.let { userInfo ->
                    registerByWX(userInfo, {
                        //关闭Flow
                        RDialog.hide(context)
                    }, {
                        //登录成功回调
                        onSucceed?.invoke()
                    })
                }
                if (map == null) {
                    //关闭Flow
                    RDialog.hide(context)
                }
            }
        })
    }

    /**
     * 微信授权登录
     */
    fun registerByWX(map: Map<String, String>, onEnd: () -> Unit, onSucceed: (() -> Unit)? = null) {
        // Falls back to a default avatar address when WeChat sends no iconurl or an empty one.
        val iconStr: String = if (map["iconurl"].isNullOrEmpty()) {
            "http://avatar-bucket.example/user/default_head.png"
        } else {
            map["iconurl"]?: ""
        }
        // The other values are concatenated as they are, so a key missing from map is sent as the
        // text "null".
        IJHttp.get().register(
            Http.getJsonBody(
                Json.to(
                    Http.map(
                        "userType:1",
                        "registerType:2",
                        "registrationId:" + IJHttp.getRegistrationID(RApplication.getApp()),
                        "unionId:" + map["unionid"],
                        "nickName:" + map["name"],
                        "openId:" + map["openid"],
                        "country:" + map["country"],
                        "province:" + map["province"],
                        "city:" + map["city"],
                        "wxHeadUrl:" + iconStr,
                        "language:" + map["language"]
                    )
                )
            )
        ).compose(Http.transformerBean(UserModel::class.java))
            .subscribe(object : IJHttpSubscriber<UserModel>() {
                override fun onEnd(data: UserModel?, error: Throwable?) {
                    super.onEnd(data, error)
                    // Only a non-null, successful reply replaces userModel, and that assignment
                    // persists the reply and notifies listeners before onSucceed runs.
                    if (data != null) {
                        if (data.isSuccess) {
                            userModel = data
                            onSucceed?.invoke()
                        }
                    }
                    // onEnd runs for every outcome, error included, so callers can rely on it for
                    // cleanup.
                    onEnd()
                }
            })
    }

    /**
     * 重新获取用户信息, 保留原有token
     */
    fun relogin() {
        // Does nothing when no user with a result is held; the request itself is built from
        // IJHttp.user(), not from this user.
        userModel?.result?.let {
            IJHttp.get().getUserInfo(IJHttp.user()).compose(Http.transformerBean(UserModel::class.java)).subscribe(object: IJHttpSubscriber<UserModel>() {
                override fun onEnd(data: UserModel?, error: Throwable?) {
                    if (data != null && data.isSuccess) {
                        // The old token is copied into the reply first, so the setter stores and
                        // broadcasts the refreshed data with that token.
                        data.result.token = userModel?.result?.token
                        userModel = data
                    }

                }
            })
        }
    }

    /**
     * The setter iterates this list, so it must be declared above init, whose assignment runs the
     * setter.
     */
    val listener = arrayListOf<LoginCallback>()

    init {
        val userJson: String = Hawk.get("user_model_json", "")
        val lastLoginTime: Long = Hawk.get("last_login_time", 0L)
        val currentTimeMillis = System.currentTimeMillis()
        // No saved JSON, or a save 48 hours old or more, gives null, which clears storage. A
        // restored user is written back through the setter with last_login_time reset to now.
        userModel = if (!TextUtils.isEmpty(userJson)) {
            //本地缓存的用户信息两天内有效
            if (currentTimeMillis - lastLoginTime < 172800000L) {
                Json.from(userJson, UserModel::class.java)
            } else {
                null
            }
        } else {
            null
        }
    }

}
