/*
 * Receives a broadcast and, if app setup is complete, opens the LaunchVPN activity and starts
 * BlockAppService. Nothing happens before setup is complete.
 */
package com.veltaza.kosherapp.utils.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.veltaza.kosherapp.host.source.LaunchVPN
import com.veltaza.kosherapp.utils.appblocker.BlockAppService
import unnamed.AppPreferences

class BootReceiver : BroadcastReceiver() {

    /**
     * The intent's action is never checked, so any broadcast delivered to this receiver triggers
     * the same start-up.
     */
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
        val preferences = AppPreferences(context)
        if (preferences.isSetupComplete()) {
            val vpnIntent = Intent(context, LaunchVPN::class.java)
            // An activity started from a receiver's context has no task of its own, so it needs
            // NEW_TASK.
            vpnIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(vpnIntent)
            // From API 26 a background start must use startForegroundService; older versions use a
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, BlockAppService::class.java))
            } else {
                context.startService(Intent(context, BlockAppService::class.java))
            }
        }
    }
}
