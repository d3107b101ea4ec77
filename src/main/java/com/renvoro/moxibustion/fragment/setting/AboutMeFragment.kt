/*
 * Builds an "about" screen as a fixed list of four rows, which it hands to the base item fragment
 * through onCreateItems. A logo row opens a web page. An invite row shares the registration link
 * to WeChat, behind a login check. A phone row confirms in a dialog before dialing. A final row
 * shows a static text layout. Rows appear in the order they are added to singleItems.
 */
package com.renvoro.moxibustion.fragment.setting

import android.content.DialogInterface

import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.umeng.UM
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.helper.IJItemHelper
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.umeng.socialize.bean.SHARE_MEDIA

import java.util.ArrayList

class AboutMeFragment : BaseIJItemFragment() {
    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        singleItems.add(object : SingleItem() {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                // The whole logo row is clickable and opens the IJHttp.aboutMe() page in
                // IJWebFragment through the parent fragment manager.
                holder.clickItem {
                    IJWebFragment.start(parentFragmentManager(), IJHttp.aboutMe())
                }
            }

            override fun getItemLayoutId(): Int {
                return R.layout.item_about_me_logo
            }
        })
        singleItems.add(object : SingleItem(SingleItem.Type.TOP) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText("邀请好友")
                    .setClickListener {

                        // The share is passed as the callback to LoginHelper.checkLogin rather
                        // than run directly, so removing this wrapper would let sharing happen
                        // without the login check.
                        LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                            // Shares IJHttp.register() as a web link to WeChat, with the app logo
                            // as thumbnail and a fixed title; the blank, empty and null trailing
                            // arguments are passed as they stand.
                            UM.shareWeb(
                                requireActivity(),
                                SHARE_MEDIA.WEIXIN,
                                IJHttp.register(),
                                R.mipmap.logo,
                                "邀请注册Nuvola免费赠送“艾”的豪礼！",
                                " ",
                                "",
                                null
                            )
                        }
                    }
                    .doIt()
            }
        })
        singleItems.add(object : SingleItem(SingleItem.Type.LINE) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                IJItemHelper.build(holder.v(R.id.base_item_info_layout))
                    .setItemText("客服电话")
                    .setItemDarkText("400-0000-000")
                    .setClickListener {
                        // Dialing only happens from the dialog's positive button, so a tap on the
                        // row never calls without a second confirmation. The same number string is
                        // used for the row text, the dialog message and RUtils.callTo, so all
                        // three must change together.
                        RDialog.build(mAttachContext)
                            .setDialogMessage("400-0000-000")
                            .setPositiveButtonText("呼叫")
                            .setPositiveButtonListener(DialogInterface.OnClickListener { dialog, which ->
                                RUtils.callTo(mAttachContext, "400-0000-000")
                            })
                            .setNegativeButtonText("取消")
                            .showAlertDialog()
                    }
                    .doIt()
            }
        })
        // onBindView is empty, so whatever this row shows comes from the item_about_me_text layout
        // alone.
        singleItems.add(object : SingleItem(SingleItem.Type.LINE) {
            override fun getItemLayoutId(): Int {
                return R.layout.item_about_me_text
            }

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {

            }
        })
    }

    /**
     * Returns the fixed title the base fragment uses for this screen.
     */
    override fun getFragmentTitle(): String {
        return "关于我们"
    }
}
