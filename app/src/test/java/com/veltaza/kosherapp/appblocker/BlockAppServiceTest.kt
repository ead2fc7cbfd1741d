/*
 * Tests the app-blocking service and the loader that fills the blocked list. Blocked packages are
 * written to the shared preferences AppBlocker reads. An app reaches the foreground when a usage
 * event is added to the shadow UsageStatsManager, and the main looper is then advanced one
 * checkInterval so the service's check comes due. A blocked app sends the user home and adds one
 * overlay view to the shadow window manager, which disappears after overlayTime or when the
 * service is destroyed.
 */
package com.veltaza.kosherapp.appblocker

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import com.veltaza.kosherapp.TestSupport
import com.veltaza.kosherapp.utils.appblocker.BlockAppService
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
import unnamed.AppBlocker
import unnamed.AppFlags
import unnamed.AppPreferences
import java.time.Duration
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BlockAppServiceTest {

    /** Every call the app makes goes to the backend stand-in on loopback. */
    @Before
    fun host() {
        TestSupport.startHost()
    }

    /**
     * Set when the test instance is built, so each test reads its own application.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * commit writes synchronously, so the list is stored before the service is created.
     */
    private fun saveBlocked(vararg packages: String) =
        app.getSharedPreferences(AppBlocker.config.prefsName, Context.MODE_PRIVATE).edit()
            .putStringSet(AppBlocker.config.appListKey, packages.toSet()).commit()

    private fun moveToFront(packageName: String) {
        val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Later than the service's last check, which reads events from the millisecond after it.
        Thread.sleep(5)
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
    }

    private fun bringToFront(packageName: String) {
        moveToFront(packageName)
        // One checkInterval of looper time lets the service's periodic check come due after the
        // new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlockAppService.checkInterval))
    }

    /**
     * The views held by the shadow window manager; this is how overlays are counted.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    @Test
    fun blockedAppBroughtToTheFrontIsStoppedAndAnAllowedOneIsNot() {
        saveBlocked("com.android.chrome", "com.example.games")
        val service = Robolectric.buildService(BlockAppService::class.java).create().get()
        // The service runs in the foreground, so it has posted a notification by the end of
        // create.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Drains every activity started during creation, so later reads see only what foreground
        // changes start.
        while (shadowOf(app).nextStartedActivity != null) Unit

        bringToFront("com.whatsapp")
        // An app not on the list starts nothing and adds no overlay.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(overlays().isEmpty())

        bringToFront("com.android.chrome")
        val home = shadowOf(app).nextStartedActivity
        // The blocked app triggers a HOME intent and exactly one overlay.
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(1, overlays().size)

        // The overlay goes after a while, and with the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlockAppService.overlayTime))
        assertTrue(overlays().isEmpty())
        service.onDestroy()
    }

    @Test
    fun getPackagesSavesTheBlockedListAndReappliesTheLock() {
        TestSupport.startHost()
        val pm = shadowOf(app.packageManager)
        // Registers two launcher activities in the shadow package manager, so the loader finds
        // them as launchable apps.
        listOf("com.whatsapp", "com.example.games").forEach { name ->
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val component = ComponentName(name, "$name.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // With the lock enabled, saving the list is followed by an action_lock broadcast, checked
        // below.
        AppPreferences(app).setLockKeyEnabled(true)
        AppBlocker().loadInstalledAppsAsync(app)
        // The load runs asynchronously, so the list is read once it is non-empty.
        TestSupport.waitFor { AppBlocker().getBlockedPackages(app).isNotEmpty() }
        val blocked = AppBlocker().getBlockedPackages(app)
        assertTrue(blocked.toString(), blocked.contains("com.example.games"))
        // chrome was never added to the package manager, yet it is blocked; whatsapp was added and
        // is not.
        assertTrue(blocked.contains("com.android.chrome"))
        assertFalse(blocked.contains("com.whatsapp"))
        // The lock was reapplied on the saved list.
        TestSupport.waitFor { shadowOf(app).broadcastIntents.any { it.action == "action_lock" } }

        // An error answer leaves the stored list as it is.
        AppFlags.Keys.baseUrl = TestSupport.backend.baseUrl + "missing/"
        AppBlocker().loadInstalledAppsAsync(app)
        TestSupport.runFor(1500)
        // Compared as sets, so only the membership after the failed load counts, not its order.
        assertEquals(blocked.toSet(), AppBlocker().getBlockedPackages(app).toSet())
    }

    @Test
    fun overlayShownJustBeforeTheServiceStopsGoesWithIt() {
        saveBlocked("com.android.chrome")
        val service = Robolectric.buildService(BlockAppService::class.java).create().get()
        moveToFront("com.android.chrome")
        // The check is called directly, without idling, so the overlay is requested and the
        // service destroyed before posted work runs. Idling afterwards runs that work, and no
        // overlay is left.
        service.checkForegroundApp()
        service.onDestroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlays().isEmpty())
    }
}
