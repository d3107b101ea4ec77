/*
 * Shows a two-tab screen for creating an account and signing in by phone and password, inside the
 * single list item of its base fragment. Binding that item builds a pager whose first page is
 * registration and second is login. It stores each page's text fields in nullable properties and
 * wires one finish button that acts on whichever tab is current. Registration posts the form, then
 * calls login with the same phone and password and, on success, swaps this fragment for a guided
 * step screen. Login stores the user model in LoginHelper, and the companion remembers the last
 * phone used and opens the fragment with an optional flag to start on the login tab.
 */
package com.renvoro.moxibustion.fragment

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.CheckBox
import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.utils.Tip
import com.angcyo.uiview.less.widget.ExEditText
import com.angcyo.uiview.less.widget.VerifyButton
import com.angcyo.uiview.less.widget.group.RTabLayout
import com.angcyo.uiview.less.widget.pager.RPagerAdapter
import com.angcyo.uiview.less.widget.pager.RViewPager
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HttpBase
import com.renvoro.moxibustion.http.bean.UserModel
import com.orhanobut.hawk.Hawk
import java.util.ArrayList

class LoginFragment : BaseIJItemFragment() {

    /**
     * Set in onBindView and null until the item is bound, which the finish handler checks before
     * reading the current tab.
     */
    var tabLayout: RTabLayout? = null

    /**
     * Filled when the pager initialises page 0; the finish handler and register use !! on these,
     * so they assume that page has been created.
     */
    var registerPhoneEdit: ExEditText? = null
    var registerPwEdit: ExEditText? = null
    var registerCodeEdit: ExEditText? = null

    /**
     * Filled when page 1 is initialised; the phone field is pre-filled from lastLoginUser.
     */
    var loginPwEdit: ExEditText? = null
    var loginPhoneEdit: ExEditText? = null

    var serviceAgreementBox: CheckBox? = null
    /**
     * Read from the arguments in onCreate; when true, the bound item switches to the login tab
     * after binding.
     */
    var toLogin: Boolean = false

    /**
     * Adds exactly one item, so the whole screen is one layout and all wiring happens in its
     * onBindView.
     */
    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun getItemLayoutId(): Int {
                return R.layout.item_login_fragment
            }

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                tabLayout = holder.v(R.id.tab_layout)
                val pager = holder.v<RViewPager>(R.id.view_pager)
                pager.setAdapter(object : RPagerAdapter() {
                    override fun getCount(): Int {
                        return 2
                    }

                    // Page 0 is registration and page 1 is login; initItemView and the finish
                    // button both rely on this order.
                    override fun getLayoutId(position: Int, viewType: Int): Int {
                        return if (position == 0) {
                            R.layout.pager_register_layout
                        } else {
                            R.layout.pager_login_layout
                        }
                    }

                    override fun initItemView(rootView: View, position: Int, viewType: Int) {
                        super.initItemView(rootView, position, viewType)
                        // Views are looked up through the item's holder, and each field is
                        // assigned when its page is initialised, not at bind time.
                        if (position == 0) {
                            registerPhoneEdit = holder.v(R.id.register_phone_edit)
                            registerPwEdit = holder.v(R.id.register_pw_edit)
                            registerCodeEdit = holder.v(R.id.code_edit)
                            serviceAgreementBox = holder.v(R.id.service_agreement_box)

                            holder.click(R.id.service_agreement, View.OnClickListener {
                                hideSoftInput()
                                IJWebFragment.start(parentFragmentManager(), IJHttp.serviceAgreement())
                            })

                            val verifyBtn = holder.v<VerifyButton>(R.id.verify_button)
                            holder.click(R.id.verify_button, View.OnClickListener {
                                // checkEdit returning true means the phone field is empty, so no
                                // countdown starts and no code is requested.
                                if (registerPhoneEdit!!.checkEmpty(true)) {
                                    return@OnClickListener
                                }
                                // The countdown starts before the request is sent, so the button
                                // is blocked at once; onEnd stops it when the reply is a failure
                                // or the call throws, while a successful reply lets it run out.
                                verifyBtn.startCountDown()

                                //获取验证码
                                addSubscription(IJHttp.get().sendCode(
                                    Http.getJsonBody(
                                        Json.to(
                                            Http.map(
                                                "codeUsedType:1",
                                                "mobile:${registerPhoneEdit?.string()}"
                                            )
                                        )
                                    )
                                )
                                    .compose(Http.transformerBean(HttpBase::class.java))
                                    .subscribe(object : IJHttpSubscriber<HttpBase>() {
                                        override fun onEnd(data: HttpBase?, error: Throwable?) {
                                            super.onEnd(data, error)
                                            if (data != null && !data.isSuccess()) {
                                                //失败, 停止计时
                                                verifyBtn.endCountDown()
                                            }
                                            if (error != null) {
                                                //出现异常, 停止计时
                                                verifyBtn.endCountDown()
                                            }
                                        }
                                    })
                                )
                            })

                        } else if (position == 1) {
                            loginPhoneEdit = holder.v(R.id.login_phone_edit)
                            loginPwEdit = holder.v(R.id.login_pw_edit)
                            // Pre-fills the number saved by login, which is the last number tried,
                            // even if that attempt failed.
                            loginPhoneEdit?.setInputText(lastLoginUser)

                            holder.click(R.id.forget_view, View.OnClickListener {
                                FHelper.build(parentFragmentManager())
                                    .showFragment(ForgetPWFragment::class.java)
                                    .doIt()
                            })

                            // Unlike the forgot-password link, this also removes the current
                            // fragment, so going back does not return here.
                            holder.click(R.id.code_login_view, View.OnClickListener {
                                FHelper.build(parentFragmentManager())
                                    .showFragment(CodeLoginFragment::class.java)
                                    .remove(this@LoginFragment)
                                    .doIt()
                            })
                        }
                    }
                })
                tabLayout?.setupViewPager(pager)
                tabLayout?.setOnTabLayoutListener(object : RTabLayout.OnTabLayoutListener() {
                    override fun onTabSelector(
                        tabLayout: RTabLayout,
                        fromIndex: Int,
                        toIndex: Int
                    ) {
                        super.onTabSelector(tabLayout, fromIndex, toIndex)
                        // Selecting a tab moves the pager to the same index, with animation.
                        pager.setCurrentItem(toIndex, true)
                    }
                })

                if (toLogin) {
                    // Posted rather than run directly, so the tab switch happens after the current
                    // binding has finished.
                    holder.post(Runnable {
                        tabLayout?.setCurrentItem(1, true)
                    })
                }

                holder.click(R.id.finish_button, View.OnClickListener {
                    if (tabLayout == null) {
                        return@OnClickListener
                    }

                    // Index 0 is the registration page; any other index is treated as login.
                    if (tabLayout!!.currentItem == 0) {
                        //注册
                        if (checkEdit(
                                registerPhoneEdit!!,
                                registerCodeEdit!!,
                                registerPwEdit!!
                            )
                        ) {
                            // The fields must pass checkEdit first; only then is the agreement box
                            // read, and an unchecked box shows a tip instead of registering.
                            if (serviceAgreementBox!!.isChecked) {
                                register()
                            } else {
                                Tip.tip("\u8bf7\u52fe\u9009\u670d\u52a1\u534f\u8bae")
                            }
                        }
                    } else {
                        //登录
                        if (checkEdit(
                                loginPhoneEdit!!,
                                loginPwEdit!!
                            )
                        ) {
                            // On success the screen is closed through the title back action.
                            login(loginPhoneEdit!!.string(), loginPwEdit!!.string()) {
                                onTitleBackClick(null)
                            }
                        }
                    }
                })

                holder.click(R.id.weixin_button, View.OnClickListener {
                    // The callback closes this screen and hides the progress dialog.
                    LoginHelper.weixinRegister(requireActivity()) {
                        onTitleBackClick(null)
                        RDialog.hide()
                    }
                })
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Keeps the current default, false, when the key is absent.
            toLogin = bundle.getBoolean(KEY_TO_LOGIN, toLogin)
        }
    }

    override fun onInitBaseView(
        viewHolder: RBaseViewHolder,
        arguments: Bundle?,
        savedInstanceState: Bundle?
    ) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        // The title bar floats and its title view is hidden, leaving the back icon, which is
        // swapped for a black one.
        floatTitleBar()

        hideTitleView()
        titleControl().selector(R.id.base_title_back_view)
            .setImageResource(R.drawable.icon_black_back)

        smartRefreshLayout?.setBackgroundColor(ResUtil.getColor(R.color.login_bg_color))
    }

    /**
     * Sends the registration form with the password hashed by RUtils.md5; a phone typed as
     * 13800000000 becomes the entry mobile:13800000000.
     */
    fun register() {
        addSubscription(IJHttp.get().register(
            Http.getJsonBody(
                Json.to(
                    Http.map(
                        "userType:1",
                        "registerType:1",
                        "registrationId:${IJHttp.getRegistrationID(mAttachContext)}",
                        "mobile:${registerPhoneEdit?.string()}",
                        "password:${RUtils.md5(registerPwEdit?.string())}",
                        "verifyCode:${registerCodeEdit?.string()}"
                    )
                )
            )
        )
            .compose(Http.transformerBean(UserModel::class.java))
            .subscribe(object : IJHttpSubscriber<UserModel>() {
                override fun onStart() {
                    super.onStart()
                    // Shows a progress dialog for the request; it is hidden on a failed or null
                    // reply, but on success it stays up while the follow-up login runs, and that
                    // login's onEnd hides it.
                    RDialog.flow(mAttachContext)
                }

                override fun onEnd(data: UserModel?, error: Throwable?) {
                    super.onEnd(data, error)
                    if (data != null) {
                        if (data.isSuccess()) {
                            LoginHelper.userModel = data
                            // Passes the raw typed password because login hashes it itself;
                            // passing the hashed value would hash it twice and send a different
                            // password.
                            onRegisterEnd(registerPhoneEdit!!.string(), registerPwEdit!!.string())
                        } else {
                            //注册失败
                            RDialog.hide()
                        }
                    }
                    // A null reply gets the same handling as a failed one.
                    if (data == null) {
                        RDialog.hide()
                    }
                }
            }))
    }

    /**
     * Runs after a successful registration: signs in with the same credentials and, only if that
     * login succeeds, replaces this fragment with RegStep1Fragment in guide mode.
     */
    fun onRegisterEnd(mobile: String, pw: String) {
        login(mobile, pw) {
            FHelper.build(parentFragmentManager())
                .remove(this)
                .showFragment(RegStep1Fragment().apply { isGuide = true })
                .doIt()
        }
    }

    fun login(mobile: String, pw: String, onSucceedEnd: () -> Unit) {
        // Saved before the request, so the stored number changes even when the login then fails.
        lastLoginUser = mobile
        addSubscription(
            IJHttp.get().login(
                Http.getJsonBody(
                    Json.to(
                        Http.map(
                            "userType:1",
                            "loginType:1",
                            "registrationId:${IJHttp.getRegistrationID(mAttachContext)}",
                            "mobile:$mobile",
                            "password:${RUtils.md5(pw)}"
                        )
                    )
                )
            )
                .compose(Http.transformerBean(UserModel::class.java))
                .subscribe(object : IJHttpSubscriber<UserModel>() {
                    override fun onStart() {
                        super.onStart()
                        RDialog.flow(mAttachContext)
                    }

                    override fun onEnd(data: UserModel?, error: Throwable?) {
                        super.onEnd(data, error)
                        // The dialog is hidden on every outcome, but onSucceedEnd runs only for a
                        // successful reply.
                        RDialog.hide()
                        if (data != null && data.isSuccess()) {
                            LoginHelper.userModel = data
                            onSucceedEnd()
                        }
                    }
                })
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the keyboard so it does not stay open after the view is gone.
        hideSoftInput()
    }

    companion object {
        const val KEY_TO_LOGIN = "key_to_login"

        /**
         * Stored in Hawk under the key lastLoginUser; the getter returns an empty string when
         * nothing has been stored yet.
         */
        var lastLoginUser: String
            get() {
                return Hawk.get("lastLoginUser", "")
            }
            set(value) {
                Hawk.put("lastLoginUser", value)
            }

        /**
         * Opens the screen; toLogin = true makes it start on the login tab through the
         * KEY_TO_LOGIN argument read in onCreate.
         */
        fun start(fragmentManager: FragmentManager, toLogin: Boolean = false) {
            FHelper.build(fragmentManager)
                .showFragment(LoginFragment::class.java)
                .setArgs(KEY_TO_LOGIN, toLogin)
                .doIt()
        }
    }
}
