/*
 * Robolectric tests of the app detail screen and its download path. They cover the rows a detail
 * shows, opening a similar app, the group-4 extra row and the payment redirect; a download from
 * tap through progress, its notification and the package install; and how the download tracker
 * takes other apps' status, a failed download and a suspended user. Each test signs users in by
 * posting to the backend over HttpURLConnection, and DownloadManager queries go through
 * CopyingShadowDownloadManager.
 */
package com.veltaza.kosherapp

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.broadcast.DownloadBroadcast
import com.veltaza.kosherapp.data.api.content.response.UserLevel
import com.veltaza.kosherapp.data.managers.DownloadStatus
import com.veltaza.kosherapp.utils.HorizontalProgressView
import com.veltaza.kosherapp.utils.appblocker.PaymentPopupActivity
import com.veltaza.kosherapp.view.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import java.nio.file.Files
import unnamed.AppDetailAdapter
import unnamed.AppPreferences
import unnamed.CloudFolder
import unnamed.DownloadTracker
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.zip.ZipInputStream

/**
 * Robolectric's DownloadManager, with its rows copied into a MatrixCursor: the shadow's own cursor
 * cannot answer isAfterLast, which the tracker's completion loop asks.
 */
@Implements(DownloadManager::class)
class CopyingShadowDownloadManager : ShadowDownloadManager() {
    /**
     * Runs the shadow's own query and copies each matching row into a new MatrixCursor in the
     * order the columns array lists them. The shadow's cursor is closed by use and the caller gets
     * the copy.
     */
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor {
        val columns = arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        val rows = MatrixCursor(columns)
        super.query(query).use { c ->
            while (c.moveToNext()) {
                // The reason column is always 0; the other six values are read by column index
                // from the shadow's cursor.
                rows.addRow(arrayOf<Any?>(c.getLong(c.getColumnIndex(columns[0])), c.getString(c.getColumnIndex(columns[1])),
                    c.getInt(c.getColumnIndex(columns[2])), 0, c.getString(c.getColumnIndex(columns[4])),
                    c.getLong(c.getColumnIndex(columns[5])), c.getLong(c.getColumnIndex(columns[6]))))
            }
        }
        return rows
    }
}

/**
 * Config puts CopyingShadowDownloadManager in place of Robolectric's own DownloadManager shadow
 * for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CopyingShadowDownloadManager::class])
class DetailDownloadTest {

    /**
     * These getters run on each access, so prefs and downloads are built anew from the current
     * application every time.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences(context)
    private val downloads get() = Shadow.extract<ShadowDownloadManager>(context.getSystemService(Context.DOWNLOAD_SERVICE))

    @Before
    fun freshTracker() {
        TestSupport.freshTracker()
        // A device's public Downloads folder lies inside its external storage.
        ShadowEnvironment.setExternalStorageDirectory(sdcard)
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard)
    }

    @Test
    fun detailShowsTheAppsRowsAndSendsAnUnpaidUserToPayment() {
        TestSupport.startHost()
        // App 101 fills position 0 with its header, 1 with screenshots, 2 with the description, 3
        // with technical details and 4 with similar apps.
        val activity = openDetail(101)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewContent)
        assertEquals("Chess Master", list.getChildAt(0).findViewById<TextView>(R.id.download_title).text.toString())
        assertEquals("Board Works", list.getChildAt(0).findViewById<TextView>(R.id.download_developer).text.toString())
        val screenshots = list.getChildAt(1).findViewById<RecyclerView>(R.id.detail_screenshots_list)
        // App 101 has three screenshots.
        assertEquals(3, screenshots.adapter!!.itemCount)
        // Coil draws the stand-in's icon and screenshots.
        TestSupport.waitFor { list.getChildAt(0).findViewById<ImageView>(R.id.download_icon).drawable != null && (screenshots.getChildAt(0) as ImageView).drawable != null }
        assertEquals("Ad-free chess master.", list.getChildAt(2).findViewById<TextView>(R.id.detail_app_description).text.toString())
        assertEquals("1.0.0", list.getChildAt(3).findViewById<TextView>(R.id.detail_tech_version).text.toString())
        val similar = list.getChildAt(4).findViewById<RecyclerView>(R.id.detail_similar_list)
        assertTrue(similar.adapter!!.itemCount > 0)

        // A similar app's image opens its own detail screen.
        similar.measure(0, 0); similar.layout(0, 0, 1080, 400)
        // The 400-pixel layout gives the similar list children to click.
        similar.getChildAt(0).findViewById<View>(R.id.game_image).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        // The similar app's id comes under the "category_id" extra and lies between 102 and 122.
        assertTrue(next.getIntExtra("category_id", 0) in 102..122)

        // Rows rebound after scrolling away and back keep one spacing between the screenshots, and
        // the description still expands to its full height.
        val fullHeight = (list.adapter as AppDetailAdapter).expandedHeight
        // notifyDataSetChanged rebinds every row. The layout and a one-second idle of the main
        // looper let the rebinding and any posted work finish.
        list.adapter!!.notifyDataSetChanged()
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        // Exactly one item decoration shows that rebinding did not add a second spacing.
        assertEquals(1, row(1).findViewById<RecyclerView>(R.id.detail_screenshots_list).itemDecorationCount)
        row(2).findViewById<View>(R.id.detail_app_description_expand).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(fullHeight, row(2).findViewById<View>(R.id.detail_app_description).height)

        // LVL4 shows the extra row in place of the similar apps.
        prefs.setUserPermissionGroup(4)
        // A fresh detail screen for a group-4 user has TYPE_EXTRA at position 4.
        assertEquals(AppDetailAdapter.TYPE_EXTRA, openDetail(101).findViewById<RecyclerView>(R.id.recyclerViewContent).adapter!!.getItemViewType(4))

        // A logged-in user on a paying level who has not paid is sent to the payment popup.
        prefs.setAccessToken(login("0521111111"))
        // Level 3 with its flag set, together with a signed-in token, sends this screen to
        // PaymentPopupActivity, and the screen finishes itself.
        prefs.setUserLevel(UserLevel(3, "Premium", true))
        val payer = Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.createIntent(context, "Chess Master", 101, "")).setup().get()
        assertEquals(PaymentPopupActivity::class.java.name, shadowOf(payer).nextStartedActivity.component!!.className)
        assertTrue(payer.isFinishing)
    }

    @Test
    fun downloadTapShowsProgressReachesTheInstallerAndRecordsTheInstalledApp() {
        TestSupport.startHost()
        // The user signs in before tapping download.
        prefs.setAccessToken(login("0522222222"))
        val activity = openDetail(101)
        val row = activity.findViewById<RecyclerView>(R.id.recyclerViewContent).getChildAt(0)
        row.findViewById<Button>(R.id.download_button).performClick()
        // The wait ends once the DownloadManager shadow holds one request; lastRequestId gives its
        // id.
        TestSupport.waitFor { downloads.requestCount == 1 }
        val id = TestSupport.lastRequestId()
        // The request's shadow lets the test set status and byte counts as a device's
        // DownloadManager would.
        val request = shadowOf(downloads.getRequest(id))
        assertEquals("Chess Master", request.title.toString())
        assertTrue(request.uri.toString().endsWith("files/apk/101.apk"))

        // The device's download manager reports progress: the button gives way to the bar.
        request.status = DownloadManager.STATUS_RUNNING; request.totalSize = 1000; request.bytesSoFar = 400
        val progress = row.findViewById<HorizontalProgressView>(R.id.progress_view)
        // Each wait round idles the main looper two seconds so the tracker's polling runs. 400 of
        // 1000 bytes shows as 40 percent.
        TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); progress.visibility == View.VISIBLE }
        assertEquals(40, progress.progressBar.progress)
        assertEquals(View.GONE, row.findViewById<Button>(R.id.download_button).visibility)

        // It finishes: the file is where the request said, and the device reads its package name.
        val file = File(request.destination.path!!)
        file.parentFile!!.mkdirs()
        file.writeBytes(URL(request.uri.toString()).readBytes())
        // The package name is the text of the first zip entry between package=" and the next
        // quote. For app 101 it is com.ex.games.chessmaster.
        val packageName = ZipInputStream(file.inputStream()).use { z -> z.nextEntry; String(z.readBytes()) }.substringAfter("package=\"").substringBefore('"')
        assertEquals("com.ex.games.chessmaster", packageName)
        // After this, an archive-info lookup on the file's path answers that package name.
        shadowOf(context.packageManager).setPackageArchiveInfo(file.path,
            PackageInfo().apply { this.packageName = packageName; applicationInfo = ApplicationInfo().apply { this.packageName = packageName } })
        // Marks the request done and sends the completion broadcast carrying its id.
        request.status = DownloadManager.STATUS_SUCCESSFUL; request.bytesSoFar = 1000
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        TestSupport.waitFor { shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's tap opens the installer with the APK mime type; dismissing it fires
        // install_canceled.
        val installer = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("install_canceled", shadowOf(notification.deleteIntent).savedIntent.action)

        // Once the download is complete, the download button comes back on the row.
        TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); row.findViewById<Button>(R.id.download_button).visibility == View.VISIBLE }

        // The installer adds the package (the system's broadcast, to the receiver the manifest names):
        // the app is recorded and the blocked list reloads.
        DownloadBroadcast().onReceive(context, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        // The wait ends when the installed list holds an entry with this package name and id 101.
        TestSupport.waitFor { installed().any { it.packageName == packageName && it.id == 101 } }
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == "action_update" })
    }

    @Test
    fun anotherAppsStatusRestoresTheButtonAFailureFreesTheTrackerAndASuspendedUserIsIgnored() {
        TestSupport.startHost()
        val activity = openDetail(101)
        val row = activity.findViewById<RecyclerView>(R.id.recyclerViewContent).getChildAt(0)
        val tracker = DownloadTracker.getInstance(activity)!!
        // Statuses are posted straight to statusLiveData. App 101 running at 10 percent shows the
        // progress view on 101's screen.
        tracker.statusLiveData.value = DownloadStatus(1, 101, DownloadManager.STATUS_RUNNING, 10)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.progress_view).visibility)
        // A status for app 202 on 101's screen brings the button back and hides the bar.
        tracker.statusLiveData.value = DownloadStatus(2, 202, DownloadManager.STATUS_RUNNING, 10)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.download_button).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.progress_view).visibility)

        // A failed download frees the tracker for the next one.
        val url = TestSupport.backend.baseUrl + "files/apk/202.apk"
        // The first start is accepted, and a second one while it is pending is refused.
        assertTrue(tracker.startDownload(activity, CloudFolder(url), "Math Kids", 202, false))
        assertFalse(tracker.startDownload(activity, CloudFolder(url), "Math Kids", 202, false))
        downloads.getRequest(TestSupport.lastRequestId())!!.let { shadowOf(it).status = DownloadManager.STATUS_FAILED }
        // The wait ends when tracker.status reads STATUS_SUCCESSFUL after the failure; from then
        // on a new start is accepted.
        TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); tracker.status == "STATUS_SUCCESSFUL" }
        assertTrue(tracker.startDownload(activity, CloudFolder(url), "Math Kids", 202, false))

        // A suspended user's package broadcast is not handled: the pending package stays pending.
        prefs.setSuspendedUser(true)
        // With the user suspended, the broadcast for this pending package leaves the saved list as
        // it was and sends no action_update.
        prefs.setSavedDownloadPackages(arrayListOf("com.ex.edu.mathkids"))
        DownloadBroadcast().onReceive(context, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ex.edu.mathkids")))
        assertEquals(listOf("com.ex.edu.mathkids"), prefs.getSavedDownloadPackages())
        assertFalse(shadowOf(activity.application).broadcastIntents.any { it.action == "action_update" })
    }

    companion object {
        /**
         * One temporary folder for the whole class serves as both external storage and public
         * Downloads.
         */
        val sdcard = Files.createTempDirectory("sdcard")!!
    }

    /**
     * Opens the detail screen for the id with an empty title and waits for the adapter. The list
     * is laid out 6000 pixels tall so its rows are children.
     */
    private fun openDetail(id: Int): DetailActivity {
        val activity = Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.createIntent(context, "", id, "")).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewContent)
        TestSupport.waitFor { list.adapter != null }
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        return activity
    }

    /**
     * Reads installedApps on a new thread and joins it before returning the copied list.
     */
    private fun installed() = ArrayList<unnamed.PackageEvent>().also { out -> Thread { out.addAll(prefs.installedApps) }.apply { start(); join() } }

    /** Signs a phone in through the backend stand-in's SMS path; answers the api token. */
    private fun login(phone: String): String {
        post("api/user/phone/send-verification", """{"phone":"$phone"}""")
        // The login posts the code the backend issued for this phone, with level 2.
        post("api/user/login", """{"phone":"$phone","code":"${TestSupport.backend.codeFor(phone)}","level":2}""")
        // The !! fails the test when the backend holds no token for the phone.
        return TestSupport.backend.tokenFor(phone)!!
    }

    private fun post(path: String, json: String) {
        val c = URL(TestSupport.backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        // Throws IllegalStateException naming the path and status when the answer is not 200.
        check(c.responseCode == 200) { "$path: ${c.responseCode}" }
    }
}
