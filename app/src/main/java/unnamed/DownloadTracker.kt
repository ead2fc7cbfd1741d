/*
 * Tracks APK downloads enqueued with the system DownloadManager and follows them through
 * installation. startDownload enqueues a file, records its id and starts a main-thread poll; every
 * two seconds the poll queries the newest id on a background thread, and updateStatus posts
 * progress to statusLiveData and reschedules until the download succeeds or fails.
 * onDownloadFinished reads the finished download, remembers its package name in memory and in
 * AppPreferences, and shows an install notification. onPackageAdded then matches the installed
 * package, records it, refreshes blocking and cleans up downloaded files. The status string acts
 * as a gate: a new download starts only while it reads STATUS_SUCCESSFUL, and getInstance hands
 * out one shared tracker.
 */
package unnamed

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.managers.DownloadStatus
import com.veltaza.kosherapp.data.managers.RequestData
import java.io.File

class DownloadTracker private constructor(private val downloadManager: DownloadManager) {
    private val tag = this::class.java.simpleName

    /**
     * Metadata for each enqueued download, looked up by id to fill DownloadStatus and dropped when
     * the download finishes, fails or is removed.
     */
    private val requests = ArrayList<RequestData>()

    /**
     * Ids in enqueue order; the poll only ever queries the last one.
     */
    private val downloadIds = ArrayList<Long>()
    /**
     * Bound to the main looper, so pollRunnable and each reschedule run on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Set by the most recent startDownload and used for every later notification and installed-app
     * record, whichever download they belong to.
     */
    private var applicationId = 0

    /**
     * Local URI string of the last successful download, set in onDownloadFinished and used in
     * onPackageAdded.
     */
    private var filePath: String = ""

    private var blockContent = true

    /**
     * With nothing in downloadIds the poll only logs and does not reschedule itself, so polling
     * stops.
     */
    private val pollRunnable = Runnable {
        if (downloadIds.isNotEmpty()) {
            queryDownloadAsync(downloadIds[downloadIds.size - 1])
        } else {
            AppLog.debug(tag, "Keep running")
        }
    }

    /**
     * Package names of downloaded archives awaiting install; mirrored to AppPreferences and
     * reloaded from there in onPackageAdded when this list is empty.
     */
    private val pendingPackages = ArrayList<String>()
    val statusLiveData = MutableLiveData<DownloadStatus>()

    /**
     * Also serves as the busy flag, where STATUS_SUCCESSFUL means idle; updateStatus copies each
     * polled status here, except a failure, which resets it to STATUS_SUCCESSFUL.
     */
    var status: String = "STATUS_SUCCESSFUL"
        private set

    /**
     * Downloads the app's own update APK from the base URL with the stored bearer token. It leaves
     * status, requests and downloadIds untouched, so the poll it schedules follows whatever id is
     * last in downloadIds.
     */
    fun startUpdateDownload(context: Context) {
        val token = AppPreferences(context).getAccessTokenValue()
        val url = AppFlags.Keys.baseUrl + "api/user/protected/app"
        val localFileName = "kosher_update.apk"
        val relativeDestinationPath = Environment.DIRECTORY_DOWNLOADS

        val request = DownloadManager.Request(Uri.parse(url))
                .setAllowedOverRoaming(true)
                .setVisibleInDownloadsUi(true)
                .setMimeType("application/vnd.android.package-archive")
                .setTitle(context.getString(R.string.app_name))
                .setDescription("Downloading")
                .addRequestHeader("Authorization", "Bearer $token")
                .setDestinationInExternalPublicDir(relativeDestinationPath, localFileName)

        request.allowScanningByMediaScanner()
        downloadManager.enqueue(request)
        handler.postDelayed(pollRunnable, 2000L)
    }

    /**
     * Returns false without enqueuing while another download is in progress; being synchronized,
     * two callers cannot both pass the status check.
     */
    @Synchronized
    fun startDownload(context: Context, cloudFolder: CloudFolder, appName: String, applicationId: Int, blockContent: Boolean): Boolean {
        if ("STATUS_SUCCESSFUL" != status) {
            return false
        }
        status = "STATUS_RUNNING"
        this.applicationId = applicationId
        this.blockContent = blockContent
        val token = AppPreferences(context).getAccessTokenValue()

        // Every download uses this same file name in the public Downloads directory.
        val localFileName = "kosher.apk"
        val relativeDestinationPath = Environment.DIRECTORY_DOWNLOADS
        val request = DownloadManager.Request(Uri.parse(cloudFolder.url))
                .setAllowedOverRoaming(true)
                .setVisibleInDownloadsUi(true)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setTitle(appName)
                .setDescription("Downloading")
                .addRequestHeader("Authorization", "Bearer $token")
                .setDestinationInExternalPublicDir(relativeDestinationPath, localFileName)

        request.allowScanningByMediaScanner()
        AppLog.verbose(tag, "Download url = " + cloudFolder.url)
        val id = downloadManager.enqueue(request)
        // Stored before the first poll so updateStatus can attach the applicationId to progress
        // reports.
        requests.add(RequestData(id, appName, applicationId, blockContent))
        downloadIds.add(id)
        AppLog.verbose(tag, "Download ID = " + id)
        handler.postDelayed(pollRunnable, 2000L)
        return true
    }

    /**
     * Cancels the download whose id comes from the intent extra, defaulting to 0 when absent, and
     * forgets it locally.
     */
    @Synchronized
    fun removeDownload(intent: Intent) {
        val id = intent.getLongExtra(AppFlags.Keys.downloadIdExtra, 0L)
        downloadIds.remove(id)
        requests.remove(requests.firstOrNull { item -> item.id == id })
        downloadManager.remove(id)
    }

    /**
     * Walks the rows for id. A successful row marks the tracker idle, raises the device flag,
     * saves the archive's package name and shows the install notification. The request entry is
     * dropped whatever the outcome.
     */
    @Synchronized
    fun onDownloadFinished(id: Long, context: Context) {
        val query = DownloadManager.Query()
        query.setFilterById(id)
        val cursor = downloadManager.query(query)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            AppLog.trace(tag, "STATUS " + cursor.getInt(columnIndex))
            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                val title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                AppLog.info(tag, "Download complete ============== $filePath")
                status = "STATUS_SUCCESSFUL"

                DeviceInfo.instance.setFlag(true)

                // The flag is cleared after 10000 ms by ResetFlagRunnable, or earlier by
                // onPackageAdded when a package matches.
                Handler(Looper.getMainLooper()).postDelayed(ResetFlagRunnable, 10000)

                val manager = context.packageManager
                val uri =  Uri.parse(filePath)
                // getPackageArchiveInfo returns null for an unreadable archive; the exception from
                // the !! below is caught, so only the notification is still shown.
                val info = manager.getPackageArchiveInfo(uri.encodedPath, 0)
                try {
                    val packageName = info!!.applicationInfo.packageName
                    pendingPackages.add(packageName)
                    AppPreferences(context).setSavedDownloadPackages(pendingPackages)
                } catch (ex: Exception) {
                    // the archive could not be read; the pending list stays as it is
                }
                // Passes the tracker-wide applicationId and blockContent from the last
                // startDownload.
                InstallNotifier().show(filePath, context, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)), title, applicationId, blockContent)
            }
            cursor.moveToNext()
        }
        cursor.close()
        requests.remove(requests.firstOrNull { item -> item.id == id })
    }

    /**
     * The query runs on the calling thread; the cursor is read and closed on a new thread, where
     * updateStatus takes the tracker lock.
     */
    private fun queryDownloadAsync(downloadId: Long) {

        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        Thread(Runnable {
            try {
                AppLog.verbose(tag, "Downloads query: " + cursor.count)
                if (cursor.moveToFirst() == true) {
                    updateStatus(cursor, downloadId)
                }
            } finally {
                cursor.close()
            }
        }).start()
    }

    /**
     * Handles an installed-package broadcast. For a package awaiting install, it records the
     * package as installed with the current applicationId and blockContent, broadcasts
     * action_update, and refreshes app blocking and locking. When no requests remain, every
     * successful download is removed from DownloadManager and its file deleted.
     */
    @Synchronized
    fun onPackageAdded(intent: Intent, context: Context) {
        // An empty in-memory list, as after a process restart, is refilled from preferences, which
        // are then cleared.
        if (pendingPackages.isEmpty()) {
            pendingPackages.addAll(AppPreferences(context).getSavedDownloadPackages())
            AppPreferences(context).setSavedDownloadPackages(ArrayList())
        }
        // Iterates over a copy because the matching name is removed from pendingPackages inside
        // the loop.
        val copy = ArrayList<String>()
        copy.addAll(pendingPackages)
        for (packageName in copy) {
            if (packageName == intent.data!!.schemeSpecificPart) {
                DeviceInfo.instance.setFlag(false)

                AppPreferences(context).addInstalledApp(PackageEvent(intent.data!!.schemeSpecificPart, applicationId, blockContent))
                context.sendBroadcast(Intent("action_update"))
                AppBlocker().loadInstalledAppsAsync(context)
                LockManager.resolveDeviceType().refresh(context)

                if (requests.isEmpty()) {
                    val query = DownloadManager.Query()
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
                    val cursor = downloadManager.query(query)

                    // The cursor starts before the first row, so moveToNext visits every row from
                    // the first.
                    while (cursor.moveToNext()) {
                        AppLog.info("NewAppInstalledReceiver", intent.data!!.schemeSpecificPart + " with ID " + cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                        downloadManager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)))
                        deleteDownloadedFile(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))), context)
                    }
                    cursor.close()
                    // With downloadIds empty, the next poll only logs and stops rescheduling.
                    downloadIds.clear()
                    downloadIds.trimToSize()
                    requests.trimToSize()
                }

                val file = File(filePath)
                if (file.exists()) {
                    file.delete()
                }

                pendingPackages.remove(intent.data!!.schemeSpecificPart)

            }
            pendingPackages.trimToSize()
        }
    }

    /**
     * Publishes a DownloadStatus with progress and reschedules the poll while the download is
     * pending, running or paused. Success stops polling; failure drops the request, clears pending
     * packages and frees the tracker. Both end states post null to statusLiveData.
     */
    @Synchronized
    private fun updateStatus(cursor: Cursor, downloadId: Long) {
        val statusCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val statusReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
        val total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        val current = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        // Example: 512 of 2048 bytes gives 51200 / 2048 = 25; with total 0 the divisor becomes 1,
        // so percent equals current * 100.
        val percent = (current * 100) / if (total == 0L) { 1L } else { total }

        val data = requests.firstOrNull { item -> item.id == downloadId }
        // An id missing from requests reports applicationId 0.
        val downloadStatus = DownloadStatus(downloadId, data?.applicationId ?: 0, statusCode, percent.toInt(), total, current)
        statusLiveData.postValue(downloadStatus)

        var statusText = ""
        var reasonText = ""

        when (statusCode) {
            DownloadManager.STATUS_PENDING -> {
                statusText = "STATUS_PENDING"
                handler.postDelayed(pollRunnable, 2000L)
            }

            DownloadManager.STATUS_RUNNING -> {
                statusText = "STATUS_RUNNING"
                handler.postDelayed(pollRunnable, 2000L)
            }

            DownloadManager.STATUS_PAUSED -> {
                statusText = "STATUS_PAUSED"
                when (statusReason) {
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> reasonText = "PAUSED_QUEUED_FOR_WIFI"
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> reasonText = "PAUSED_WAITING_FOR_NETWORK"
                    DownloadManager.PAUSED_WAITING_TO_RETRY -> reasonText = "PAUSED_WAITING_TO_RETRY"
                    DownloadManager.PAUSED_UNKNOWN -> reasonText = "PAUSED_UNKNOWN"
                }
                handler.postDelayed(pollRunnable, 2000L)
            }

            DownloadManager.STATUS_SUCCESSFUL -> {
                statusText = "STATUS_SUCCESSFUL"
                // removeCallbacks drops any queued poll; the assignment after the when then sets
                // status to STATUS_SUCCESSFUL.
                handler.removeCallbacks(pollRunnable)
                statusLiveData.postValue(null)
            }

            DownloadManager.STATUS_FAILED -> {
                statusText = "STATUS_FAILED"
                when (statusReason) {
                    DownloadManager.ERROR_CANNOT_RESUME -> reasonText = "ERROR_CANNOT_RESUME"
                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> reasonText = "ERROR_DEVICE_NOT_FOUND"
                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> reasonText = "ERROR_FILE_ALREADY_EXISTS"
                    DownloadManager.ERROR_FILE_ERROR -> reasonText = "ERROR_FILE_ERROR"
                    DownloadManager.ERROR_HTTP_DATA_ERROR -> reasonText = "ERROR_HTTP_DATA_ERROR"
                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> reasonText = "ERROR_INSUFFICIENT_SPACE"
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> reasonText = "ERROR_TOO_MANY_REDIRECTS"
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> reasonText = "ERROR_UNHANDLED_HTTP_CODE"
                    DownloadManager.ERROR_UNKNOWN -> reasonText = "ERROR_UNKNOWN"
                }
                val dwData = requests.firstOrNull { item -> item.id == downloadId }
                dwData?.run {
                    requests.remove(dwData)
                }
                pendingPackages.clear()
                status = "STATUS_SUCCESSFUL"
                statusLiveData.postValue(null)
            }
        }
        // Example: a running download sets status to STATUS_RUNNING, which makes startDownload
        // refuse. STATUS_FAILED is skipped here because its branch already reset status to
        // STATUS_SUCCESSFUL.
        if (statusCode != DownloadManager.STATUS_FAILED) status = statusText
        AppLog.debug(tag, "Status $statusText\n$reasonText for ID: $downloadId")
    }

    /**
     * Tries three ways to remove the file, each only if the file is still there: the URI path, its
     * canonical path, then a file of the same name in the app's private files directory.
     */
    private fun deleteDownloadedFile(uri: Uri, context: Context) {
        val file = File(uri.path!!)
        file.delete()
        AppLog.verbose(tag, "Trying to delete file " + uri.path)
        if (file.exists()) {
            AppLog.verbose(tag, "File exist. Trying to delete file " + file.canonicalFile)
            file.canonicalFile.delete()
            if (file.exists()) {
                AppLog.verbose(tag, "File exist. Trying to delete file " + file.name)
                val result = context.applicationContext.deleteFile(file.name)
                AppLog.verbose(tag, "Operation result $result")
            }
        }
    }

    /**
     * Clears the device flag; posted ten seconds after a successful download.
     */
    private object ResetFlagRunnable : Runnable {
        override fun run() {
            DeviceInfo.instance.setFlag(false)
        }
    }

    companion object {
        private var instance: DownloadTracker? = null

        /**
         * Creates the shared tracker on the first call from the system DownloadManager service;
         * later calls return the same instance and ignore their context.
         */
        fun getInstance(context: Context): DownloadTracker? {
            if (instance == null) {
                val manager =  context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                instance = DownloadTracker(manager)
            }
            return instance
        }
    }

}
