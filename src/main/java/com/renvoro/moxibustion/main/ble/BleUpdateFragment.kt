/*
 * Lists the devices that IJBle reports as needing a firmware update and runs a Nordic DFU update
 * for the one the user taps. Tapping shows a non-cancelable progress dialog and asks IJBle to send
 * the update; IJBle's update callback then hands back the scanned BleDevice, which
 * startUpdateService turns into a DfuService intent carrying the OTA zip path. DFU progress and
 * error broadcasts come back through a local receiver into updateProgressBar, which fills the
 * dialog, shows an error tip, swaps to a success dialog or reconnects the device. The receiver is
 * registered from onInitBaseView and unregistered in onDestroyView, and updateDeviceBean carries
 * the chosen device from the tap to the end of the update.
 */
package com.renvoro.moxibustion.main.ble

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.angcyo.uiview.less.kotlin.visible
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.widget.SimpleProgressBar
import com.renvoro.moxibustion.DfuService
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.helper.CheckDeviceUtil
import com.renvoro.moxibustion.helper.IJBle
import com.renvoro.moxibustion.http.bean.DeviceBean
import com.clj.fastble.data.BleDevice
import no.nordicsemi.android.dfu.DfuBaseService

class BleUpdateFragment : BaseIJTitleFragment() {

    /**
     * Rebuilt on each startUpdate; updateProgressBar dismisses it on error or when DFU reaches the
     * disconnecting stage.
     */
    var loadingDialog: AlertDialog? = null
    var successDialog: AlertDialog? = null
    /**
     * These view references, with the next three, are filled only by the loading dialog's init
     * listener, so they stay null until the first update starts and the safe calls in
     * updateProgressBar drop progress until then.
     */
    var progressBar: SimpleProgressBar? = null
    var loadingProgress: ProgressBar? = null
    var update_percent: TextView? = null
    var update_progress_layout: View? = null

    private val ACTION_GATT_SERVICES_DISCOVERED = "com.light.ble.service.ACTION_GATT_SERVICES_DISCOVERED"
    private val ACTION_DATA_AVAILABLE = "com.light.ble.service.ACTION_DATA_AVAILABLE"
    /**
     * Bound to the main looper so work posted from BLE or scan callbacks touches views on the UI
     * thread.
     */
    var mHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Only one update is tracked at a time; a second startUpdate overwrites it, and the success
     * dialog and reconnect then act on the newer device.
     */
    var updateDeviceBean: DeviceBean? = null
    /**
     * Registered with IJBle in initData. When onScanFinish passes a null device, no service is
     * started and the loading dialog stays open.
     */
    var updateCallback: IJBle.UpdateCallback = object : IJBle.UpdateCallback() {
        override fun onScanFinish(bleDevice: BleDevice?) {
            super.onScanFinish(bleDevice)
            if (bleDevice != null)
                startUpdateService(bleDevice)
        }
    }

    /**
     * Lazy so mAttachContext is read on first use in onInitBaseView rather than at construction.
     */
    val bleDeviceAdapter: BleDeviceAdapter by lazy {
        BleDeviceAdapter(mAttachContext)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.ble_update_fragment
    }

    override fun getFragmentTitle(): String {
        return "设备升级"
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)

        baseViewHolder.rv(R.id.ble_recycler_view).adapter = bleDeviceAdapter
        // The adapter gets IJBle's needUpdateDevice list, the same list the success dialog later
        // edits.
        bleDeviceAdapter.resetData(IJBle.instance().needUpdateDevice)

        initData()
    }

    private fun initData() {
        // Runs on every view creation, so the registration below pairs one-to-one with the
        // unregistration in onDestroyView.
        IJBle.instance().setUpdateCallback(updateCallback)
        //升级的Receiver
        val intentFilter = IntentFilter()
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS")
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR")
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(ACTION_DATA_AVAILABLE)
        val localBroadcastManager = LocalBroadcastManager.getInstance(mAttachContext)
        localBroadcastManager.registerReceiver(mDfuUpdateReceiver, intentFilter)
    }

    /**
     * The dialog is shown before sendUpdate so its progress views exist by the time DFU broadcasts
     * arrive.
     */
    fun startUpdate(deviceBean: DeviceBean?) {
        showLoadingDialog()
        updateDeviceBean = deviceBean
        IJBle.instance().sendUpdate(deviceBean)
    }

    /**
     * Runs when IJBle's scan finishes. With no OTA file name the update ends as an error. The
     * intent is built and started on the main looper whatever thread the scan callback uses.
     */
    fun startUpdateService(bleDevice: BleDevice) {
        val bleOtaFileName = CheckDeviceUtil.getInstance().bleOtaFileName
        if (bleOtaFileName != null)
            mHandler?.post {
                val context = mAttachContext
                val service = Intent(context, DfuService::class.java)
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", bleDevice.name)
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", bleDevice.mac)
                // The mime type marks the file at bleOtaFileName as a zip package for the DFU
                // service.
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip")
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", bleOtaFileName)
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4)
                context.startService(service)
            }
        else
            mHandler?.post { updateProgressBar(0, true) }
    }

    //广播接收者
    private val mDfuUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS" == action) {
                // A missing extra defaults to 0; with error false that matches no branch in
                // updateProgressBar, so nothing changes.
                val progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0)
                updateProgressBar(progress, false)
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR" == action) {
                intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0)
                // Every error broadcast reaches updateProgressBar as progress 0 with the error
                // flag set, which the else branch turns into the error tip.
                updateProgressBar(0, true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in initData.
        LocalBroadcastManager.getInstance(mAttachContext).unregisterReceiver(mDfuUpdateReceiver)
    }

    private fun showLoadingDialog() {
        // Non-cancelable both by back press and by outside touch, so it only closes through
        // updateProgressBar.
        loadingDialog = RDialog.build(mAttachContext)
                .setContentLayoutId(R.layout.ble_update_progress_dialog)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setInitListener { dialog, viewHolder ->
                    update_progress_layout = viewHolder.v(R.id.update_progress_layout)
                    loadingProgress = viewHolder.v(R.id.dfu_loading)
                    progressBar = viewHolder.v(R.id.update_progress)
                    update_percent = viewHolder.tv(R.id.update_percent)
                }
                .showAlertDialog()
    }

    @SuppressLint("ResourceAsColor")
    private fun showSuccessDialog() {

        // Shown after DFU reports the disconnecting stage; confirming it removes the finished
        // device from the list.
        successDialog = RDialog.build(mAttachContext)
                .setContentLayoutId(R.layout.dialog_notice)
                .setDialogBgColor(android.R.color.transparent)
                .setInitListener { dialog, viewHolder ->
                    viewHolder.click(R.id.sure_view, View.OnClickListener {
                        dialog.dismiss()
                        // Removed from both the adapter and IJBle's shared list, so the device
                        // does not reappear when this fragment is rebuilt from that list.
                        bleDeviceAdapter.deleteItem(updateDeviceBean)
                        IJBle.instance().needUpdateDevice.remove(updateDeviceBean)
                        // When the last device is gone, the page's tip text is replaced with a
                        // no-devices message.
                        if (bleDeviceAdapter.getAllDataCount() == 0) {
                            baseViewHolder.tv(R.id.tv_update_tip).setText("暂时没有可升级的设备噢~")
                        }
                    })
                    viewHolder.tv(R.id.content_view).setText("升级成功")
                    viewHolder.tv(R.id.content_view2).setText("快去体验一下新版本吧!")
                }
                .showAlertDialog()
    }

    private fun updateProgressBar(progress: Int, error: Boolean) {
        // PROGRESS_DISCONNECTING (-5) closes the loading dialog and shows the success dialog, and
        // PROGRESS_COMPLETED (-6) reconnects to updateDeviceBean. Neither value is checked against
        // the error flag, so order matters: an error always arrives here as 0 and falls through to
        // the else branch.
        when (progress) {
            DfuBaseService.PROGRESS_DISCONNECTING -> {
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.dismiss()
                }
                showSuccessDialog()
            }
            DfuBaseService.PROGRESS_COMPLETED -> {
                IJBle.instance().connectDevice(updateDeviceBean)
            }
            else -> {
                if (error) {
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.dismiss()
                    }
                    RDialog.tip(mAttachContext, "升级出错，请稍后重试！")
                } else if (progress > 0 && isAdded) {
                    update_progress_layout?.let { update_progress_layout!!.visible() }
                    progressBar?.setProgress(progress)
                    update_percent?.setText(getString(R.string.progress, progress))
                }
            }
        }
    }

    /**
     * An inner class so item clicks can call the fragment's startUpdate.
     */
    inner class BleDeviceAdapter(context: Context) : RBaseAdapter<Any>(context) {

        override fun onBindView(holder: RBaseViewHolder, position: Int, bean: Any?) {
            // Items are expected to be DeviceBean, because the adapter is filled from
            // needUpdateDevice; any other type would fail this cast.
            bindDevice(holder, position, bean as DeviceBean?)
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.item_equipment
        }

        protected fun bindDevice(holder: RBaseViewHolder, position: Int, device: DeviceBean?) {
            // These gone calls hide the parts of the shared item_equipment layout that an update
            // list does not use.
            holder.gone(R.id.check_box)
            holder.gone(R.id.delete_device)
            holder.gone(R.id.battery)
            holder.gone(R.id.tv_time)
            holder.gone(R.id.tv_time1)
            holder.gone(R.id.tv_temperature1)
            holder.gone(R.id.tv_temperature)

            if (device != null) {
                holder.tv(R.id.btn_connect_device).text = "升级"
                holder.visible(R.id.btn_connect_device)
                // The label is derived from the device MAC through IJBle rather than from a stored
                // name.
                holder.tv(R.id.tv_equipment_code).text = IJBle.getDeviceShowName(device.mac)
                // Both the button and the device label start the same update for this row's
                // device.
                holder.click(R.id.btn_connect_device, View.OnClickListener {
                    startUpdate(device)
                })
                holder.click(R.id.tv_equipment_code, View.OnClickListener {
                    startUpdate(device)
                })

            }
        }
    }
}
