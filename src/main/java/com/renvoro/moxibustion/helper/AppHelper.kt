/*
 * Runs the startup check by delegating it to VersionHelper.check().
 */
package com.renvoro.moxibustion.helper

object AppHelper {

    /**
     * 启动检查逻辑
     * */
    fun firstCheck() {

        //升级检查
        VersionHelper.check()
    }
}
