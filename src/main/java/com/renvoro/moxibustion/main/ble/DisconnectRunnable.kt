/*
 * Runnable that, when run, disconnects one device through IJBle, so the disconnect can be posted
 * for later.
 */
package com.renvoro.moxibustion.main.ble

import com.renvoro.moxibustion.helper.IJBle
import com.renvoro.moxibustion.http.bean.DeviceBean

class DisconnectRunnable(val device: DeviceBean): Runnable{

    override fun run() {
        IJBle.instance().disconnect(device, true)
    }
}
