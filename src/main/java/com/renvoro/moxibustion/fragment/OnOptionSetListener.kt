/*
 * Receives the option texts picked in the registration steps; a null list means none were
 * collected.
 */
package com.renvoro.moxibustion.fragment

interface OnOptionSetListener {
    fun onStep(options1: List<String>?, options2: List<String>?)
}
