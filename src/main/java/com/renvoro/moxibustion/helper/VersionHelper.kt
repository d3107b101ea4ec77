/*
 * Checks the server for a newer app version, decides whether it counts as an update, shows an
 * update dialog and downloads the package with progress shown in a notification. check stores the
 * response in versionModel and then calls haveUpdate, which reads that stored model, so haveUpdate
 * reports an update only after a successful check. showDialog uses the model passed to it, may
 * skip versions the user chose to ignore, and hands the download URL to FDown with the shared
 * downloadListener. Ignored versions are kept in Hawk storage as one comma-joined string.
 */
package com.renvoro.moxibustion.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import com.angcyo.http.Http
import com.angcyo.okdownload.FDown
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.utils.ProgressNotify
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.VersionModel
import com.liulishuo.okdownload.DownloadTask
import com.orhanobut.hawk.Hawk

object VersionHelper {

    private var ignoreVersion: String = ""

    /**
     * Holds the last response from check; it stays null until a check returns data.
     */
    private var versionModel: VersionModel? = null

    /**
     * Stays true while a request is in flight. The response handler resets it before onEnd and
     * onUpdate are called.
     */
    private var isCheck = false

    /**
     * One listener is shared by every download, and each event rewrites the single ProgressNotify
     * notification. The file path is set on start and on success and cleared on failure, so a
     * failed download leaves no file attached to the notification.
     */
    private val downloadListener = object : FDown.FDownListener() {
        override fun onTaskStart(task: DownloadTask) {
            super.onTaskStart(task)
            ProgressNotify.instance().targetFilePath = task.file?.absolutePath
            ProgressNotify.instance().show("开始下载", R.mipmap.logo, 0)
        }

        override fun onTaskProgress(
            task: DownloadTask,
            totalLength: Long,
            totalOffset: Long,
            percent: Int,
            increaseBytes: Long
        ) {
            super.onTaskProgress(task, totalLength, totalOffset, percent, increaseBytes)
            ProgressNotify.instance().show("下载中", R.mipmap.logo, percent)
        }

        override fun onTaskEnd(task: DownloadTask, isCompleted: Boolean, realCause: Exception?) {
            super.onTaskEnd(task, isCompleted, realCause)
            if (isCompleted) {
                ProgressNotify.instance().targetFilePath = task.file?.absolutePath
                ProgressNotify.instance().show("下载完成", R.mipmap.logo, 100)
            } else {
                ProgressNotify.instance().targetFilePath = null
                ProgressNotify.instance().show("下载失败", R.mipmap.logo, 0)
            }
        }
    }

    /**
     * 读取本地记录的忽略版本
     */
    private fun getIgnoreVersion(): String = Hawk.get("ignoreVersion", "")

    /**
     * 设置忽略版本, 将会记录在本地
     */
    internal fun setIgnoreVersion(value: String) {
        // Appends rather than replaces: starting from an empty store, ignoring "12" and then "15"
        // leaves ",12,15".
        Hawk.put("ignoreVersion", "${getIgnoreVersion()},$value")
        ignoreVersion = value
    }

    /**
     * 检查版本信息
     *
     * [activity] 是否启用Loading全屏操作
     * */
    @Synchronized
    fun check(
        activity: Activity? = null,
        onEnd: (() -> Unit)? = null,
        onUpdate: ((VersionModel?) -> Unit)? = null
    ) {
        // A call made while a request is pending gets only onEnd, never onUpdate.
        if (isCheck) {
            onEnd?.invoke()
            return
        }
        isCheck = true

        IJHttp.get().checkAppVersion().compose(Http.transformerBean(VersionModel::class.java))
            .subscribe(object : IJHttpSubscriber<VersionModel>() {
                override fun onStart() {
                    super.onStart()
                    activity?.let { RDialog.flow(it) }
                }

                // onEnd is invoked before onUpdate, so callers can clear their loading state
                // before deciding whether to show a dialog.
                override fun onEnd(data: VersionModel?, error: Throwable?) {
                    super.onEnd(data, error)

                    isCheck = false
                    if (activity != null) {
                        RDialog.hide()
                    }
                    onEnd?.invoke()

                    data?.let {
                        versionModel = data

                        // A response that is not successful reports no update (null), the same as
                        // a request that ends in an error.
                        if (data.isSuccess) {
                            haveUpdate(onUpdate)
                        } else {
                            onUpdate?.invoke(null)
                        }
                    }

                    if (error != null) {
                        onUpdate?.invoke(null)
                    }
                }
            })
    }

    /**
     * 是否有新的版本更新
     */
    fun haveUpdate(onUpdate: ((VersionModel?) -> Unit)? = null) {
        // Reads the field set by check and does not make a fresh request. An update needs a
        // successful response, type "1" and a version code above the installed one. For example,
        // "25" against an installed 24 passes, while a missing or non-numeric code counts as 0 and
        // never passes.
        versionModel.let {
            if (it?.isSuccess == true && //接口请求成功, 且数据返回不为空
                TextUtils.equals("1", it.result?.type) && //有新版本更新
                it.result?.versionCode?.toIntOrNull() ?: 0 > RUtils.getAppVersionCode() //有新的版本号
            ) {
                // On this branch the model is passed on only when its description contains "灸小白";
                // otherwise the callback gets null.
                if ("com.renvoro.moxibustion.white".contains("white")) {
                    if (it.result?.descr?.contains("灸小白") == true) {
                        onUpdate?.invoke(it)
                        return
                    }
                    onUpdate?.invoke(null)
                    return
                } else {
                    onUpdate?.invoke(it)
                    return
                }
            }
        }
        onUpdate?.invoke(null)
    }

    /**
     * 显示有新版本更新的弹窗
     * [isManualCheck] isManualCheck 是否是手动检查
     */
    @SuppressLint("ResourceAsColor")
    fun showDialog(
        context: Context,
        versionModel: VersionModel,
        isManualCheck: Boolean = false
    ) {

        //忽略版本
        if (!isManualCheck) {
            // Automatic checks stay silent for versions stored by setIgnoreVersion. The match is a
            // substring test on the stored comma-joined string.
            versionModel.result?.versionCode?.let { versionCode ->
                if (versionCode.isNotEmpty() && getIgnoreVersion().contains(versionCode)) {
                    return
                }
            }
        }

        RDialog.build(context)
            .setContentLayoutId(R.layout.dialog_version_update_layout)
            .setCanceledOnTouchOutside(false)
            .setDialogBgColor(android.R.color.transparent)
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(
                    dialog: Dialog,
                    dialogViewHolder: RBaseViewHolder
                ) {
                    // The "don't remind" box is shown only for automatic checks.
                    val notTipBox = dialogViewHolder.visible(R.id.not_tip_box, !isManualCheck)
                        .v<CheckBox>(R.id.not_tip_box)

                    dialogViewHolder.tv(R.id.version_des)?.text =
                        versionModel.result?.descr

                    dialogViewHolder.click(
                        R.id.update_button,
                        View.OnClickListener {
                            dialog.cancel()

                            // Download progress and its result go to the notification through
                            // downloadListener, not to this dialog, which is already closed.
                            FDown.down(versionModel.result?.downloadUrl, downloadListener)
                        })
                    dialogViewHolder.click(
                        R.id.ignore_button,
                        View.OnClickListener {

                            if (notTipBox.isChecked) {
                                // The version is recorded only when the box is ticked; a missing
                                // version code appends an empty entry.
                                setIgnoreVersion(versionModel.result?.versionCode ?: "")
                            }

                            dialog.cancel()
                        })
                }
            })
            .showAlertDialog()
    }
}
