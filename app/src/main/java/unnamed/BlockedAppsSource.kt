/*
 * Default loader that copies the string set stored under AppBlocker.config keys in private shared
 * preferences into a new list, logging every entry before returning it.
 */
package unnamed

import android.content.Context

interface BlockedAppsSource {

    fun loadBlockedApps(context: Context): ArrayList<String> {

        val restrictedApps = ArrayList<String>()

        val prefs = context.getSharedPreferences(AppBlocker.config.prefsName, Context.MODE_PRIVATE)
        // A missing set leaves the list empty rather than null.
        prefs.getStringSet(AppBlocker.config.appListKey, null)?.let {
            restrictedApps.addAll(it)
        }
        AppLog.log("BLOCKED_APPS",
                StringBuilder()
                        .apply {
                            append("KNOX Block apps")
                            restrictedApps.forEach {
                                append("\n$it")
                            }
                        }.toString())
        return restrictedApps

    }

}
