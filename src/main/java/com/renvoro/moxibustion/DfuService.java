/*
 * Runs the firmware update on the base update service and sends taps on its progress notification
 * to MainActivity.
 */
package com.renvoro.moxibustion;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 设备固件升级服务, started by BleUpdateFragment.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
