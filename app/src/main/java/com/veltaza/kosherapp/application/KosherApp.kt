/*
 * Runs app-wide setup once per process start. It starts the bootstrap, opens the database DAO,
 * calls UserManager.get by reflection, records a version change in preferences, and then starts
 * BlockAppService unless the accessibility-service flag is set. The version step runs before the
 * service check, and both read the same AppPreferences instance.
 */
package com.veltaza.kosherapp.application

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager
import androidx.multidex.MultiDexApplication
import com.veltaza.kosherapp.data.database.KosherDatabase
import com.veltaza.kosherapp.utils.appblocker.BlockAppService
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.Bootstrap
import unnamed.BootstrapCallbacks
import unnamed.BootstrapConfig

class KosherApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Bootstrap.start(applicationContext, BootstrapConfig(), BootstrapCallbacks())
        KosherDatabase.requireDao(applicationContext)
        // Invokes the hidden UserManager.get(Context) through reflection
        try {
            val getUser = UserManager::class.java.getMethod("get", Context::class.java)
            getUser.isAccessible = true
            getUser.invoke(null, this)
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
        val prefs = AppPreferences(this)
        // Compares the stored version with the fixed value 255. On any other stored value, the
        // update flag is set, the promo login is cleared and 255 is saved, so this block runs only
        // once until the stored value changes again.
        if (prefs.getPreviousVersion() != 255) {
            prefs.setPreviousVersionUpdated(true)
            prefs.setLoggedWithPromo(false)
            prefs.setPreviousVersion(255)
            AppLog.debug("KOSHER", "CHECK IS UPDATED")
        }
        if (!prefs.isAccessService()) {
            // From Android O on, a service started from the background needs
            // startForegroundService, which requires the service to call startForeground soon
            // after starting; older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, BlockAppService::class.java))
            } else {
                this.startService(Intent(this, BlockAppService::class.java))
            }
        }
    }

    override fun onTerminate() {
        // Log tag taken from the class name, so it matches KosherApp.
        val TAG = KosherApp::class.java.simpleName
        AppLog.info(TAG, "TERMINATE")
        super.onTerminate()
    }
}
