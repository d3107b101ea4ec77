/*
 * Sets up the process once at start: after the base class setup, onInit starts each SDK with a
 * false flag, turns off HTTP response logging, registers the app folder for cache, prepares BLE
 * and speech services, then enables Baidu statistics tracing.
 */
package com.renvoro.moxibustion

import com.angcyo.ble.BLE
import com.angcyo.http.Http
import com.angcyo.rjpush.RJpush
import com.angcyo.rtbs.RTbs
import com.angcyo.uiview.less.RApplication
import com.angcyo.uiview.less.utils.RCacheManager
import com.angcyo.uiview.less.utils.Root
import com.angcyo.umeng.UM
import com.renvoro.baidu_voice.asr.BaiduAsrManager
import com.renvoro.moxibustion.helper.IJBle
import com.renvoro.moxibustion.tts.CloudTTS
import com.baidu.mobstat.StatService

class App : RApplication() {
    override fun onInit() {
        super.onInit()
        RTbs.init(this, false)
        RJpush.init(this, false)
        BLE.init(this, false)
        UM.init(this, false)

        Http.LOG_INTERCEPTOR_RESPONSE = false

        RCacheManager.instance().addSDCachePath(Root.APP_FOLDER)
        // The returned instance is discarded, so this line matters only for what instance() does
        // when first reached.
        IJBle.instance()

        CloudTTS.getInstance().init()
        BaiduAsrManager.instance().init(this)

        //百度移动统计
        StatService.autoTrace(this)
    }
}
