/*
 * Robolectric tests drive the lock manager, the push-message service and the boot receiver, then
 * check the results in preferences, in the device-policy and activity-manager shadows, in recorded
 * broadcasts and in started or stopped activities and services. One test also checks the lock
 * report that reaches the loopback backend. Every manager except the shared LockManager.instance
 * is built through managerOn, which sets Build.MANUFACTURER first, so each call picks its own
 * device brand. restoreDevice puts the original maker back after each test.
 */
package com.veltaza.kosherapp.lock

import android.app.ActivityManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.TestSupport
import com.veltaza.kosherapp.firebase_service.KosherFirebaseMessagingService
import com.veltaza.kosherapp.lock.receiver.AdminReceiver
import com.veltaza.kosherapp.utils.appblocker.BlockAppService
import com.veltaza.kosherapp.utils.receivers.BootReceiver
import com.veltaza.kosherapp.host.source.LaunchVPN
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import unnamed.AppPreferences
import unnamed.DisclaimerDialog
import unnamed.LockManager

@RunWith(RobolectricTestRunner::class)
class LockManagerTest {

    /** Every call the app makes goes to the backend stand-in on loopback. */
    @Before
    fun host() {
        TestSupport.startHost()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new AppPreferences over the same application, so reads after an action
     * see what that action wrote.
     */
    private val prefs get() = AppPreferences(app)
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin get() = ComponentName(app, AdminReceiver::class.java)
    /**
     * This is read when the test instance is created, before any managerOn call has changed the
     * static field, so it holds the maker the runner started with.
     */
    private val originalManufacturer = Build.MANUFACTURER

    /**
     * Build.MANUFACTURER is static and would otherwise carry a forced brand into later tests.
     */
    @After
    fun restoreDevice() = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", originalManufacturer)

    /** A manager made on a device of the given maker (the brand is read when it is made). */
    private fun managerOn(manufacturer: String): LockManager {
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        return LockManager()
    }

    /**
     * Counts every matching broadcast recorded so far in the test, so the totals add up across
     * steps: 1 after the first reapplyLock, then 2 after the second.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }

    @Test
    fun reapplyLockLocksOtherDevicesAndGoesThroughKnoxOnSamsung() {
        prefs.setLockKeyEnabled(true)
        val other = managerOn("Google")
        other.reapplyLock(app)
        // Lets anything posted to the main looper run before the checks, including whatever sets
        // the locked value.
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.isLoggedWithPromo())
        assertEquals(true, other.locked.value)
        assertEquals(1, broadcasts("action_lock"))

        // The flag is cleared so the check below shows that the "samsung" reapplyLock does not set
        // it again.
        prefs.setLoggedWithPromo(false)
        val samsung = managerOn("samsung")
        samsung.reapplyLock(app)
        assertFalse(prefs.isLoggedWithPromo())
        assertEquals(2, broadcasts("action_lock"))

        // The Knox path: the stand-in refuses, so the licence never becomes active.
        samsung.lockDevice(app)
        // On "samsung", lockDevice sends exactly one action_elm broadcast, yet the ELM flag stays
        // false because no licence becomes active.
        assertEquals(1, broadcasts("action_elm"))
        assertFalse(prefs.isElmEnabled())
    }

    @Test
    fun unblockDeviceRemovesTheAdminAndReportsTheLock() {
        // Called again only to get a handle on the backend whose lockReports are read below.
        val backend = TestSupport.startHost()
        shadowOf(dpm).setActiveAdmin(admin)
        prefs.setLockKeyEnabled(true)
        // The count is taken before the push so the wait below detects a report sent by this push,
        // not an earlier one.
        val before = backend.lockReports.size
        Robolectric.setupService(KosherFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage("sender", mapOf("custom" to """{"action":"unblock_device"}""")))
        assertFalse(dpm.isAdminActive(admin))
        assertTrue(prefs.isUninstalling())
        assertFalse(prefs.isLockKeyEnabled())
        assertTrue(prefs.isElmEnabled())
        // The first stop request recorded must be for BlockAppService.
        assertEquals(BlockAppService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The report arrives in the background, so the test polls until the list grows instead of
        // asserting at once.
        TestSupport.waitFor { backend.lockReports.size > before }
        val report = backend.lockReports.last()
        assertEquals("locked", report["kind"])
        // The report must carry the same token that FirebaseInstanceId gives for this install.
        assertEquals(FirebaseInstanceId.getInstance().token, report["device_token"])
    }

    @Test
    fun applyPolicyOnSamsungNeedsTheAdminFirst() {
        val samsung = managerOn("samsung")
        // With no active admin, applyPolicy on "samsung" leaves the uninstalling flag false. Once
        // the admin is active, it sets the flag and removes the admin.
        samsung.applyPolicy(app)
        assertFalse(prefs.isUninstalling())
        shadowOf(dpm).setActiveAdmin(admin)
        samsung.applyPolicy(app)
        assertTrue(prefs.isUninstalling())
        assertFalse(dpm.isAdminActive(admin))
    }

    @Test
    fun wipeErasesOtherDevicesClearsSamsungAndStopsWhenDisabled() {
        managerOn("Google").wipeDevice(app)
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On "samsung" the app's user data is cleared instead, and the wipe count stays at the 1
        // from the other maker.
        managerOn("samsung").wipeDevice(app)
        assertTrue(shadowOf(am).isApplicationUserDataCleared)
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)

        prefs.setUninstalling(true)
        Robolectric.setupService(KosherFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage("sender", mapOf("custom" to """{"action":"reset_device"}""")))
        // After the reset_device push with uninstalling set, another wipe on a non-Samsung maker
        // does not raise the count.
        managerOn("Google").wipeDevice(app)
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
    }

    @Test
    fun missingAdminIsAskedForThroughTheDisclaimer() {
        // A real activity is needed because both the dialog and the admin request are started from
        // it.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val manager = managerOn("Google")
        assertFalse(manager.ensureAdminActive(activity))
        val dialog = ShadowDialog.getLatestDialog() as DisclaimerDialog
        assertTrue(dialog.isShowing)
        // Pressing Next must start ACTION_ADD_DEVICE_ADMIN and dismiss the dialog.
        dialog.findViewById<Button>(R.id.disclaimer_next).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        assertFalse(dialog.isShowing)

        shadowOf(dpm).setActiveAdmin(admin)
        assertTrue(manager.ensureAdminActive(activity))
    }

    @Test
    fun unlockRequestOfAnUninstallingUserOpensTheUninstall() {
        prefs.setUninstalling(true)
        prefs.setSuspendedUser(true)
        // Uses the shared instance, so the brand is whatever Build holds at this point.
        LockManager.instance.handleUnlockRequest(app)
        ShadowLooper.idleMainLooper()
        // While the user is also suspended, the request opens nothing. Only after the suspension
        // is cleared does it start UninstallActivity.
        assertNull(shadowOf(app).nextStartedActivity)

        prefs.setSuspendedUser(false)
        LockManager.instance.handleUnlockRequest(app)
        ShadowLooper.idleMainLooper()
        assertEquals(UninstallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Setting up UninstallActivity on its own shows that it asks the system to delete this
        // app's own package.
        val uninstall = Robolectric.buildActivity(UninstallActivity::class.java).setup().get()
        val system = shadowOf(uninstall).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, system.action)
        assertEquals("package:${app.packageName}", system.dataString)
    }

    @Test
    fun bootStartsTheVpnAndBlockServiceOnlyAfterSetup() {
        // Drains every service start already recorded, so the null check below sees only what the
        // first boot broadcast starts.
        while (shadowOf(app).nextStartedService != null) Unit
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
        // Boot starts nothing until both an access token and a permission group are stored; here
        // they are "token" and 2.
        prefs.setAccessToken("token")
        prefs.setUserPermissionGroup(2)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LaunchVPN::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The sequence stops at the first null, which collects every service start the second boot
        // recorded.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component!!.className == BlockAppService::class.java.name })
    }
}
