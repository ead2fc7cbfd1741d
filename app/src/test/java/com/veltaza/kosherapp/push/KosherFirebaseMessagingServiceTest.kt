/*
 * Robolectric tests feed push messages to KosherFirebaseMessagingService and check what each
 * action changes: preference flags, started activities, posted notifications, lock broadcasts, the
 * live and stored domain blacklist, package block flags in the database, download requests and
 * token reports to the loopback backend. The push helper builds the "custom" JSON from an action
 * plus raw extra fields, delivers it to a freshly set-up service, then idles the main looper so
 * later asserts see work posted there. Each DAO call runs on its own thread and is joined before
 * the test goes on. Work that finishes later is awaited with TestSupport.waitFor.
 */
package com.veltaza.kosherapp.push

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.veltaza.kosherapp.CopyingShadowDownloadManager
import com.veltaza.kosherapp.DetailDownloadTest
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.TestSupport
import com.veltaza.kosherapp.broadcast.DownloadBroadcast
import com.veltaza.kosherapp.data.database.KosherDatabase
import com.veltaza.kosherapp.firebase_service.KosherFirebaseMessagingService
import com.veltaza.kosherapp.utils.appblocker.PaymentPopupActivity
import com.veltaza.kosherapp.utils.appblocker.UserDetailsActivity
import com.veltaza.kosherapp.view.activity.DetailActivity
import com.veltaza.kosherapp.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import unnamed.AppFlags
import unnamed.AppPreferences
import unnamed.HostsUpdater
import unnamed.IpEntry
import unnamed.PackageEvent
import unnamed.WorkerLauncher
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KosherFirebaseMessagingServiceTest {

    /** Every call the app makes goes to the backend stand-in on loopback. */
    @Before
    fun host() {
        TestSupport.startHost()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences(app)

    private fun push(action: String, extra: String = "", message: String? = null) {
        val service = Robolectric.setupService(KosherFirebaseMessagingService::class.java)
        // The extra text is pasted into the object as it stands, so it must start with a comma.
        // For example, action "x" with extra ,"code":101 gives {"action":"x","code":101}.
        val data = mutableMapOf("custom" to """{"action":"$action"$extra}""")
        // The message goes into its own data entry beside "custom", not inside the JSON.
        message?.let { data["message"] = it }
        service.onMessageReceived(RemoteMessage("sender", data))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Each call takes the next recorded start off the queue, so repeated calls return the
     * following intent, or null once none is left.
     */
    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun paymentActionsBlockAndReleaseWithThePopup() {
        push("active_subscription_off")
        assertTrue(prefs.isBlockedPayment())
        val popup = nextActivity()!!
        assertEquals(PaymentPopupActivity::class.java.name, popup.component!!.className)
        // The popup opened by the off action must be marked cancelable.
        assertTrue(popup.getBooleanExtra("cancelable_dialog", false))
        push("active_subscription_on")
        assertFalse(prefs.isBlockedPayment())
    }

    @Test
    fun userDetailsPopupOnAndOff() {
        push("pop_up_user_details_on")
        assertEquals(UserDetailsActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(prefs.isUserDetails())
        push("pop_up_user_details_off")
        assertFalse(prefs.isUserDetails())
    }

    @Test
    fun suspendOnMarksTheUserAndOffReleases() {
        // The status starts as "OTHER" so that reading "NONE" proves suspend_on wrote it.
        prefs.setLastStatus("OTHER")
        push("suspend_on")
        assertTrue(prefs.isSuspendedUser())
        assertEquals("NONE", prefs.lastStatus)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        push("suspend_off")
        assertFalse(prefs.isSuspendedUser())
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        // Checks only that at least one action_lock broadcast was sent during the test.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "action_lock" })
    }

    @Test
    fun massAndAppNotificationsAreShown() {
        // The title comes from the extra field and the text from the separate message entry.
        push("mass_notification", ""","title":"Holiday"""", "Closed on Friday")
        push("updated_app", ""","title":"Chess Master","subtitle":"img","code":101""", "New version")
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        val texts = shown.map { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() }
        // The list of shown pairs is the failure message, so a mismatch shows what was actually
        // posted.
        assertTrue(texts.toString(), texts.containsAll(listOf("Holiday" to "Closed on Friday", "Chess Master" to "New version")))
        // The updated_app notification must open DetailActivity when tapped.
        val detail = shown.first { shadowOf(it).contentTitle == "Chess Master" }.contentIntent
        val intent = shadowOf(detail).savedIntent
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun changedBlacklistStoresTheBackendsList() {
        TestSupport.startHost()
        val dao = KosherDatabase.requireIpListDao(app)!!
        // The old entry is put into both the database and the live filter, so the test can see
        // both replaced.
        Thread { dao.insert(IpEntry("old.example.com")) }.apply { start(); join() }
        HostsUpdater.update(listOf(IpEntry("old.example.com")))
        push("changed_blacklist")
        // The running filter takes the new list, with no reconnect.
        TestSupport.waitFor { HostsUpdater.isBlocked("tracker.example.org") }
        // Once the new list is live, the old entry is no longer blocked, so the list was replaced
        // rather than merged.
        assertFalse(HostsUpdater.isBlocked("old.example.com"))
        val expected = listOf("ads.example.net", "tracker.example.org", "video.example.com", "10.66.0.1")
        var stored = emptyList<String>()
        // Compared as sets because the test does not rely on the order in which rows come back.
        // Each poll re-reads on a new thread.
        TestSupport.waitFor {
            Thread { stored = dao.getAllIps().map { it.ip } }.apply { start(); join() }
            stored.toSet() == expected.toSet()
        }
        // The list is also kept as text in the "black_list_ip" preference; the test checks only
        // that one domain is in it.
        assertTrue(prefs.mPreferences.getString("black_list_ip", "")!!.contains("tracker.example.org"))
        // The filter's list is the process's own: the next test starts with none.
        HostsUpdater.update(emptyList())
    }

    @Test
    fun contentBlockChangeIsStoredAtOnceOrLater() {
        TestSupport.startHost()
        val dao = KosherDatabase.requireDao(app)!!
        Thread { dao.insert(PackageEvent("com.example.chess", 101, true)) }.apply { start(); join() }
        // Returns null when no row has id 101, and otherwise that row's blocked flag.
        fun blocked(): Boolean? { var b: Boolean? = null; Thread { b = dao.getAll().find { it.id == 101 }?.blocked }.apply { start(); join() }; return b }

        // Deferred: nothing changes until the delay has passed.
        push("is_block_content_app_change", ""","code":101,"is_immediately":false""")
        // A fixed pause gives background handling time to run, so the true read below shows that
        // the deferred change was not applied early.
        Thread.sleep(300)
        assertEquals(true, blocked())
        // Moving the main looper's clock forward by the deferred delay is what releases the
        // pending change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(WorkerLauncher.deferredDelay))
        TestSupport.waitFor { blocked() == false }

        // The row is reset to blocked so the immediate case starts again from true.
        Thread { dao.insert(PackageEvent("com.example.chess", 101, true)) }.apply { start(); join() }
        push("is_block_content_app_change", ""","code":101,"is_immediately":true""")
        TestSupport.waitFor { blocked() == false }
    }

    @Test
    fun downloadAndHotspotModesWriteTheDisableFlags() {
        // The flags are inverted: an "on" action clears the disable flag and an "off" action sets
        // it.
        push("download_mode_on")
        assertFalse(prefs.isDisableDownloadMode())
        push("download_mode_off")
        assertTrue(prefs.isDisableDownloadMode())
        push("hotspot_on")
        assertFalse(prefs.isDisableHotspot())
        push("hotspot_off")
        assertTrue(prefs.isDisableHotspot())
        // Together the four pushes send action_lock four times.
        assertEquals(4, shadowOf(app).broadcastIntents.count { it.action == "action_lock" })
    }

    @Test
    fun uninstallAppOpensTheSystemUninstallOfThatPackage() {
        // The package to remove travels in the title field.
        push("uninstall_app", ""","title":"com.example.chess"""")
        val intent = nextActivity()!!
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals("package:com.example.chess", intent.dataString)
    }

    @Test
    @Config(shadows = [CopyingShadowDownloadManager::class])
    fun updatedApplicationDownloadsTheUpdateAndOffersItForInstall() {
        // Both storage roots point at the same directory, so the download has somewhere to be
        // written.
        ShadowEnvironment.setExternalStorageDirectory(DetailDownloadTest.sdcard)
        ShadowEnvironment.setExternalStoragePublicDirectory(DetailDownloadTest.sdcard)
        TestSupport.freshTracker()
        push("updated_application")
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The push must make exactly one download request.
        assertEquals(1, dm.requestCount)
        val id = TestSupport.lastRequestId()
        // The request is marked successful before DOWNLOAD_COMPLETE is sent, so DownloadBroadcast
        // sees a finished download.
        shadowOf(dm.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        DownloadBroadcast().onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.tap_to_install), shadowOf(notification).contentText)
        assertTrue(shadowOf(notification.contentIntent).savedIntent.dataString!!.endsWith("kosher_update.apk"))
    }

    @Test
    fun unknownActionOrMissingPayloadDoesNothing() {
        val service = Robolectric.setupService(KosherFirebaseMessagingService::class.java)
        // A message with no "custom" entry and a push with the logout_action action must together
        // start no activity.
        service.onMessageReceived(RemoteMessage("sender", mapOf("message" to "no custom")))
        push("logout_action")
        assertNull(nextActivity())
    }

    @Test
    fun newTokenIsStoredAndSentWithPhoneStatePermission() {
        val backend = TestSupport.startHost()
        val service = Robolectric.setupService(KosherFirebaseMessagingService::class.java)
        // The token is stored even before READ_PHONE_STATE is granted.
        service.onNewToken("token-without-permission")
        assertEquals("token-without-permission", prefs.getDeviceToken())
        // The count is taken after the first call, so only reports from the granted call are
        // counted, and single() needs exactly one of them.
        val before = backend.deviceReports.size
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        service.onNewToken("token-1")
        assertEquals("token-1", prefs.getDeviceToken())
        val report = backend.deviceReports.drop(before).single()
        assertEquals("token-1", report["device_token"])
        assertNotNull(report["model"])

        // No network: the refresh neither crashes nor loses the token.
        AppFlags.Keys.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        service.onNewToken("token-2")
        assertEquals("token-2", prefs.getDeviceToken())
    }
}
