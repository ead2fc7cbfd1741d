/*
 * Builds and stores the set of launcher apps to block. On a background thread it lists launcher
 * activities and fetches a package list from ContentApi. On a successful response, a launcher app
 * is blocked unless that list names it, it matches a stored installed app, or it is in a fixed
 * exemption set. Fixed extra packages are then added. The set is written to SharedPreferences
 * under the BlockConfig names, and LockManager reapplies the lock. getBlockedPackages reads the
 * same key back.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import com.veltaza.kosherapp.data.api.content.ContentApi
import com.veltaza.kosherapp.data.api.content.response.Packages
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppBlocker {
    /**
     * Returns at once; the query and request start on a new thread.
     */
    fun loadInstalledAppsAsync(context: Context) {
        Thread { loadInstalledApps(context) }.start()
    }

    private fun loadInstalledApps(context: Context) {
        val blockedAppList = ArrayList<String>()
        val pm = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Only launcher activities are considered, so an app without a launcher entry is never
        // blocked. An app with two launcher activities appears twice here.
        val appList = pm.queryIntentActivities(mainIntent, 0)

        val preferences = AppPreferences(context)
        var installedApps = preferences.installedApps

        ApiClient(ContentApi::class.java).create().getPackages().enqueue(object : Callback<Packages> {
            override fun onResponse(
                call: Call<Packages>?,
                response: Response<Packages>?
            ) {
                // An error answer saves nothing, so the previously stored list stays in effect.
                if (response != null && response.isSuccessful) {
                    val whiteListApps = ArrayList<String>()
                    val packages = response.body()!!.data
                    // The stored list is rebuilt only when nothing is stored yet; matchPackages
                    // both returns and persists it.
                    if (installedApps.isNullOrEmpty())
                        installedApps = matchPackages(packages, appList, preferences)

                    installedApps?.forEach {
                        AppLog.info("WHITE_LIST", "App: ${it.packageName}")
                    }

                    packages.forEach {
                        whiteListApps.add(it.name)
                    }

                    appList.forEach {
                        val name = it.activityInfo.packageName
                        // Matching is exact, except for the two substring rules; for example
                        // "com.google.android.apps.nexuslauncher" is exempt because it contains
                        // "nexuslauncher".
                        if (!whiteListApps.contains(it.activityInfo.packageName) &&
                            !it.activityInfo.packageName.contains("nexuslauncher") &&
                            it.activityInfo.packageName != "com.veltaza.kosherapp" &&
                            name != "com.google.android.gm" &&
                            name != "com.google.firebase" &&
                            name != "com.android.phone" &&
                            name != "com.samsung.android.incallui" &&
                            name != "com.android.settings" && !name.contains("com.sec.knox")
                        ) {

                            // Stays true unless the name equals the packageName of a stored
                            // installed app.
                            var add = true
                            installedApps?.forEach { app ->
                                if (name == app.packageName) {
                                    AppLog.debug(BlockConfig.tag, "Added to whiteList $name")
                                    add = false
                                }
                            }
                            if (add) {
                                AppLog.info(BlockConfig.tag, "Added $name")
                                blockedAppList.add(name)
                            }
                        }
                    }
                } else return


                // These packages are added on every successful response, whitelisted or not, and
                // even when none are installed.
                blockedAppList.add("flipboard.boxer.app")
                blockedAppList.add("flipboard.app")
                blockedAppList.add("com.samsung.android.app.spage")
                blockedAppList.add("de.axelspringer.yana.zeropage")

                blockedAppList.add("com.samsung.android.lool")
                blockedAppList.add("com.android.chrome")
                blockedAppList.add("com.sec.android.app.sbrowser")

                // Reached only on the success path, so this replaces the saved set as a whole.
                saveAppList(context, blockedAppList)
            }

            // The failure is only printed and nothing is saved, so the previous blocked set stays
            // in effect.
            override fun onFailure(call: Call<Packages>?, t: Throwable?) {
                t?.printStackTrace()
            }
        })
    }

    /**
     * For each launcher activity, the first server package with the same name becomes a
     * PackageEvent and is persisted. A package with two launcher activities is therefore added
     * twice.
     */
    private fun matchPackages(packages: ArrayList<Packages.Data>, apps: MutableList<ResolveInfo>, preferences: AppPreferences): ArrayList<PackageEvent> {
        val list = arrayListOf<PackageEvent>()

        apps.forEach { resolveInfo ->
            packages.find { it.name == resolveInfo.activityInfo.packageName }?.run {
                PackageEvent(name, id, blocked).let {
                    preferences.addInstalledApp(it)
                    list.add(it)
                }

            }
        }

        return list
    }

    /**
     * Save the blocked package names and reapply the lock.
     */
    private fun saveAppList(context: Context, item: ArrayList<String>) {
        val prefs = context.getSharedPreferences(BlockConfig.prefsName, Context.MODE_PRIVATE)

        val editor = prefs.edit()
        // A duplicate launcher entry collapses into a single name here, and list order is lost.
        val packageSet = HashSet(item)
        editor.putStringSet(BlockConfig.appListKey, packageSet)
        editor.apply()

        // apply updates the in-memory preferences at once, so the lock sees the new set even
        // before the disk write finishes.
        LockManager.instance.reapplyLock(context)
    }

    /**
     * Read the package names that are currently blocked.
     */
    fun getBlockedPackages(context: Context): java.util.ArrayList<String> {
        // The result stays empty when nothing has been saved yet, because getStringSet then
        // returns the null default.
        var packages = arrayListOf<String>()
        val prefs = context.getSharedPreferences(BlockConfig.prefsName, Context.MODE_PRIVATE)
        val orderedSet = prefs.getStringSet(BlockConfig.appListKey, null)
        orderedSet?.let {
            packages = ArrayList(it)
        }

        return packages
    }

    /**
     * The names are vars, so changing prefsName or appListKey at runtime would make reads and
     * writes use different storage.
     */
    companion object BlockConfig {
        var tag = "BlockUtils"
        var appListKey = "applist"
        var prefsName = "blocked_apps"
        val config get() = BlockConfig
    }
}
