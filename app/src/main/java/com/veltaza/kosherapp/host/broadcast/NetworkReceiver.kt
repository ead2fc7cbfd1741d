package com.veltaza.kosherapp.host.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.veltaza.kosherapp.host.source.HostService
import unnamed.AppLog
import unnamed.VpnStateManager

/**
 * Told of network changes while the VPN runs; the tunnels open their channels per packet, so a
 * new network needs nothing more than a note of the state.
 */
class NetworkReceiver : BroadcastReceiver() {

    companion object {
        private val TAG: String = NetworkReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.i(TAG, "Network changed: " + intent.action + ", running " + HostService.isRunning + ", " + VpnStateManager.getState())
    }
}
