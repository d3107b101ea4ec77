/*
 * Builds the settings screen as an ordered list of SingleItem rows, most of which bind the shared
 * base_item_info_layout through IJItemHelper with a label, optional right-hand text and a click
 * action. Which rows exist is decided once per onCreateItems call from login state, the stored
 * user model, pending device updates and whether an OTA file is present. Clicks log a behavior
 * event through IJHttp.userBehavior, then open another fragment via FHelper on
 * parentFragmentManager or show an RDialog confirmation. The fragment registers as a LoginCallback
 * in onActivityCreated and unregisters in onDestroy, and it rebinds tagged rows to refresh their
 * text.
 */
package com.renvoro.moxibustion.fragment.setting

import android.os.Bundle
import android.view.View

import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RCacheManager
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.utils.Tip
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.fragment.ModifyPWFragment
import com.renvoro.moxibustion.helper.CheckDeviceUtil
import com.renvoro.moxibustion.helper.IJBle
import com.renvoro.moxibustion.helper.IJItemHelper
import com.renvoro.moxibustion.helper.LoginCallback
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.helper.VersionHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.bean.UserModel
import com.renvoro.moxibustion.main.ble.BleUpdateFragment

import java.util.ArrayList

/**
 * 设置界面
 */
class SettingFragment : BaseIJItemFragment(), LoginCallback {

    /**
     * Calls super first so the base back handling still runs, then records the event; the logout
     * confirmation also reaches this method with a null view.
     */
    override fun onTitleBackClick(v: View?) {
        super.onTitleBackClick(v)
        IJHttp.userBehavior("个人中心-设置", "点击返回")
    }


    /**
     * Rows show in the order they are added, and each condition is read once per build, so a later
     * state change does not add or drop rows by itself.
     */
    override fun onCreateItems(items: ArrayList<SingleItem>) {
        //绑定手机
        if (LoginHelper.isLogin() && LoginHelper.userModel?.result?.isWxUser == true) {
            // Only logged-in users whose result has isWxUser set get this row; its tag lets
            // onLoginChanged rebind it after the user model changes.
            items.add(object : SingleItem(SingleItem.Type.TOP, "tag_user_top") {
                override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                    // The mobile field is read at bind time for the label and again at click time
                    // for the target, so both follow the latest LoginHelper.userModel.
                    IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                        .setItemText(if (LoginHelper.userModel?.result?.mobile.isNullOrEmpty()) "绑定手机" else "修改绑定手机")
                        .setClickListener {
                            IJHttp.userBehavior("个人中心-设置", "点击修改绑定手机")
                            if (LoginHelper.userModel?.result?.mobile.isNullOrEmpty()) {
                               FHelper.build(parentFragmentManager).showFragment(BindPhoneFragment::class.java).doIt()
                            }else{
                                FHelper.build(parentFragmentManager).showFragment(ModifyPhoneFragment::class.java).doIt()
                            }
                        }
                        .doIt()
                }
            })
        }

        //修改密码
        if (LoginHelper.isLogin() && !LoginHelper.userModel?.result?.mobile.isNullOrEmpty()) {
            // Requires a non-empty mobile, so a WeChat user who has not bound a phone sees the
            // bind row above but not this one.
            items.add(object : SingleItem(SingleItem.Type.TOP_LINE) {
                override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                    IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                        .setItemText("修改登录密码")
                        .setClickListener {
                            IJHttp.userBehavior("个人中心-设置","点击修改登录密码")
                            FHelper.build(parentFragmentManager).showFragment(ModifyPWFragment::class.java).doIt()
                        }
                        .doIt()
                }
            })
        }
        //软件版本
        items.add(object : SingleItem(SingleItem.Type.TOP) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {

                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText("版本更新")
                    .setItemDarkText(RUtils.getAppVersionName())
                    .setClickListener {
                        // A null info in the callback shows the up-to-date tip; a non-null one
                        // opens the update dialog through VersionHelper.showDialog.
                        VersionHelper.check(requireActivity(), null) { info ->
                            if (info != null) {
                                VersionHelper.showDialog(mAttachContext, info, true)
                            }else{
                               Tip.tip("已是最新版")
                            }
                        }

                    }
                    .doIt()
            }
        })
        //软件缓存
        items.add(object : SingleItem(SingleItem.Type.TOP_LINE, "cache_size") {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                // The size is computed when the row binds, and the click lambda below captures it.
                // For example, if the bind saw 0 bytes, a click shows the no-cache tip even if
                // files were written since then.
                val manager = RCacheManager.instance()
                val size = manager.allCacheFolderSize
                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText("清除缓存")
                    .setItemDarkText(RUtils.formatFileSize(size))
                    .setClickListener {

                        IJHttp.userBehavior("个人中心-设置", "点击清楚缓存")
                        // Only a positive size leads to the confirmation dialog; otherwise no
                        // dialog is built.
                        if (size > 0){
                            RDialog.build(mAttachContext)
                                .setDialogMessage("确定清理缓存?")
                                .setPositiveButtonText("清理")
                                .setPositiveButtonListener { dialog, which ->
                                    RCacheManager.instance().clearCacheFolder()
                                        .subscribe {
                                            // Runs after the clear completes and rebinds this
                                            // tagged row, so onBindView reads the folder size
                                            // again and the click lambda captures the new value.
                                            notifyItemChangedByTag("cache_size")
                                            Tip.tip("缓存清理成功")
                                        }
                                }
                                .showAlertDialog()
                        }else{
                            Tip.tip("暂无缓存")
                        }
                    }
                    .doIt()
            }
        })
        //客服电话
        items.add(object : SingleItem(SingleItem.Type.TOP_LINE) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText("客服电话")
                    .setItemDarkText("400-000-0000")
                    .setClickListener {
                        IJHttp.userBehavior("个人中心-设置", "点击客服电话")
                        // The positive button passes the number to RUtils.callTo; the negative
                        // button sets only a label and no listener.
                        RDialog.build(mAttachContext)
                            .setDialogMessage("400-000-0000")
                            .setPositiveButtonText("呼叫")
                            .setPositiveButtonListener { dialog, which ->
                                RUtils.callTo(mAttachContext, "400-000-0000")
                            }.setNegativeButtonText("取消")
                            .showAlertDialog()
                    }
                    .doIt()
            }
        })
        //关于我们
        items.add(object : SingleItem(SingleItem.Type.TOP_LINE) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {

                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText("关于我们")
                    .setClickListener {
                        IJHttp.userBehavior("个人中心-设置", "点击关于我们")
                        FHelper.build(parentFragmentManager).showFragment(AboutMeFragment::class.java).doIt()
                    }
                    .doIt()
            }
        })
        //设备升级
        if (IJBle.instance().needUpdateDevice.size > 0 && CheckDeviceUtil.isExistOtaFile()){
            items.add(object : SingleItem(SingleItem.Type.TOP) {
                override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                    IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                        .setItemText("设备升级")
                        .setClickListener {
                            FHelper.build(parentFragmentManager).showFragment(BleUpdateFragment::class.java).doIt()
                        }
                        .doIt()
                }
            })
        }

        //退出登录
        if (LoginHelper.isLogin()) {
            // Overrides getItemLayoutId with item_sign_out_layout, so this row binds finish_button
            // directly instead of going through IJItemHelper.
            items.add(object : SingleItem() {
                override fun getItemLayoutId(): Int = R.layout.item_sign_out_layout

                override fun onBindView(holder: RBaseViewHolder, posInData: Int, dataBean: Item?) {
                    holder.click(R.id.finish_button) {
                        RDialog.build(mAttachContext)
                            .setDialogMessage("确定退出登录?")
                            .setPositiveButtonText("退出")
                            .setPositiveButtonListener { dialog, which ->
                                LoginHelper.userModel = null
                                // After userModel is cleared, the screen leaves through the same
                                // back path, which also logs the return event.
                                onTitleBackClick(null)
                            }.setNegativeButtonText("取消").showAlertDialog()
                    }
                }

            })
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registration here is paired with the removal in onDestroy; otherwise
        // LoginHelper.listener would keep this fragment and call it after destruction.
        LoginHelper.listener.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginHelper.listener.remove(this)
    }

    /**
     * The userModel argument goes unused; rebinding reads LoginHelper.userModel again, so only the
     * bind-phone row's text and target update.
     */
    override fun onLoginChanged(userModel: UserModel?) {
        notifyItemChangedByTag("tag_user_top")
    }

    override fun getFragmentTitle(): String {
        return "设置"
    }
}
