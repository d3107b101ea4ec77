/*
 * Builds the personal-center tab as a list of items: a header bound from the current login state
 * and a set of text rows. Each row logs a user-behavior event before it acts. Rows that need a
 * user hand their action to LoginHelper.checkLogin, while help, the usage guide and settings open
 * directly. The fragment registers as a login listener once its activity is created and
 * unregisters on destroy. On each login change it rebinds the header and fetches or clears the
 * unread-message count, which is also refreshed whenever the tab becomes visible.
 */
package com.renvoro.moxibustion.main.me

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.angcyo.http.Http
import com.angcyo.http.HttpSubscriber
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.fragment.UserInfoFragment
import com.renvoro.moxibustion.fragment.setting.SettingFragment
import com.renvoro.moxibustion.helper.IJItemHelper
import com.renvoro.moxibustion.helper.LoginCallback
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.bean.HttpBase
import com.renvoro.moxibustion.http.bean.UserModel
import java.util.ArrayList

/**
 * 我的 (个人中心): the fourth tab. The header follows the login state; every row that needs a user
 * goes through the login gate first.
 */
class MeFragment : BaseIJItemFragment(), LoginCallback {

    /**未读消息数*/
    var unreadMsgCount = 0

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        //一级页面, 没有返回
        titleControl().selector(R.id.base_title_back_view).setVisibility(View.GONE)
    }

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        //用户信息
        singleItems.add(object : SingleItem(SingleItem.Type.LINE, "tag_user_top") {
            override fun getItemLayoutId(): Int = R.layout.item_me_top_layout

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                // Reads the user only while logged in, so a userModel left behind after logout is
                // never shown. A missing model or result falls back to the login prompt as well.
                val result = if (LoginHelper.isLogin()) LoginHelper.userModel?.result else null
                // reset runs before every setUrl, so each bind starts the avatar view from the
                // same state, including when headUrl is null.
                holder.giv(R.id.me_head_view).apply {
                    reset()
                    setUrl(result?.headUrl)
                }
                if (result == null) {
                    holder.tv(R.id.me_name_view).text = "登录/注册"
                    holder.tv(R.id.me_tip_view).text = "登录后可查看收藏、浏览记录和福利"
                } else {
                    // A missing or empty nickname shows the default 灸友, and a missing or empty
                    // mobile shows the edit prompt instead of a number.
                    holder.tv(R.id.me_name_view).text = if (result.nickName.isNullOrEmpty()) "灸友" else result.nickName
                    holder.tv(R.id.me_tip_view).text = if (result.mobile.isNullOrEmpty()) "点击编辑灸友档案" else result.mobile
                }
                // The header click goes through showUserFragment, so a logged-out tap reaches the
                // login gate before the profile screen.
                holder.clickItem {
                    IJHttp.userBehavior("个人中心", "点击头像")
                    showUserFragment(UserInfoFragment::class.java)
                }
            }
        })

        // Type.TOP starts each visual group here (archive, message center, settings), and
        // Type.LINE continues one.
        addRow(singleItems, SingleItem.Type.TOP, "灸友档案") {
            IJHttp.userBehavior("个人中心", "点击灸友档案")
            showUserFragment(UserInfoFragment::class.java)
        }
        addRow(singleItems, SingleItem.Type.LINE, "我的收藏") {
            IJHttp.userBehavior("个人中心", "点击我的收藏")
            showUserFragment(CollectFragment::class.java)
        }
        addRow(singleItems, SingleItem.Type.LINE, "最近浏览") {
            IJHttp.userBehavior("个人中心", "点击最近浏览")
            showUserFragment(FootprintFragment::class.java)
        }
        addRow(singleItems, SingleItem.Type.LINE, "福利中心") {
            IJHttp.userBehavior("个人中心", "点击福利中心")
            showUserFragment(FuliFragment::class.java)
        }
        // The only row with a tag and dark text. The tag lets notifyItemChangedByTag rebind just
        // this row. The lambda runs on every bind, so the text follows unreadMsgCount: a count of
        // 3 while logged in shows 3条未读, and logging out shows an empty string.
        addRow(singleItems, SingleItem.Type.TOP, "消息中心", "tag_message", {
            if (LoginHelper.isLogin() && unreadMsgCount > 0) "${unreadMsgCount}条未读" else ""
        }) {
            IJHttp.userBehavior("个人中心", "点击消息中心")
            // Calls checkLogin directly rather than showUserFragment, because the target is a web
            // page and not a Fragment class.
            LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                IJWebFragment.start(parentFragmentManager(), IJHttp.message())
            }
        }
        // Help and the usage guide open without a login check.
        addRow(singleItems, SingleItem.Type.LINE, "帮助与反馈") {
            IJHttp.userBehavior("个人中心", "点击帮助与反馈")
            IJWebFragment.start(parentFragmentManager(), IJHttp.feedback())
        }
        addRow(singleItems, SingleItem.Type.LINE, "使用帮助") {
            IJHttp.userBehavior("个人中心", "点击使用帮助")
            IJWebFragment.start(parentFragmentManager(), IJHttp.helper())
        }
        addRow(singleItems, SingleItem.Type.TOP, "设置") {
            IJHttp.userBehavior("个人中心", "点击设置")
            FHelper.build(parentFragmentManager()).showFragment(SettingFragment::class.java).doIt()
        }
    }

    /**
     * Adds one info row whose values are read at bind time. darkText is invoked on every bind, so
     * it sees the current state. The click listener passed on is never null, so every row built
     * here stays clickable.
     */
    private fun addRow(singleItems: ArrayList<SingleItem>, type: SingleItem.Type, text: String, tag: String? = null,
                       darkText: (() -> String)? = null, onClick: () -> Unit) {
        singleItems.add(object : SingleItem(type, tag) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText(text)
                    .setItemDarkText(darkText?.invoke())
                    .setClickListener { onClick() }
                    .doIt()
            }
        })
    }

    /**需要登录的界面, 未登录时弹出登录框*/
    private fun showUserFragment(cls: Class<out Fragment>) {
        // The fragment is shown only inside the checkLogin callback, so nothing opens when that
        // callback does not run.
        LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
            FHelper.build(parentFragmentManager()).showFragment(cls).doIt()
        }
    }

    /**获取未读消息数*/
    private fun loadUnreadMsgCount() {
        // When logged out, the count is cleared without a request and the message row is rebound,
        // so it shows nothing.
        if (!LoginHelper.isLogin()) {
            unreadMsgCount = 0
            notifyItemChangedByTag("tag_message")
            return
        }
        // A failed or unsuccessful reply leaves the previous count and the row untouched. A
        // successful reply without result sets the count to 0.
        addSubscription(IJHttp.get().getUnreadMsgCount(IJHttp.user())
            .compose(Http.transformerBean(UnreadMsgModel::class.java))
            .subscribe(object : HttpSubscriber<UnreadMsgModel>() {
                override fun onEnd(data: UnreadMsgModel?, error: Throwable?) {
                    super.onEnd(data, error)
                    if (data != null && data.isSuccess) {
                        unreadMsgCount = data.result?.count ?: 0
                        notifyItemChangedByTag("tag_message")
                    }
                }
            }))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering here pairs with the removal in onDestroy; the first load follows at once so
        // the message row is filled on first show.
        LoginHelper.listener.add(this)
        loadUnreadMsgCount()
    }

    override fun switchVisible(oldHidden: Boolean, oldUserVisibleHint: Boolean, visible: Boolean) {
        super.switchVisible(oldHidden, oldUserVisibleHint, visible)
        // Only becoming visible triggers a reload, so changes made while the tab was hidden are
        // picked up when it returns.
        if (visible) {
            loadUnreadMsgCount()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginHelper.listener.remove(this)
    }

    /**
     * The passed model is not used: the header re-reads LoginHelper when rebound, and the count is
     * fetched again or cleared.
     */
    override fun onLoginChanged(userModel: UserModel?) {
        notifyItemChangedByTag("tag_user_top")
        loadUnreadMsgCount()
    }

    override fun getFragmentTitle(): String = "我的"

    /**未读消息数的返回: {"result":{"count":1}}*/
    class UnreadMsgModel : HttpBase() {
        /**
         * Nullable so a reply without result still fits the type; loadUnreadMsgCount treats that
         * case as 0.
         */
        var result: ResultBean? = null

        class ResultBean {
            var count: Int = 0
        }
    }
}
