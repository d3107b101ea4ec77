/*
 * Lets the user pick among the devices that are connected when the screen opens and send one time
 * and one temperature to all of them. Devices passed in the arguments start selected. Each
 * selection change refreshes the tip line, the slider colours and the select-all box, and the
 * first build also loads the first selected device's values into the sliders. Finish writes to
 * each selected device on an io thread and asks for confirmation above 50; cancel disconnects the
 * selection. A BLE callback, added on view init and removed in onDestroy, updates or drops rows as
 * devices change.
 */
package com.renvoro.moxibustion.main.ble

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import com.angcyo.ble.HEX
import com.angcyo.uiview.less.kotlin.getDrawable
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RModelAdapter
import com.angcyo.uiview.less.utils.RDialog
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.helper.IJBle
import com.renvoro.moxibustion.helper.Temp
import com.renvoro.moxibustion.http.bean.DeviceBean
import com.renvoro.moxibustion.tts.CloudTTS
import com.warkiz.widget.IndicatorSeekBar
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Subscription

class SetAllFragment : BaseIJTitleFragment() {
    companion object {
        /**
         * Argument key for a parcelable DeviceBean list that becomes the initial selection.
         */
        const val KEY_LIST = "key_list"
    }

    /**
     * Null until the first confirmation above 50 is needed, then kept and re-shown instead of
     * being rebuilt.
     */
    var noticeDialog: AlertDialog? = null
    /**
     * Holds (0, 0) until a finish tap above 50 stores its temperature and time for the dialog's OK
     * handler.
     */
    var noticeValues = Pair(0, 0)

    val deviceAdapter by lazy { DeviceAdapter(mAttachContext) }
    /**
     * Preselected devices from the arguments; they are added to the adapter's selection after its
     * data is filled.
     */
    var selectorList: MutableList<DeviceBean> = ArrayList()
    /**
     * Filled once, when the view is built; later device changes edit the adapter rows, not this
     * list.
     */
    var connectList: MutableList<DeviceBean> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no list, selectorList stays empty and no row starts selected.
        arguments?.let {
            val deviceList = it.getParcelableArrayList<DeviceBean>(KEY_LIST)
            deviceList?.let { list -> selectorList.addAll(list) }
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_set_all
    }

    override fun getFragmentTitle(): String {
        return "设置"
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        deviceAdapter.addOnModelChangeListener(object : RModelAdapter.SingleChangeListener() {
            override fun onSelectorChange(selectorIndexList: MutableList<Int>) {
                super.onSelectorChange(selectorIndexList)
                onAdapterSelectorChange(false)
            }
        })
        val recyclerView = baseViewHolder.rv(R.id.recycler_view)
        recyclerView.adapter = deviceAdapter
        // Only devices that are already connected at this moment get a row.
        IJBle.instance().showList.forEach {
            if (it.isConnected) {
                connectList.add(it)
            }
        }
        // A copy is passed, so the adapter and connectList do not share one list object.
        deviceAdapter.resetData(ArrayList(connectList))
        deviceAdapter.allSelector.addAll(selectorList)
        // isInit true makes this first refresh also load the first selected device's time and
        // temperature into the sliders and labels.
        onAdapterSelectorChange(true)

        val timeSeekBar = baseViewHolder.v<IndicatorSeekBar>(R.id.timeSeekBar)
        val temperatureSeekBar = baseViewHolder.v<SeekBar>(R.id.temperatureSeekBar)
        val temperatureView = baseViewHolder.tv(R.id.tv_temperature)
        val timeView = baseViewHolder.tv(R.id.tv_time)
        val selectorTip = baseViewHolder.tv(R.id.selector_device_tip_view)

        timeSeekBar.setOnSeekChangeListener(TimeSeekListener(timeView))
        temperatureSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps progress 0..100 onto 39..60 and truncates. For example, progress 50 gives
                // 10.5 + 39 = 49.5, shown as 49, and progress 100 gives 60.
                val temp = (progress * 21f / 100 + 39).toInt()
                temperatureView.text = "$temp"
                // The three bands (below 47, 47 to 53, above 53) cover every integer, so exactly
                // one thumb and tip background is applied.
                when {
                    temp < 47 -> {
                        seekBar.thumb = getDrawable(this, R.drawable.icon_seekbar)
                        selectorTip.background = getDrawable(context, R.drawable.ble_set_bg)
                    }
                    temp in 47..53 -> {
                        seekBar.thumb = getDrawable(this, R.drawable.icon_seekbar_middle)
                        selectorTip.background = getDrawable(context, R.drawable.ble_set_middle_bg)
                    }
                    temp > 53 -> {
                        seekBar.thumb = getDrawable(this, R.drawable.icon_seekbar_high)
                        selectorTip.background = getDrawable(context, R.drawable.ble_set_high_bg)
                    }

                }
            }
        })

        baseViewHolder.view(R.id.cb_set_all).setOnClickListener {
            // The box's state after the click decides whether every row is selected or every row
            // is cleared.
            if ((it as CheckBox).isChecked) {
                deviceAdapter.setSelectorAll(baseViewHolder.rv(R.id.recycler_view), R.id.tv_equipment_code)
            } else {
                deviceAdapter.unSelectorAll(baseViewHolder.rv(R.id.recycler_view), R.id.tv_equipment_code)
            }
        }
        baseViewHolder.click(R.id.finish_view, View.OnClickListener {
            // The values sent are the integers shown in the two labels, not the raw slider
            // progress.
            noticeTemperature(temperatureView.text.toString().toInt(), timeView.text.toString().toInt())
        })
        baseViewHolder.click(R.id.cancel_view) {
            // When every row is selected, all devices are disconnected in one call and the screen
            // closes after a post. Otherwise each selected device gets its own posted disconnect
            // and the screen closes at once.
            if (deviceAdapter.isSelectorAll()) {
                IJBle.instance().disconnectAll(true)
                baseViewHolder.post {
                    backFragment()
                }
                // Pending notifications are cleared only on the select-all path.
                CloudTTS.getInstance().clearNotify()
            } else {
                deviceAdapter.selectorData.forEach {
                    // Each disconnect runs later on the view's queue, after this click handler has
                    // returned.
                    baseViewHolder.post (DisconnectRunnable(it))
                }
                backFragment()
            }
        }

        IJBle.instance().addBleCallback(bleCallback)
    }

    @SuppressLint("ResourceAsColor")
    private fun noticeTemperature(temperatureInt: Int, timeInt: Int) {
        // Above 50 the user must confirm a dialog before any write. The dialog is built once and
        // only re-shown on later taps; its OK writes the values of the latest tap.
        if (temperatureInt > 50) {
            noticeValues = Pair(temperatureInt, timeInt)
            if (noticeDialog == null) {
                noticeDialog = RDialog.build(mAttachContext)
                    .setContentLayoutId(R.layout.dialog_notice_temperature)
                    .setCanceledOnTouchOutside(false)
                    .setDialogBgColor(android.R.color.transparent)
                    .setInitListener(object : RDialog.OnInitListener() {
                        override fun onInitDialog(dialog: Dialog, dialogViewHolder: RBaseViewHolder) {
                            // The high-temperature warning is spoken from the dialog's init
                            // listener, where the OK button is also wired.
                            CloudTTS.getInstance().bleTTS(
                                getString(R.string.high_temperature_tts),
                                "TTS_TYPE_HIGH_TEMPERATURE",
                                "A1"
                            )
                            // Only OK is wired here, and touches outside do not close the dialog.
                            // OK dismisses the dialog first and then starts the write.
                            dialogViewHolder.click(R.id.ok_view, View.OnClickListener { v ->
                                dialog.dismiss()
                                set(noticeValues.first, noticeValues.second)
                            })
                        }
                    })
                    .showAlertDialog()
            } else if (!noticeDialog!!.isShowing) {
                noticeDialog!!.show()
            }
        } else {
            set(temperatureInt, timeInt)
        }
    }

    /**
     * Writes time and then temperature to every selected device on an io thread and then asks each
     * device for a read-back. A progress dialog shows from subscription until completion or error,
     * and both of those outcomes hide it and close the screen.
     */
    private fun set(temperatureInt: Int, timeInt: Int) {
        Flowable.create(FlowableOnSubscribe<String> {
            deviceAdapter.selectorData.forEach {
                // True only for exactly 60, the top of the slider range (progress 100 gives 21 +
                // 39).
                it.isSetMaxTemp = temperatureInt == 60
                // The UI value is converted per device version, so the same setting can become
                // different raw values on different devices.
                val value = Temp.getUIToSetTemp(temperatureInt, it.version)
                // Each command is built by IJBle.cmd from its code and a one-byte hex string.
                // toByte keeps the low 8 bits, and the time range 1..60 fits in them.
                IJBle.write(it.device, IJBle.cmd("A4", HEX.hexString(byteArrayOf((timeInt).toByte()))), null)
                IJBle.write(it.device, IJBle.cmd("A2", HEX.hexString(byteArrayOf((value).toByte()))), null)
                // This loop runs on an io thread, so nothing in it may touch views.
                IJBle.readTimeDndTemperature(it.device)
            }
            // No item is ever emitted; the flow ends only by completing here or by an exception
            // thrown in the loop.
            it.onComplete()
        }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : FlowableSubscriber<String> {
            override fun onSubscribe(s: Subscription) {
                // Runs on the subscribing thread, which is the click's main thread, before the io
                // work starts.
                RDialog.flow(mAttachContext)
            }

            override fun onNext(t: String?) {

            }

            // Errors end the same way as success: the progress dialog is hidden and the screen
            // closes, with no message shown.
            override fun onError(t: Throwable?) {
                RDialog.hide()
                backFragment()
            }

            override fun onComplete() {
                RDialog.hide()
                backFragment()
            }

        })

    }

    /**
     * Rebuilds the tip text, the thumb and tip colours and the select-all box from the adapter's
     * current selection. isInit additionally seeds the sliders and labels.
     */
    private fun onAdapterSelectorChange(isInit: Boolean) {
        val selectorTip = baseViewHolder.tv(R.id.selector_device_tip_view)
        val temperatureView = baseViewHolder.tv(R.id.tv_temperature)
        val timeView = baseViewHolder.tv(R.id.tv_time)
        val timeSeekBar = baseViewHolder.v<IndicatorSeekBar>(R.id.timeSeekBar)
        val temperatureSeekBar = baseViewHolder.v<SeekBar>(R.id.temperatureSeekBar)
        // Shadows the field of the same name; this is the adapter's live selection, not the
        // argument list.
        val selectorList = deviceAdapter.selectorData
        if (selectorList.isEmpty()) {
            selectorTip.text = ""
            baseViewHolder.cb(R.id.cb_set_all).isChecked = false
        } else {
            val strB = StringBuilder()
            val selectorData = selectorList[0]
            // With several devices, every name is followed by "、", including the last, so devices
            // A and B show as "A、B、".
            if (selectorList.size > 1) {
                selectorList.forEach {
                    strB.append(it.showName)
                    strB.append("、")
                }
            } else {
                strB.append(selectorData.showName)
            }
            // Colours follow the first selected device's mode 1, 2 or 3. Any other mode leaves the
            // current drawables unchanged.
            if (selectorData.getTemperature_mode() == 1) {
                temperatureSeekBar.thumb = getDrawable(this, R.drawable.icon_seekbar)
                selectorTip.background = getDrawable(context, R.drawable.ble_set_bg)
            } else if (selectorData.getTemperature_mode() == 2) {
                temperatureSeekBar.thumb = getDrawable(this, R.drawable.icon_seekbar_middle)
                selectorTip.background = getDrawable(context, R.drawable.ble_set_middle_bg)
            } else if (selectorData.getTemperature_mode() == 3) {
                temperatureSeekBar.thumb = getDrawable(this, R.drawable.icon_seekbar_high)
                selectorTip.background = getDrawable(context, R.drawable.ble_set_high_bg)
            }
            selectorTip.text = strB.toString()
            baseViewHolder.cb(R.id.cb_set_all).isChecked = deviceAdapter.isSelectorAll()

            // Only the first build seeds the sliders, so later selection changes keep the user's
            // slider edits.
            if (isInit) {
                // Reverses TimeSeekListener's mapping: 30 gives progress 50, which that listener
                // shows as 30. Non-numeric text counts as 0.
                timeSeekBar.setProgress((selectorData.showTimeRe.toIntOrNull() ?: 0) / 60f * 100)
                val temp = (selectorData.showTemperature.toIntOrNull() ?: 0) - 39
                // Reverses the temperature mapping: 60 gives 21 / 21 * 100 = 100, and 39 gives 0.
                // SeekBar.setProgress notifies onProgressChanged when the progress changes, and
                // that listener may rewrite the label.
                temperatureSeekBar.setProgress((temp / 21f * 100).toInt())
                timeSeekBar.customTickTexts(arrayOf("1", "10", "20", "30", "40", "50", "60"))
                timeView.text = selectorData.showTimeRe
                // Set after the sliders, so the device's own strings replace any text the slider
                // listeners wrote.
                temperatureView.text = selectorData.showTemperature
            }


        }
    }

    /**
     * Multi-select list of devices. Each row shows the time, temperature and name, and the name
     * view carries the selected state.
     */
    inner class DeviceAdapter(mAttachContext: Context) : RModelAdapter<DeviceBean>(mAttachContext) {
        init {
            setModel(RModelAdapter.MODEL_MULTI)
        }

        override fun onBindCommonView(holder: RBaseViewHolder, position: Int, bean: DeviceBean?) {
            bean?.let {
                val timeView = holder.tv(R.id.tv_time)
                timeView.text = it.showTimeRe
                val temperatureView = holder.tv(R.id.tv_temperature)
                temperatureView.text = it.showTemperature
                val equipmentCodeView = holder.tv(R.id.tv_equipment_code)
                equipmentCodeView.text = it.showName
                // A tap anywhere on the row is forwarded to the name view, so both kinds of tap
                // reach setSelectorPosition.
                holder.clickItem(View.OnClickListener {
                    holder.clickView(R.id.tv_equipment_code)
                })
                holder.click(R.id.tv_equipment_code, View.OnClickListener { this.setSelectorPosition(position) })
            }
        }

        override fun onBindModelView(itemPosition: Int, isSelected: Boolean, holder: RBaseViewHolder, itemViewType: Int, itemData: DeviceBean?) {
            super.onBindModelView(itemPosition, isSelected, holder, itemViewType, itemData)
            val equipmentCodeView = holder.tv(R.id.tv_equipment_code)
            // Selection is shown through the name view's selected state, which the item layout can
            // style.
            equipmentCodeView.isSelected = isSelected
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.item_set_equipment
        }
    }

    /**
     * Added at the end of onInitBaseView and removed in onDestroy.
     */
    var bleCallback: IJBle.BleCallback = object : IJBle.BleCallback() {

        override fun onDeviceChange(deviceBean: DeviceBean) {
            super.onDeviceChange(deviceBean)
            deviceAdapter.notifyItemChanged(deviceBean)
        }

        override fun onDeviceRemoved(deviceBean: DeviceBean) {
            super.onDeviceRemoved(deviceBean)
            // When IJBle's whole show list is empty, the screen closes. Otherwise only the removed
            // device's row is deleted.
            if (IJBle.instance().showList.isEmpty()) {
                backFragment()
            } else {
                deviceAdapter.deleteItem(deviceBean)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        IJBle.instance().removeBleCallback(bleCallback)
    }
}
