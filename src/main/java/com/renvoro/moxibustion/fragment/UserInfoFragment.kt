/*
 * Edits the logged-in user's profile as a list of rows: avatar, nickname, sex, birthday, province
 * and city, and identity and hobby tags. Every row reads from and writes into userModel.result.
 * Each row's dialog or picker writes its new value, sets isChange and rebinds that row. isChange
 * in turn shows or hides the save title button added in onInitBaseView. update() posts all fields
 * at once and, on success, publishes the edited result to LoginHelper.userModel and leaves.
 * Backing out with pending edits asks for confirmation first.
 */
package com.renvoro.moxibustion.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.angcyo.http.Http
import com.angcyo.uiview.less.base.helper.TitleItemHelper
import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.picture.RPicture
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.Item
import com.angcyo.uiview.less.recycler.item.SingleItem
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.utils.Reflect
import com.angcyo.uiview.less.utils.T_
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJItemFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.helper.IJItemHelper
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.UserModel
import com.bigkoo.pickerview.City
import com.bigkoo.pickerview.listener.OnTimeSelectListener

import java.util.ArrayList
import java.util.Date

class UserInfoFragment : BaseIJItemFragment() {

    /**
     * Marks unsaved edits. The setter toggles the right-title view at index 0, which is the save
     * button added in onInitBaseView. It uses INVISIBLE rather than GONE, so the button keeps its
     * space while hidden.
     */
    var isChange = false
        set(value) {
            field = value
            if (field) {
                rightControl().selectorByIndex(0).visible(View.VISIBLE)
            } else {
                rightControl().selectorByIndex(0).visible(View.INVISIBLE)
            }
        }

    /**
     * Built when the fragment is constructed, so it reflects LoginHelper.userModel at that moment.
     * result gets a fresh ResultBean before Reflect.fill runs, so it is assigned even when
     * LoginHelper.userModel is null.
     */
    var userModel = UserModel().apply {
        result = UserModel.ResultBean()
        result.let {
            Reflect.fill(LoginHelper.userModel?.result, it)
        }
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        // The save button starts hidden and only appears once the isChange setter runs with true.
        // Clicking it runs update().
        rightControl().addView(TitleItemHelper.build(mAttachContext)
                .setText("保存")
                .setVisibility(View.INVISIBLE)
                .setTextColor(Color.BLACK)
                .setClickListener(View.OnClickListener {
                    update()
                })
                .build())
    }

    override fun onCreateItems(singleItems: ArrayList<SingleItem>) {
        // The "user_ico" tag lets onActivityResult and update() rebind this row through
        // notifyItemChangedByTag.
        singleItems.add(object : SingleItem(SingleItem.Type.TOP, "user_ico") {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                holder.giv(R.id.image_view).apply {
                    // reset() clears the previous image before the URL is set, because holders are
                    // reused on rebind.
                    reset()
                    setUrl(userModel.result?.headUrl)
                }
                holder.clickItem {
                    // Opens a single-image picker with circular crop. The chosen file comes back
                    // through onActivityResult below, not through a callback here.
                    RPicture.build(requireActivity())
                            .singleMode()
                            .enableCrop(true)
                            .circle()
                            .doIt()
                }
            }

            override fun getItemLayoutId(): Int = R.layout.item_user_top_layout
        })

        singleItems.add(object : SingleItem(SingleItem.Type.TOP_LINE, "user_name") {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                holder.v<View>(R.id.base_item_info_layout).let {
                    IJItemHelper.build(it)
                            .setItemText("昵称")
                            .setItemDarkText(userModel.result?.nickName
                                    ?: "输入您的昵称")
                            .setClickListener(View.OnClickListener {
                                //自定义对话框
                                RDialog.input(mAttachContext)
                                        .setCanInputEmpty(false)
                                        .setMaxInputLength(10)
                                        .setShowSoftInput(true)
                                        .setDefaultInputString(userModel.result?.nickName ?: "")
                                        .setInputListener(object : RDialog.OnInputListener {
                                            // The dialog is configured to refuse empty input and
                                            // cap it at 10 characters. The nickname is stored,
                                            // then the row is rebound by its tag.
                                            override fun onInputString(input: String) {
                                                userModel.result?.nickName = input
                                                isChange = true
                                                notifyItemChangedByTag("user_name")
                                            }
                                        })
                                        .doIt()
                            })
                            .doIt()
                }
            }
        })

        singleItems.add(object : SingleItem(SingleItem.Type.TOP) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                // sex is stored as an option index in string form. Null or empty shows blank, "0"
                // shows the first picker entry, and any other value shows the second.
                val text = if (userModel.result?.sex.isNullOrEmpty()) {
                    ""
                } else {
                    if (userModel.result?.sex == "0") "女" else "男"
                }
                holder.v<View>(R.id.base_item_info_layout).let {
                    IJItemHelper.build(it)
                            .setItemText("性别")
                            .setItemDarkText(text)
                            .setClickListener(View.OnClickListener {
                                // Preselects index 1 only when sex parses to 1, so "0", "" or a
                                // non-number all preselect 0. The listener stores the chosen index
                                // as a string, so picking the second entry stores "1".
                                RDialog.optionBuild(mAttachContext)
                                        .setPicker(mutableListOf("女", "男"))
                                        .setSelectOptions(if (userModel.result?.sex?.toIntOrNull() == 1) 1 else 0)
                                        .setOptionsSelectListener { options1, option2, options3, v ->
                                            userModel.result?.sex = "$options1"
                                            isChange = true
                                            // getThisItem() rebinds just this untagged row.
                                            notifyItemChanged(getThisItem())
                                        }
                                        .doIt()
                            })
                            .doIt()
                }
            }
        })

        singleItems.add(object : SingleItem(SingleItem.Type.TOP_LINE) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                holder.v<View>(R.id.base_item_info_layout).let {
                    IJItemHelper.build(it)
                            .setItemText("生日")
                            .setItemDarkText(userModel.result?.birthday)
                            .setClickListener(View.OnClickListener {
                                // The current birthday is parsed with the pattern "yyyy-MM-dd". An
                                // empty string is passed when none is set.
                                RDialog.timeBuild(mAttachContext)
                                        .setDate(userModel.result?.birthday ?: "", "yyyy-MM-dd")
                                        .setTimeSelectListener(object : OnTimeSelectListener {
                                            override fun onTimeSelect(date: Date?, v: View?) {
                                                isChange = true
                                                // The picked date is written back through
                                                // RDialog.TimeBuilder.DF, so the stored format is
                                                // whatever that formatter produces.
                                                userModel.result?.birthday = RDialog.TimeBuilder.DF.format(date)
                                                notifyItemChanged(getThisItem())
                                            }
                                        })
                                        .doIt()
                            })
                            .doIt()
                }
            }
        })

        singleItems.add(object : SingleItem(SingleItem.Type.TOP_LINE) {
            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                holder.v<View>(R.id.base_item_info_layout).let {
                    // Shows province and city joined by a space. Missing parts become empty, so
                    // with neither set the text is a single space.
                    IJItemHelper.build(it)
                            .setItemText("所在城市")
                            .setItemDarkText("${userModel.result?.province ?: ""} ${userModel.result?.city
                                    ?: ""}")
                            .setClickListener(View.OnClickListener {
                                // Only province and city are preselected and district display is
                                // off. The empty third argument fills the district slot.
                                RDialog.optionBuild(mAttachContext)
                                        .setProvinceCityDistrict(userModel.result?.province ?: "", userModel.result?.city
                                                ?: "", "")
                                        .setOptionsSelectListener { options1, option2, options3, v ->
                                            isChange = true
                                            // The returned list is read by position: index 0 is
                                            // the province and index 1 is the city. Any district
                                            // entry is ignored.
                                            val list = City.getProvinceCityDistrict(options1, option2, options3)
                                            userModel.result?.province = list[0]
                                            userModel.result?.city = list[1]
                                            notifyItemChanged(getThisItem())
                                        }
                                        .setShowDistrict(false)
                                        .city()
                            })
                            .doIt()
                }
            }
        })

        singleItems.add(object : SingleItem(SingleItem.Type.TOP) {
            override fun getItemLayoutId(): Int = R.layout.item_user_info_tag_layout

            override fun onBindView(holder: RBaseViewHolder, posInData: Int, itemDataBean: Item?) {
                holder.v<View>(R.id.base_item_info_layout).let {
                    IJItemHelper.build(it)
                            .setItemText("生活环境及兴趣标签").doIt()
                }

                //标签
                val tagList = mutableListOf<String>()
                // identity and hobby are each ";"-separated and merged into one tag list, identity
                // first. For example, identity "a;b" with hobby "c" gives the tags a, b, c.
                tagList.addAll(RUtils.split(userModel.result?.identity ?: "", ";"))
                tagList.addAll(RUtils.split(userModel.result?.hobby ?: "", ";"))

                // Inflates one tag view per string into the flow layout and sets its text from the
                // list entry.
                holder.group(R.id.flow_layout).addView(tagList, object : OnAddViewCallback<String>() {
                    override fun onInitView(rootView: View, data: String?, posInData: Int) {
                        super.onInitView(rootView, data, posInData)
                        rootView.findViewById<TextView>(R.id.text_view).text = data
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.item_home_information_tag_sub_layout
                    }
                })

                holder.clickItem {
                    // Opens RegStep1Fragment, which reports its two option lists back through
                    // onStep. Those lists replace identity and hobby.
                    FHelper.build(parentFragmentManager())
                            .showFragment(RegStep1Fragment().apply {
                                onOptionSetListener = (object : OnOptionSetListener {
                                    override fun onStep(options1: List<String>?, options2: List<String>?) {
                                        // When both lists are empty, both fields are cleared to
                                        // "". Otherwise each list is joined with ";", the same
                                        // separator the tag row splits on.
                                        if (RUtils.isListEmpty(options1) && RUtils.isListEmpty(options2)) {
                                            userModel.result?.identity = ""
                                            userModel.result?.hobby = ""
                                        } else {
                                            userModel.result?.identity = RUtils.connect(options1, ";")
                                            userModel.result?.hobby = RUtils.connect(options2, ";")
                                        }
                                        isChange = true
                                        // The explicit this@UserInfoFragment qualifier keeps the
                                        // call on this fragment's list. Inside
                                        // RegStep1Fragment().apply, the receiver is the new
                                        // fragment.
                                        this@UserInfoFragment.notifyItemChanged(getThisItem())
                                    }
                                })
                            })
                            .doIt()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first picked file is used. An empty result, such as a cancelled pick, changes
        // nothing. The local path is stored for upload as headPic in update().
        RPicture.onActivityResult(requestCode, resultCode, data).firstOrNull()?.let {
            isChange = true
            userModel.result?.localHeadUrl = it.filePath
            notifyItemChangedByTag("user_ico")
        }
    }

    private fun update() {
        // Sends the head image file from localHeadUrl plus every profile field as "key:value"
        // strings, with null values replaced by "". userId and token come from the same result.
        val api = IJHttp.get()
        api.updateUserIco(Http.fileForm("headPic", userModel.result?.localHeadUrl ?: "",
                listOf("identity", "hobby"),

                "nickName:${userModel.result?.nickName ?: ""}",
                "birthday:${userModel.result?.birthday ?: ""}",
                "sex:${userModel.result?.sex ?: ""}",
                "province:${userModel.result?.province ?: ""}",
                "city:${userModel.result?.city ?: ""}",

                "identity:${userModel.result?.identity ?: ""}",
                "hobby:${userModel.result?.hobby ?: ""}",

                "userId:${userModel.result?.userId ?: ""}",
                "token:${userModel.result?.token ?: ""}"))
                .compose(Http.transformerBean(UserModel::class.java))
                .subscribe(object : IJHttpSubscriber<UserModel>() {

                    override fun onStart() {
                        super.onStart()
                        // The loading dialog shown here is hidden in onEnd, whether or not the
                        // request succeeded.
                        RDialog.flow(mAttachContext)
                    }

                    override fun onEnd(data: UserModel?, error: Throwable?) {
                        super.onEnd(data, error)
                        RDialog.hide()
                        // Only a successful response clears isChange. On failure or a null body
                        // the save button stays visible and the back prompt stays active.
                        data?.let {
                            if (it.isSuccess) {
                                isChange = false
                                // The server's ossHeadUrl replaces the local value only when it is
                                // non-empty.
                                if (!TextUtils.isEmpty(it.result.ossHeadUrl)) {
                                    userModel.result.ossHeadUrl = it.result.ossHeadUrl
                                }
                                // Publishes a new UserModel whose ResultBean is filled from the
                                // edited result, so other screens that read LoginHelper.userModel
                                // see the saved values.
                                LoginHelper.userModel = UserModel().apply {
                                    result = UserModel.ResultBean()
                                    Reflect.fill(userModel.result, result)
                                }
                                notifyItemChangedByTag("user_ico")
                                T_.show("保存成功")
                                // isChange was cleared above, so the unsaved-changes check in
                                // onBackPressed will not prompt if this path reaches it.
                                onTitleBackClick(null)
                            }
                        }
                    }
                })
    }

    override fun onBackPressed(activity: Activity): Boolean {
        // With pending edits, this shows the confirm dialog and returns false instead of deferring
        // to super. The screen is left only through the positive button's backFragment(false). The
        // negative button has no listener and just dismisses the dialog.
        if (isChange) {
            RDialog.build(mAttachContext)
                    .setDialogMessage("放弃保存?")
                    .setPositiveButtonText("放弃")
                    .setNegativeButtonText("继续编辑")
                    .setPositiveButtonListener { dialog, which -> backFragment(false) }
                    .showAlertDialog()
            return false
        }
        return super.onBackPressed(activity)
    }

    override fun getFragmentTitle(): String = "灸友档案"
}
