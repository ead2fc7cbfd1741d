package com.veltaza.kosherapp.lock.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import unnamed.AppLog

/**
 * This app's device admin (policies in res/xml/device_admin.xml), which LockManager needs to
 * protect and wipe the device.
 */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        AppLog.debug("AdminReceiver", "Device admin enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        AppLog.debug("AdminReceiver", "Device admin disabled")
    }
}
