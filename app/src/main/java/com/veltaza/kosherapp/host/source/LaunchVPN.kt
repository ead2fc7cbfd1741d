/*
 * Asks for VPN consent and, once it is granted, sends HostService a CONNECT start command. onStart
 * calls requestVpnPermission, which shows the system dialog when VpnService.prepare returns an
 * intent. Otherwise, and also when prepare throws, it calls onActivityResult directly with
 * RESULT_OK. onActivityResult starts the service only on RESULT_OK and always finishes the
 * activity.
 */
package com.veltaza.kosherapp.host.source

import android.app.Activity
import android.content.Intent
import android.net.VpnService

class LaunchVPN : Activity() {

    private val requestCode = 15

    fun requestVpnPermission() {
        try {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, this.requestCode)
            } else {
                this.onActivityResult(this.requestCode, RESULT_OK, null)
            }
        } catch (e: Exception) {
            this.onActivityResult(this.requestCode, RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                startService(Intent(this, HostService::class.java).setAction(HostService.actionConnect))
            }
        }

        finish()
    }

    public override fun onStart() {
        super.onStart()
        requestVpnPermission()
    }

}
