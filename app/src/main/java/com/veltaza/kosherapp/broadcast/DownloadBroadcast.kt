/*
 * Routes download and package broadcasts to DownloadTracker and ignores every broadcast while the
 * user is suspended. When this app's own package is replaced, it clears the promo login, marks the
 * version as updated and relaunches MainActivity.
 */
package com.veltaza.kosherapp.broadcast

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.veltaza.kosherapp.view.activity.MainActivity
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.DownloadTracker

class DownloadBroadcast : BroadcastReceiver() {

    override fun onReceive(ctxt: Context, intent: Intent) {
        // The suspended check comes before the action is read, so suspended users get no tracking
        // and no relaunch.
        if (AppPreferences(ctxt).isSuspendedUser()) {
            return
        }
        val action = intent.action
        AppLog.debug("DownloadBroadcast", "Download action ==  $action")
        when (action) {
            "android.intent.action.DOWNLOAD_COMPLETE" -> {
                // -1 is used when the extra is absent and is passed on unchanged.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // getInstance can return null, in which case the safe call skips the update.
                DownloadTracker.getInstance(ctxt)?.onDownloadFinished(id, ctxt)
            }
            "install_canceled" -> DownloadTracker.getInstance(ctxt)?.removeDownload(intent)
            "android.intent.action.INSTALL_PACKAGE", "android.intent.action.PACKAGE_ADDED" -> DownloadTracker.getInstance(ctxt)?.onPackageAdded(intent, ctxt)
            "android.intent.action.PACKAGE_REPLACED" -> {
                val packageUri: Uri? = intent.data
                // For a "package:com.example" URI, the scheme-specific part is "com.example"; only
                // a match with this app's package name triggers the reset and relaunch.
                if (packageUri?.schemeSpecificPart == ctxt.packageName) {
                    val prefs = AppPreferences(ctxt)
                    prefs.setLoggedWithPromo(false)
                    prefs.setPreviousVersionUpdated(true)
                    ctxt.startActivity(Intent(ctxt, MainActivity::class.java).apply {
                        // NEW_TASK is required because a receiver's context has no activity task
                        // to start into.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            }
        }
    }
}
