/*
 * Hosts the app's fragment container: on first creation it shows MainFragment inside
 * content_wrapper, then checks the listed permissions, lightens the status bar and loads the
 * offline speech engine, which onDestroy unloads again. After creation it checks for a crash
 * record when IJHttp.isApk() is false and checks for a new version, showing a dialog if one is
 * returned; activity results are passed on to UM.
 */
package com.renvoro.moxibustion

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.angcyo.uiview.less.RCrashHandler
import com.angcyo.uiview.less.base.BaseAppCompatActivity
import com.angcyo.uiview.less.base.helper.FragmentHelper
import com.angcyo.uiview.less.kotlin.lightStatusBar
import com.angcyo.uiview.less.widget.group.FragmentSwipeBackLayout
import com.angcyo.umeng.UM
import com.renvoro.baidu_voice.asr.BaiduAsrManager
import com.renvoro.moxibustion.helper.VersionHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.main.MainFragment

class MainActivity : BaseAppCompatActivity() {

    override fun getFragmentParentLayoutId(): Int = R.id.content_wrapper

    override fun gL(): Boolean = true

    override fun gM(): Boolean = true

    /**
     * Checked by checkPermissions() in onCreate; INTERNET and ACCESS_NETWORK_STATE are normal
     * permissions that Android grants at install without a prompt.
     */
    override fun needPermissions(): Array<String> = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Only on a fresh start, because after recreation the fragment manager restores
        // MainFragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentHelper.build(supportFragmentManager)
                    .showFragment(this, MainFragment::class.java)
                    .parentLayoutId(getFragmentParentLayoutId())
                    .doIt()
        }

        checkPermissions()

        lightStatusBar()

        viewHolder.v<FragmentSwipeBackLayout>(R.id.content_wrapper).apply {
            setDimStatusBar(true, Color.parseColor("#E1DFDF"))
        }

        //加载离线识别引擎
        BaiduAsrManager.instance().loadOfflineEngine()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UM.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (!IJHttp.isApk()) {
            RCrashHandler.checkCrash(this)
        }

        //检测更新
        VersionHelper.check(this, null) {
            if (it != null) {
                VersionHelper.showDialog(this, it, false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with loadOfflineEngine() in onCreate, so the offline engine lives only as long as
        // this activity.
        BaiduAsrManager.instance().unloadOfflineEngine()
    }
}
