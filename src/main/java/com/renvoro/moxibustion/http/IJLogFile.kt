/*
 * Writes log text through RLogFile.logFile into one of three files, chosen by which method is
 * called.
 */
package com.renvoro.moxibustion.http

import com.angcyo.uiview.less.utils.RLogFile

object IJLogFile {
    fun http(data: String) {
        RLogFile.logFile("http.log", data)
    }

    fun js(data: String) {
        RLogFile.logFile("js.log", data)
    }

    fun ble(data: String) {
        RLogFile.logFile("ble.log", data)
    }
}
