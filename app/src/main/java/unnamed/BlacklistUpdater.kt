package unnamed

import android.content.Context
import com.veltaza.kosherapp.data.api.content.ContentApi
import com.veltaza.kosherapp.data.api.content.response.BlackIpList
import com.veltaza.kosherapp.data.database.KosherDatabase

/**
 * Fetches the blocked addresses (updateIpBlackList) and stores them in preferences and in the
 * ip_list table, which then holds exactly the fetched entries, and hands them to the DNS filter.
 */
class BlacklistUpdater {

    fun apply(context: Context) {
        val appContext = context.applicationContext
        // The request and the Room writes stay off the caller's thread.
        Thread {
            try {
                val response = ApiClient(ContentApi::class.java).create().updateIpBlackList().execute()
                val list = response.body()
                if (response.isSuccessful && list != null) {
                    save(appContext, list)
                }
            } catch (e: Exception) {
                AppLog.error("BLACKLIST", "Update failed ${e.message}")
            }
        }.start()
    }

    private fun save(context: Context, list: BlackIpList) {
        AppPreferences(context).setBlackIpList(list)
        val dao = KosherDatabase.requireIpListDao(context) ?: return
        val stale = dao.getAllIps().filter { !list.list.contains(it.ip) }
        dao.delete(stale)
        list.list.forEach { dao.insert(IpEntry(it)) }
        // The running DNS filter takes the new list at once.
        HostsUpdater.update(dao.getAllIps())
    }
}
