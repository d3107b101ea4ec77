/*
 * Converts between a device's setting value and the displayed temperature using a linear formula.
 * isOldDevice picks one pair of coefficients or the other, and the getUI methods only forward to
 * these conversions.
 */
package com.renvoro.moxibustion.helper

object Temp {

    fun getSettingTemperature(temp: Int, deviceVersion: Long): Int {
        return if (isOldDevice(deviceVersion)) {
            Math.round(((temp - 1.67f) / 0.83f).toDouble()).toInt()
        } else {
            Math.round(((temp - 3f) / 0.76f).toDouble()).toInt()
        }
    }

    fun getShowTemperature(temp: Int, deviceVersion: Long): Int {
        return if (isOldDevice(deviceVersion)) {
            // Example for an old device: 40 shows as round(40*0.83+1.72)=35, and 35 converts back
            // to round((35-1.67)/0.83)=40.
            Math.round(temp * 0.83 + 1.67 + 0.05).toInt()
        } else {
            Math.round(temp * 0.76 + 3 + 0.05).toInt()
        }
    }

    fun getUIShowTemp(temp: Int, deviceVersion: Long): Int {
        return getShowTemperature(temp, deviceVersion)
    }

    fun getUIToSetTemp(uiShowTemp: Int, deviceVersion: Long): Int {
        return getSettingTemperature(uiShowTemp, deviceVersion)
    }

    fun isOldDevice(version: Long): Boolean {
        return version <= 190101
    }
}
