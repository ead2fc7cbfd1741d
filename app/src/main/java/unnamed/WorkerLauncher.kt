package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.veltaza.kosherapp.data.api.content.ContentApi
import com.veltaza.kosherapp.data.database.KosherDatabase

/**
 * Applies a change of an app's content blocking: reads the app by id, stores its
 * is_content_blocked flag on the installed app and reloads the blocked list, at once or after
 * deferredDelay.
 */
class WorkerLauncher {

    fun start(appId: Int, isImmediately: Boolean, context: Context) {
        val appContext = context.applicationContext
        val work = Runnable { Thread { applyChange(appId, appContext) }.start() }
        if (isImmediately) {
            work.run()
        } else {
            Handler(Looper.getMainLooper()).postDelayed(work, deferredDelay)
        }
    }

    private fun applyChange(appId: Int, context: Context) {
        try {
            val app = ApiClient(ContentApi::class.java).create().getApp(appId).execute().body()?.data ?: return
            AppPreferences(context).installedApps.find { it.id == appId }?.let {
                it.blocked = app.contentBocked
                KosherDatabase.requireDao(context)?.insert(it)
            }
            AppBlocker().loadInstalledAppsAsync(context)
        } catch (e: Exception) {
            AppLog.error("WORKER", "Content blocking change failed ${e.message}")
        }
    }

    companion object {
        // A deferred change waits this long (15 minutes).
        var deferredDelay = 15 * 60 * 1000L
    }
}
