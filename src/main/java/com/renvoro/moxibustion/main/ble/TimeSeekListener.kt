/*
 * Keeps a label in step with the time slider, writing the mapped value both while dragging and on
 * release.
 */
package com.renvoro.moxibustion.main.ble

import android.widget.TextView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

class TimeSeekListener(private val timeView: TextView): OnSeekChangeListener {
    override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

    }

    override fun onSeeking(seekParams: SeekParams?) {
        seekParams?.let {
            // Maps progress linearly so that 0 gives 1 and 100 gives 60, truncating. For example,
            // 50 gives 29.5 + 1 = 30.5, shown as 30.
            timeView.text = "${(it.progress * 59 / 100f + 1).toInt()}"
        }
    }

    override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
        seekBar?.let {
            timeView.text = "${(it.progress * 59 / 100f + 1).toInt()}"
        }
    }
}
