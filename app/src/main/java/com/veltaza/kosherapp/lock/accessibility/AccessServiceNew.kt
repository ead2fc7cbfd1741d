package com.veltaza.kosherapp.lock.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import unnamed.AppPreferences
import unnamed.BlockedAppsSource

/**
 * The accessibility way of keeping blocked apps from use: while it runs, KosherApp does not start
 * BlockAppService, and a blocked app whose window comes up is sent home.
 */
class AccessServiceNew : AccessibilityService(), BlockedAppsSource {

    /**
     * The last status saved in preferences (AppPreferences.lastStatus); NONE when nothing applies.
     */
    enum class Status { NONE }

    override fun onServiceConnected() {
        super.onServiceConnected()
        AppPreferences(this).setAccessService(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        if (loadBlockedApps(this).contains(packageName)) {
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        AppPreferences(this).setAccessService(false)
        return super.onUnbind(intent)
    }
}
