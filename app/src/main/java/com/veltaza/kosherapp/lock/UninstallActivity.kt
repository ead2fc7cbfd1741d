package com.veltaza.kosherapp.lock

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Opens the system uninstall of this app, then closes.
 */
class UninstallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")))
        finish()
    }
}
