/*
 * Receives login-state changes; the argument is null once the user is cleared.
 */
package com.renvoro.moxibustion.helper

import com.renvoro.moxibustion.http.bean.UserModel

interface LoginCallback {
    fun onLoginChanged(userModel: UserModel? = null)
}
