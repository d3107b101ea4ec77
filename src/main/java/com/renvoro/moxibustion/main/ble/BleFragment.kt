/*
 * Drives the device-list screen for Bluetooth moxibustion devices: it starts scans, connects
 * history devices one at a time or all together, binds or unbinds the devices the user selects,
 * and shows the results in a RecyclerView. User actions call into the IJBle singleton. Results
 * come back through bleCallback, which posts to the main handler before it changes the layout
 * groups, dialogs and handleMode. handleMode and selectorList are shared state that the button
 * bars, the adapter's checkboxes and the connect-result callback all read and write. bleMode
 * records the action in progress so that onActivityResult can resume it once the user has enabled
 * Bluetooth.
 */
package com.renvoro.moxibustion.main.ble

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar

import com.angcyo.ble.BLE
import com.angcyo.lib.L
import com.angcyo.uiview.less.base.BaseFragment
import com.angcyo.uiview.less.kotlin.getDrawable
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.utils.IGetItemString
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.utils.ScreenUtil
import com.angcyo.uiview.less.utils.SpanUtils
import com.angcyo.uiview.less.utils.Tip
import com.angcyo.uiview.less.utils.utilcode.utils.TimeUtils
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.helper.IJBle
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.bean.DeviceBean
import com.renvoro.moxibustion.tts.CloudTTS
import com.baidu.mobstat.StatService
import com.skyfishjy.library.RippleBackground

import rx.Observer

/**
 * Keeps the screen's UI state (bleMode, handleMode, selectorList, isShowHistoryList and the dialog
 * references). While its view exists it is registered as an IJBle listener, and onDestroy removes
 * it.
 */
class BleFragment : BaseFragment() {


    /**
     * Created lazily because it needs mAttachContext, so the first access has to happen after the
     * fragment is attached, as it does in initBaseView.
     */
    val resultAdapter: ResultAdapter by lazy {
        ResultAdapter(mAttachContext)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_ble
    }

    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(Build.VERSION_CODES.N)
    override fun initBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.initBaseView(viewHolder, arguments, savedInstanceState)
        val recyclerView = baseViewHolder.rv(R.id.ble_recycler_view)
        recyclerView.adapter = resultAdapter
        baseViewHolder.click(R.id.img_help, object : View.OnClickListener {
            override fun onClick(view: View?) {
            }
        })
        // Scanning from the start button needs a logged-in user; checkLogin runs the lambda only
        // after the login check passes.
        baseViewHolder.click(R.id.btn_start, object : View.OnClickListener {
            override fun onClick(view: View?) {
                LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                    startScanBle(true)
                }
            }
        })
        // Passing false returns to the start or history layout and also calls IJBle.destroy()
        // through startScanBle.
        baseViewHolder.click(R.id.cancel_view, object : View.OnClickListener {
            override fun onClick(view: View?) {
                startScanBle(false)
            }
        })

        baseViewHolder.click(R.id.set_all_view, object : View.OnClickListener {
            override fun onClick(view: View?) {
                // set_all_view has two roles: its label is "连接全部" in history mode, set by
                // initHistory, and "设置全部" in result mode, set by showResult.
                if (isShowHistoryList) {
                    //如果是展示历史列表的模式,就去连接历史记录的设备
                    connectExitDevice()
                } else {
                    if (IJBle.instance().showList.isEmpty()) {
                        //没有已连接，也没有历史记录
                        startScanBle(false)
                    } else {
                        //已连接的设备
                        val availableConnectList = arrayListOf<DeviceBean>()
                        for (device in IJBle.instance().showList) {
                            if (device.isConnected) {
                                availableConnectList.add(device)
                            }
                        }
                        FHelper.build(parentFragmentManager())
                            .showFragment(SetAllFragment::class.java)
                            .setArgs("key_list", arrayListOf<DeviceBean>().apply { addAll(availableConnectList) })
                            .doIt()
                    }
                }
            }
        })

        baseViewHolder.click(R.id.search_new_device, object : View.OnClickListener {
            override fun onClick(view: View?) {
                searchNew()
            }
        })

        baseViewHolder.click(R.id.to_unbind_button, object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Clears the selection first so that devices ticked for binding are not carried
                // into the unbind selection.
                selectorList.clear()
                switchHandleMode(MODE_UNBIND)
            }
        })
        // Registered here during view setup and removed in onDestroy; every UI update driven by
        // BLE events goes through this callback.
        IJBle.instance().addBleCallback(bleCallback)//BLE 结果监听
        baseViewHolder.click(R.id.bind_button, object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (selectorList.isEmpty()) {
                    Tip.tip("请选择需要绑定的设备.")
                } else {
                    showLoadDialog("正在绑定...")
                    // On completion the hide-dialog, reset and success-dialog steps run in that
                    // order. The success dialog's button then switches the screen to MODE_SET.
                    IJBle.instance().bindDevice(selectorList, 0, null, object : Observer<Boolean> {
                        override fun onCompleted() {
                            RDialog.hide()
                            // Posted to the view's queue so that the show list is reset and the
                            // dialog is shown on the UI thread after the observer returns.
                            baseViewHolder.post(object :Runnable{
                                override fun run() {
                                    IJBle.instance().resetShowList()
                                    showBindSuccessDialog()
                                }
                            })
                        }

                        override fun onNext(t: Boolean?) {
                            L.i("...")
                        }

                        // A failure keeps the current mode and selection, so the user can retry
                        // the bind.
                        override fun onError(e: Throwable?) {
                            L.i("...")
                            RDialog.hide()
                            Tip.tip("绑定失败,请确认已解绑或恢复默认密码.")
                        }
                    })
                }
            }
        })

        baseViewHolder.click(R.id.cancel_bind_button, object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Shows a loading dialog and resets the show list. Dismissing that dialog is left
                // to the callbacks that close loadingDialog, such as onDeviceRemovedAll and
                // onConnectDeviceResult.
                baseViewHolder.post(object :Runnable{
                    override fun run() {
                        showLoadDialog("断开连接中....")
                        IJBle.instance().resetShowList()
                    }
                })
            }
        })

        baseViewHolder.click(R.id.unbind_button, object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (selectorList.isEmpty()) {
                    Tip.tip("请选择需要解绑的设备.")
                } else {
                    showLoadDialog("正在解绑...")
                    // Devices where isOldDevice() is true are left out of the unbind call. Each
                    // device sent has isBind set to false locally before the request.
                    val unbindList: MutableList<DeviceBean> = arrayListOf()
                    selectorList.forEach {
                        if (!it.isOldDevice()) {
                            it.isBind = false
                            unbindList.add(it)
                        }
                    }
                    IJBle.instance().unbindDevice(unbindList, 0, object : Observer<Boolean> {
                        // Success only resets the show list; the loading dialog is not hidden in
                        // this observer.
                        override fun onCompleted() {
                            IJBle.instance().resetShowList()
                        }

                        override fun onNext(t: Boolean?) {
                            L.i("...")
                        }

                        override fun onError(e: Throwable?) {
                            L.i("...")
                            RDialog.hide()
                            Tip.tip("解绑失败,请重试.")
                        }
                    })
                }
            }
        })

        baseViewHolder.click(R.id.cancel_unbind_button, object : View.OnClickListener {
            override fun onClick(view: View?) {
                switchHandleMode(MODE_SET)
            }
        })

        baseViewHolder.click(R.id.delete_all_history, object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A null device with true asks IJBle to delete the whole history; the row delete
                // button passes a single device with false.
                showDeleteDeviceDialog(null, true)
            }
        })
        // Runs last, so a non-empty history list replaces the start layout as soon as the view is
        // built.
        initHistory()
    }

    /**
     * Receives events from IJBle. onDeviceRemovedAll and onConnectDeviceResult post to the main
     * handler before they touch views; onDeviceChange and onDeviceRemoved update the adapter
     * directly.
     */
    private val bleCallback = object : IJBle.BleCallback() {

        override fun onDeviceRemovedAll() {
            super.onDeviceRemovedAll()
            // With a null handler the runnable is skipped, so the screen is not reset.
            handler?.post(object : Runnable {
                override fun run() {
                    loadingDialog?.apply {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    startScanBle(false)
                }
            })
        }

        // Runs after a connect attempt. Success needs both a non-empty deviceList and a non-empty
        // IJBle connectingList; anything else is handled as a failure.
        override fun onConnectDeviceResult(deviceList: MutableList<DeviceBean>, showError: Boolean) {
            super.onConnectDeviceResult(deviceList, showError)
            Log.w("lxh", "onConnectDeviceResult:${deviceList.size}")
            handler?.post(object : Runnable {
                override fun run() {
                    RDialog.hide()
                    loadingDialog?.apply {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    if (deviceList.isNotEmpty() && IJBle.instance().connectingList.isNotEmpty()) {
                        // Connected devices that are not yet bound are preselected, so the user
                        // lands in bind mode with them ticked. For example, if A is unbound and B
                        // is bound, only A is added, and A is added only once even if it is
                        // already selected.
                        if (IJBle.instance().unBindDeviceList.isNotEmpty()) {
                            IJBle.instance().unBindDeviceList.forEach {
                                if (!selectorList.contains(it)) {
                                    if (!it.isBind) {
                                        selectorList.add(it)
                                    }
                                }
                            }
                            switchHandleMode(MODE_BIND)
                        } else {
                            // When nothing needs binding, a statistics event is logged, the screen
                            // goes to settings mode, and the daily check-in prompt is considered.
                            StatService.onEvent(mAttachContext, "ijoou_b02_connected", "ijoou-b02连接成功")
                            switchHandleMode(MODE_SET)
                            noticeCheckIn()
                        }
                        // The list is copied into a new ArrayList before it goes to the adapter.
                        showResult(arrayListOf<DeviceBean>().apply {
                            addAll(deviceList)
                        })
                    } else {
                        // showError decides whether a dialog appears. Devices bound by another
                        // phone take priority over the generic connect-fail dialog.
                        if (showError) {
                            val otherList = IJBle.instance().byOtherBindDeviceList
                            if (otherList.isNotEmpty()) {
                                showByOtherBindDialog(IJBle.instance().byOtherBindDeviceList)//显示被其他手机绑定提示
                            } else {
                                showConnectFailDialog()
                            }
                        }
                        // An empty result also returns the screen to the start or history layout
                        // and stops the IJBle session.
                        if (deviceList.isEmpty()) {
                            startScanBle(false)
                        }
                    }
                }
            })
        }

        // Speech only happens for bound devices. When the connect count falls to zero or below,
        // the whole history list is rebuilt instead of refreshing a single row.
        override fun onDeviceChange(deviceBean: DeviceBean) {
            super.onDeviceChange(deviceBean)
            if (deviceBean.isBind) {
                ttsNotice(deviceBean)
            }
            if (IJBle.instance().connectCount <= 0) {
                initHistory()
            } else {
                resultAdapter.notifyItemChanged(deviceBean)
            }
        }


        // Removing the last row sends the screen back through startScanBle(false).
        override fun onDeviceRemoved(deviceBean: DeviceBean) {
            super.onDeviceRemoved(deviceBean)
            resultAdapter.deleteItem(deviceBean)
            if (resultAdapter.allDataCount <= 0) {
                startScanBle(false)
            }
        }
    }

    /**
     * Runs three independent checks, so one change can trigger more than one spoken message. The
     * `!!` throws if deviceBean is null.
     */
    fun ttsNotice(deviceBean: DeviceBean?) {
        val electricity = deviceBean!!.showElectricity.toInt()
        // A level of 0 is excluded, so values 1 to 10 trigger the low-battery speech; for example,
        // 8 speaks and 0 stays silent.
        if (electricity <= 10 && electricity != 0) {
            val tts = CloudTTS.getInstance()
            val content = getString(R.string.device_low_Electricity,deviceBean.showName)
            tts.bleTTS(content,"TTS_LOW_ELECTRICITY",deviceBean.showName)

        }
        // A device that is connected but switched off gets its own close notice.
        if (!deviceBean.isOn && deviceBean.isConnected) {
            val tts = CloudTTS.getInstance()
            val content = getString(R.string.device_close_notice,deviceBean.showName)
            tts.bleTTS(content,"TTS_DEVICE_CLOSE",deviceBean.showName)
        }
        // initiativeDisconnect suppresses the disconnect speech when the disconnect was requested.
        if (!deviceBean.isConnected && !deviceBean.initiativeDisconnect) {
            val tts = CloudTTS.getInstance()
            val content = getString(R.string.device_ble_disconnect,deviceBean.showName)
            tts.bleTTS(content,"TTS_BLE_DISCONNECT",deviceBean.showName)
        }
    }

    /**
     * Read by onActivityResult to resume the interrupted action after the user enables Bluetooth.
     */
    var bleMode = BLE_MODE_START//流程，1，开始搜索所有设备，2，连接所有历史记录设备，3，查找新设备，4，连接单个历史记录设备

    /**
     * Bound to the main looper so that BLE callbacks and mode switches update views on the UI
     * thread.
     */
    var handler: Handler? = Handler(Looper.getMainLooper())

    /**
     * Holds the most recent loading dialog. showLoadDialog replaces the reference on each call, so
     * the callbacks can only dismiss the latest one.
     */
    var loadingDialog: AlertDialog? = null

    /**
     * Shared by the other-phone, connect-fail and bind-success dialogs. The show guards check it
     * so that a second notice is not stacked on one that is still showing.
     */
    var noticeDialog: AlertDialog? = null

    /**单独连接的设备*/
    var connectingBean: DeviceBean? = null

    /**
     * bleMode is set before the Bluetooth check so that onActivityResult calls connectOne again,
     * with the same connectingBean, after Bluetooth is enabled.
     */
    private fun connectOne() {
        LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
            bleMode = BLE_MODE_CONNECT_ONE
            if (!BLE.isBlueEnable()) {
                //需要打开蓝牙
                BLE.enableBluetooth(requireActivity())
                // Leaves the login lambda without showing the loading dialog while the enable
                // request is pending.
                return@checkLogin
            }
            showLoadDialog("正在连接...")
            IJBle.instance().connectDevice(connectingBean)
        }
    }

    /**
     * Same pattern as connectOne, but connects every stored device through connectExistDevice.
     */
    private fun connectExitDevice() {
        LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
            bleMode = BLE_MODE_CONNECT_EXIST
            if (!BLE.isBlueEnable()) {
                //需要打开蓝牙
                BLE.enableBluetooth(requireActivity())
                return@checkLogin
            }
            showLoadDialog("正在连接...")
            IJBle.instance().connectExistDevice()
        }
    }

    /**
     * The whole body is posted to the main handler, and the selection is cleared in both branches.
     */
    fun startScanBle(scan: Boolean) {
        handler?.post(object : Runnable {
            override fun run() {
                selectorList.clear()
                if (scan) {
                    //点击开始开始嗅探,第一次连接设备
                    if (!BLE.isBlueEnable()) {
                        //需要打开蓝牙
                        BLE.enableBluetooth(requireActivity())
                        // In the scan branch bleMode is assigned only after this check, so after
                        // Bluetooth is enabled onActivityResult resumes the mode stored last,
                        // which starts as BLE_MODE_START.
                        return
                    }
                    bleMode = BLE_MODE_START
                    baseViewHolder.gone(R.id.ly_start_ijoou)
                    baseViewHolder.gone(R.id.result_layout)
                    baseViewHolder.visible(R.id.ly_search_ijoou)
                    baseViewHolder.gone(R.id.history_tip_view)
                    val rippleBackground = baseViewHolder.v<RippleBackground>(R.id.ripple_layout)
                    rippleBackground.startRippleAnimation()
                    IJBle.instance().scanAndConnect()
                } else {
                    baseViewHolder.visible(R.id.ly_start_ijoou)
                    baseViewHolder.gone(R.id.ly_search_ijoou)
                    baseViewHolder.gone(R.id.result_layout)
                    baseViewHolder.gone(R.id.to_unbind_button)
                    val rippleBackground = baseViewHolder.v<RippleBackground>(R.id.ripple_layout)
                    rippleBackground.stopRippleAnimation()
                    baseViewHolder.gone(R.id.history_tip_view)
                    initHistory()
                    IJBle.instance().destroy()
                }
            }
        })
    }

    /**
     * Uses the same scanAndConnect as the start button, but keeps the current layout and shows a
     * loading dialog instead of the ripple search view.
     */
    fun searchNew() {
        LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
            bleMode = BLE_MODE_SEARCH_NEW
            if (!BLE.isBlueEnable()) {
                //需要打开蓝牙
                BLE.enableBluetooth(requireActivity())
                return@checkLogin
            }
            showLoadDialog("正在查找新设备")
            IJBle.instance().scanAndConnect()
        }
    }

    /*-------------------模式处理---------------------*/

    /**当前的处理模式, 绑定, 设置, 解绑*/
    var handleMode = MODE_BIND

    /**
     * Holds the devices ticked for bind or unbind. Rows fill it through their checkboxes,
     * onConnectDeviceResult preselects into it, and startScanBle and the unbind button clear it.
     */
    val selectorList: MutableList<DeviceBean> = arrayListOf()

    /**
     * Posted to the main handler. After the matching button bar is shown, every row is rebound so
     * that the checkbox visibility and the time and temperature fields follow the new mode.
     */
    private fun switchHandleMode(mode: Int) {
        handler?.post(object : Runnable {
            override fun run() {
                handleMode = mode
                baseViewHolder.visible(R.id.set_wrap_layout, handleMode == MODE_SET)
                baseViewHolder.visible(R.id.bind_wrap_layout, handleMode == MODE_BIND)
                baseViewHolder.visible(R.id.unbind_wrap_layout, handleMode == MODE_UNBIND)
                resultAdapter.notifyItemRangeChanged(0, resultAdapter.itemCount)
            }
        })
    }
    /*----------------------------------*/

    var isShowHistoryList = false
    /**
     * Switches to the live result view: the history tip is hidden, the ripple stops and the unbind
     * entry becomes visible. isShowHistoryList is cleared so that set_all_view opens settings
     * instead of connecting.
     */
    fun showResult(deviceList: List<DeviceBean>) {
        isShowHistoryList = false
        baseViewHolder.visible(R.id.result_layout)
        baseViewHolder.gone(R.id.ly_start_ijoou)
        baseViewHolder.gone(R.id.ly_search_ijoou)
        baseViewHolder.gone(R.id.history_tip_view)
        val rippleBackground = baseViewHolder.v<RippleBackground>(R.id.ripple_layout)
        rippleBackground.stopRippleAnimation()
        baseViewHolder.visible(R.id.to_unbind_button)
        val setAllTv = baseViewHolder.tv(R.id.set_all_view)
        setAllTv.text = "设置全部"
        resultAdapter.resetData(deviceList)
        // Any devices bound by another phone are reported every time results are shown, until the
        // dialog's button clears that list.
        if (IJBle.instance().byOtherBindDeviceList.isNotEmpty()) {
            showByOtherBindDialog(IJBle.instance().byOtherBindDeviceList)//显示被其他手机绑定提示
        }
    }

    fun initHistory() {
        // With an empty or null showList nothing changes, so whatever layout is already visible
        // stays.
        if (!IJBle.instance().showList.isNullOrEmpty()) {
            isShowHistoryList = true
            baseViewHolder.gone(R.id.ly_start_ijoou)
            baseViewHolder.gone(R.id.ly_search_ijoou)
            baseViewHolder.gone(R.id.to_unbind_button)
            baseViewHolder.gone(R.id.bind_wrap_layout)
            baseViewHolder.visible(R.id.result_layout)
            baseViewHolder.visible(R.id.set_wrap_layout)
            baseViewHolder.visible(R.id.history_tip_view)
            baseViewHolder.tv(R.id.set_all_view).text = "连接全部"
            baseViewHolder.visible(R.id.tv_history_connect)
            baseViewHolder.visible(R.id.search_new_device)
            baseViewHolder.visible(R.id.delete_all_history)
            // This overload also receives the RecyclerView, unlike the resetData call in
            // showResult.
            resultAdapter.resetData(baseViewHolder.reV(R.id.ble_recycler_view), IJBle.instance().showList)
        }
    }


    /**
     * The guard returns early while any notice dialog is showing, so the warning is skipped rather
     * than queued.
     */
    private fun showByOtherBindDialog(devices: List<DeviceBean>) {
        if (noticeDialog != null) {
            if (noticeDialog!!.isShowing) {
                return
            }
        }
        // Joins the display names with " 、"; for example, devices A and B give "A 、B", shown in
        // the primary color inside the message.
        val deviceNames = RUtils.connect(devices, " 、", object : IGetItemString<DeviceBean> {
            override fun getStringFrom(bean: DeviceBean): String {
                return bean.showName
            }
        })
        noticeDialog = RDialog.build(mAttachContext)
            .setContentLayoutId(R.layout.dialog_connect_fail)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                    dialogViewHolder.tv(R.id.content_view).text = SpanUtils().append("您的历史连接设备: ").append(deviceNames)
                        .setForegroundColor(
                            ContextCompat.getColor(mAttachContext, R.color.colorPrimary)
                        ).append(" 已被其他手机绑定")
                        .append("\n请长按设备恢复出厂设置或其他手机解绑后重连.").create()
                    dialogViewHolder.click(R.id.sure_view, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                            // Clearing the list stops showResult from showing the same warning
                            // again.
                            IJBle.instance().byOtherBindDeviceList.clear()
                        }
                    })
                }
            }).showAlertDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is removed before the session is destroyed.
        IJBle.instance().removeBleCallback(bleCallback)
        IJBle.instance().destroy()
    }

    /**
     * Only the Bluetooth enable request is handled; bleMode chooses which action to rerun after
     * the user grants it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BLE.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                //打开蓝牙成功
                when (bleMode) {
                    BLE_MODE_START -> {
                        startScanBle(true)
                    }
                    BLE_MODE_CONNECT_EXIST -> {
                        //连接已经存在的
                        connectExitDevice()
                    }
                    BLE_MODE_CONNECT_ONE -> {
                        connectOne()
                    }
                    BLE_MODE_SEARCH_NEW -> {
                        searchNew()
                    }
                }
            } else {
                //拒绝打开蓝牙
                RDialog.hide()
                // On refusal the loading dialog is hidden and the user is asked to turn Bluetooth
                // on by hand; bleMode keeps its value.
                Tip.tip("请手动打开蓝牙")
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    private fun showBindSuccessDialog() {
        // Stored in noticeDialog without a guard, so it replaces the reference the other notice
        // dialogs check.
        noticeDialog = RDialog.build(mAttachContext)
            .setContentLayoutId(R.layout.dialog_notice)
            .setDialogBgColor(android.R.color.transparent)
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                    dialogViewHolder.click(R.id.sure_view, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            switchHandleMode(MODE_SET)
                            dialog.dismiss()
                        }
                    })
                }
            }).showAlertDialog()
    }

    @SuppressLint("ResourceAsColor")
    private fun noticeCheckIn() {
        Log.w("lxh", "isSameDay:${TimeUtils.isSameDay(IJBle.instance().lastNotifyTime)}")
        if (noticeDialog != null) {
            if (noticeDialog!!.isShowing) {
                return
            }
        }
        // Nothing is shown when no device is connected or when the last notice was today. For
        // example, a second successful connect on the same day returns here.
        if (IJBle.instance().connectCount < 1 || TimeUtils.isSameDay(IJBle.instance().lastNotifyTime)) {
            return
        }
        // The time is stored before the dialog opens, so the prompt appears at most once per day
        // even if it is dismissed.
        IJBle.instance().setLastNotifyTime()
        RDialog.build(mAttachContext)
            .setContentLayoutId(R.layout.dialog_notice_checkin)
            .setDialogBgColor(android.R.color.transparent)
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                    dialogViewHolder.click(R.id.sure_view, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The confirm button opens the check-in web page in IJWebFragment,
                            // with the logged-in user's id in the query.
                            IJWebFragment.start(parentFragmentManager(),"https://checkin.example/app/index.html#/?userId=${LoginHelper.getUserInfo().userId}&openId=userId")
                            dialog.dismiss()
                        }
                    })
                    dialogViewHolder.click(R.id.cancel_view, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                        }
                    })
                }
            }).showAlertDialog()

    }

    /**
     * The dialog is 55% of the screen width; a 1080-pixel-wide screen gives (1080 × 0.55).toInt()
     * = 594 pixels.
     */
    private fun showLoadDialog(noticeStr: String) {
        loadingDialog = RDialog.build(mAttachContext)
            .setContentLayoutId(R.layout.ble_loading_layout)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setDialogWidth((ScreenUtil.getScreenWidth() * 0.55).toInt())
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                    val tvLoadingTip = dialogViewHolder.tv(R.id.tv_loading_tip)
                    tvLoadingTip.text = noticeStr
                }
            })
            .showAlertDialog()
    }

    @SuppressLint("ResourceAsColor")
    private fun showConnectFailDialog() {
        if (noticeDialog != null) {
            if (noticeDialog!!.isShowing) {
                return
            }
        }
        // The search-fail branch below is chosen by bleMode, so this dialog depends on the flow
        // that started the connection.
        var content = getString(R.string.notice_connect_fail)
        val title = getString(R.string.connect_fail)
        // A failed search swaps in the search-fail message but keeps the connect-fail title.
        if (bleMode == BLE_MODE_SEARCH_NEW) {
            content = getString(R.string.search_fail)
            getString(R.string.search_fail_tip)
        }
        // Assigned to noticeDialog so that the guard above and the other notice dialogs see it
        // while it is showing.
        noticeDialog = RDialog.build(mAttachContext)
            .setContentLayoutId(R.layout.dialog_connect_fail)
            .setDialogBgColor(android.R.color.transparent)
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                    dialogViewHolder.tv(R.id.content_title).text = title
                    dialogViewHolder.tv(R.id.content_view).text = content
                    dialogViewHolder.click(R.id.sure_view, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                        }
                    })
                }
            })
            .showAlertDialog()
    }

    @SuppressLint("ResourceAsColor")
    private fun showDeleteDeviceDialog(deviceBean: DeviceBean?, isRemovedAll: Boolean) {
        RDialog.build(mAttachContext)
            .setContentLayoutId(R.layout.dialog_delete_layout)
            .setDialogBgColor(android.R.color.transparent)
            .setInitListener(object : RDialog.OnInitListener() {
                override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                    dialogViewHolder.click(R.id.tv_delete, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            IJBle.instance().deleteHistory(deviceBean, isRemovedAll)
                            dialog.dismiss()
                        }
                    })
                    dialogViewHolder.click(R.id.cancel_view, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                        }
                    })
                }
            }).showAlertDialog()
    }


    /**
     * An inner class, so every bind reads the fragment's current handleMode and selectorList; it
     * relies on switchHandleMode refreshing all rows.
     */
    inner class ResultAdapter(context: Context) : RBaseAdapter<DeviceBean>(context) {
        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.item_equipment
        }

        override fun onBindView(holder: RBaseViewHolder, position: Int, dataBean: DeviceBean?) {
            bindDeviceView(holder, position, dataBean)
        }

        protected fun bindDeviceView(holder: RBaseViewHolder, position: Int, device: DeviceBean?) {
            device?.apply {
                // The checkbox appears only on connected rows: in bind mode for unbound devices,
                // and in unbind mode for every connected device. For example, a bound connected
                // device in bind mode has no checkbox.
                holder.visible(
                    R.id.check_box,
                    ((handleMode == MODE_BIND && !isBind) || handleMode == MODE_UNBIND) && isConnected
                )
                // Disconnected rows show the delete and reconnect buttons instead.
                holder.visible(R.id.delete_device, !isConnected)
                holder.visible(R.id.btn_connect_device, !isConnected)
                // The battery bar needs a connected device with a positive reading.
                holder.visible(R.id.battery, isConnected && showElectricity.toInt() > 0)
                // The checked state is restored from selectorList on every bind, so recycled rows
                // do not keep a stale tick.
                holder.cb(R.id.check_box).isChecked = selectorList.contains(this)
                // The default name color is set first; disconnected rows and temperature_mode 0
                // then switch to the dark text color below.
                holder.tv(R.id.tv_equipment_code).setTextColor(resources.getColor(R.color.color_16cccf))
                holder.tv(R.id.tv_equipment_code).text = IJBle.getDeviceShowName(device.mac)
                // Time and temperature are hidden for unbound devices in bind mode, for connected
                // devices in unbind mode, and for disconnected devices.
                val isUnbindModel = handleMode == MODE_BIND && !isBind
                val connectedModel = handleMode == MODE_UNBIND && device.isConnected
                if (isUnbindModel || connectedModel || !device.isConnected) {
                    holder.gone(R.id.tv_time)
                    holder.gone(R.id.tv_time1)
                    holder.gone(R.id.tv_temperature1)
                    holder.gone(R.id.tv_temperature)
                } else {
                    holder.visible(R.id.tv_time)
                    holder.visible(R.id.tv_time1)
                    holder.visible(R.id.tv_temperature1)
                    holder.visible(R.id.tv_temperature)
                }
                if (!isConnected) {
                    holder.tv(R.id.tv_equipment_code)
                        .background = getDrawable(context, R.drawable.icon_bt_bg_time_out)
                    holder.tv(R.id.tv_equipment_code)
                        .setTextColor(resources.getColor(R.color.base_text_color_dark))
                } else {
                    holder.tv(R.id.tv_time).text = device.showTimeRe
                    holder.tv(R.id.tv_temperature).text = device.showTemperature
                    // temperature_mode picks the name background. 0 is shown as "未工作", with the
                    // time-out background and dark text; 1 to 3 choose low, middle and high. Other
                    // values leave the background unchanged.
                    if (device.temperature_mode == 0) {
                        holder.tv(R.id.tv_time).text = "未工作"
                        holder.gone(R.id.tv_time1)
                        holder.tv(R.id.tv_equipment_code)
                            .background = getDrawable(context, R.drawable.icon_bt_bg_time_out)
                        holder.tv(R.id.tv_equipment_code)
                            .setTextColor(resources.getColor(R.color.base_text_color_dark))
                    } else if (device.temperature_mode == 1) {
                        holder.tv(R.id.tv_equipment_code)
                            .background = getDrawable(context, R.drawable.icon_bt_bg_low)
                    } else if (device.temperature_mode == 2) {
                        holder.tv(R.id.tv_equipment_code)
                            .background = getDrawable(context, R.drawable.icon_bt_bg_middle)
                    } else if (device.temperature_mode == 3) {
                        holder.tv(R.id.tv_equipment_code)
                            .background = getDrawable(context, R.drawable.icon_bt_bg_high)
                    }
                }
                // Readings of 80 or more show as 100; lower readings are scaled by 1.2 and
                // truncated. For example, 50 gives 60, and 79 gives 94.
                var batteryLevel = 0
                val electricityValue = showElectricity.toInt()
                if (electricityValue >= 80) {
                    batteryLevel = 100
                } else {
                    batteryLevel = (electricityValue.toDouble() * 1.2).toInt()
                }
                holder.v<ProgressBar>(R.id.battery).progress = batteryLevel
                // A row tap opens settings for that single device, only in MODE_SET and only when
                // the device is connected.
                holder.clickItem(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (handleMode == MODE_SET && device.isConnected) {
                            FHelper.build(parentFragmentManager())
                                .showFragment(SetAllFragment::class.java)
                                .setArgs("key_list", arrayListOf<DeviceBean>().apply { add(device) })
                                .doIt()
                        }
                    }
                })
                //选择要设置的设备,用于绑定/解绑
                holder.click(R.id.check_box, object : View.OnClickListener {
                    // Reads the checkbox's new state. A device is added only if it is connected
                    // and not already in the list, so no duplicates appear; unticking removes it.
                    override fun onClick(view: View?) {
                        val checkBox = view as CompoundButton
                        if (checkBox.isChecked) {
                            if (!selectorList.contains(device) && device.isConnected) {
                                selectorList.add(device)
                            }
                        } else {
                            selectorList.remove(device)
                        }
                    }
                })
                // Delete is offered only for disconnected devices and goes through the
                // confirmation dialog for that single device.
                holder.click(R.id.delete_device, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (!device.isConnected) {
                            showDeleteDeviceDialog(device, false)
                        }
                    }
                })
                // Stores the device in connectingBean before connectOne, which needs it both now
                // and on the Bluetooth-enabled retry.
                holder.click(R.id.btn_connect_device, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (!device.isConnected) {
                            //如果还没连上
                            //单独连接这个
                            connectingBean = device
                            connectOne()
                        }
                    }
                })
                // A tap on the name either reconnects a disconnected device or, in MODE_SET, opens
                // settings for a connected one; the two conditions cannot both hold.
                holder.click(R.id.tv_equipment_code, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (!device.isConnected) {
                            //如果还没连上
                            //单独连接这个
                            connectingBean = device
                            connectOne()
                        }
                        if (handleMode == MODE_SET && device.isConnected) {
                            FHelper.build(parentFragmentManager())
                                .showFragment(SetAllFragment::class.java)
                                .setArgs("key_list", arrayListOf<DeviceBean>().apply { add(device) })
                                .doIt()
                        }
                    }
                })
            }
        }
    }

    /**
     * The MODE values are stored in handleMode and compared by the layouts and the adapter. The
     * BLE_MODE values are stored in bleMode and dispatched in onActivityResult.
     */
    companion object {
        /**绑定模式选择*/
        const val MODE_BIND = 0
        /**设置模式选择*/
        const val MODE_SET = 1
        /**解绑模式选择*/
        const val MODE_UNBIND = 2
        /**
         * Values of bleMode.
         */
        const val BLE_MODE_START = 1
        const val BLE_MODE_CONNECT_EXIST = 2
        const val BLE_MODE_CONNECT_ONE = 4
        const val BLE_MODE_SEARCH_NEW = 3
    }
}
