/*
 * Switches an Android device between locked and unlocked states using device-admin rights, Samsung
 * Knox licence activation, preference flags and broadcast intents. One instance is created lazily
 * through InstanceHolder, and its device name is read once when it is built. Samsung devices,
 * found by a case-insensitive substring match of the brand in that name, take the Knox path; other
 * devices go straight to setLocked. The lock state is kept in AppPreferences (lock key,
 * uninstalling, suspended, ELM enabled) and reaches other components through the action_lock,
 * action_elm, action_admin and action_uninstall broadcasts and the locked LiveData.
 */
package unnamed

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.DeviceToken
import com.veltaza.kosherapp.lock.UninstallActivity
import com.veltaza.kosherapp.lock.accessibility.AccessServiceNew
import com.veltaza.kosherapp.lock.receiver.AdminReceiver
import com.veltaza.kosherapp.utils.appblocker.BlockAppService
import com.veltaza.kosherapp.view.activity.MainActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.samsung.android.knox.license.EnterpriseLicenseManager
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.concurrent.thread

class LockManager: DevicePolicy, BlockedPackages {

    /**
     * Assigned only in ensureAdminActive; the other methods fetch their own DevicePolicyManager,
     * so reading these before that call throws UninitializedPropertyAccessException.
     */
    lateinit var devicePolicyManager: DevicePolicyManager
    lateinit var adminComponent: ComponentName

    // Resolved once when the manager is created
    val currentDevice = deviceType()

    companion object {
        const val tag = "LockManager"

        // Lazy delegate over the holder object, so the manager and its device-name lookup are
        // created on first access of instance.
        val instance by lazy { InstanceHolder.instance }

        // The manager was made for this device's type (see currentDevice).
        fun resolveDeviceType() = instance

        // Used as the target state by lockDevice and relock and as the licence flag by
        // removeDeviceAdmin; it starts true and no method of this class changes it.
        var lockEnabled = true

        fun launchUninstall(manager: LockManager, context: Context) {
            manager.startUninstall(context)
        }
    }

    object InstanceHolder {
        val instance = LockManager()
    }

    /**
     * Does nothing unless the lock key is stored as enabled. Samsung devices only re-check the
     * lock through isLocked, which also broadcasts action_lock, while others store the lock state
     * through lockDevice.
     */
    fun reapplyLock(context: Context) {
        if (AppPreferences(context).isLockKeyEnabled()) {
            if (currentDevice.contains(
                    DeviceInfo.instance.brandSamsung,
                    true
                )
            ) isLocked(context) else lockDevice(
                context
            )
        }
    }

    /**
     * Marks the user as suspended and stores NONE as the last status; handleUnlockRequest refuses
     * the uninstall route while the suspended flag is set.
     */
    fun engageLock(context: Context) {
        isProtected(context)
        AppPreferences(context).setSuspendedUser(true)
        AppPreferences(context).setLastStatus(AccessServiceNew.Status.NONE.name)
    }

    /**
     * The suspended flag is cleared before isLocked, so receivers of the action_lock broadcast it
     * sends already see the new flag.
     */
    fun releaseLock(context: Context) {
        AppPreferences(context).setSuspendedUser(false)
        isLocked(context)
    }

    /**
     * On Samsung, device admin is removed only while the app holds admin rights; elsewhere removal
     * is tried every time, and a failure is shown as a toast.
     */
    fun applyPolicy(context: Context) {
        if (currentDevice.contains(DeviceInfo.instance.brandSamsung, true)) {
            if (checkProtection(context)) {
                removeDeviceAdmin(context)
            }
        } else {
            removeDeviceAdmin(context)
        }
    }

    fun removeDeviceAdmin(context: Context) {
        val adminComponent = ComponentName(context, AdminReceiver::class.java)
        val devicePolicyManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Order matters: the flags and the block service are cleared before removeActiveAdmin.
        // Lock checks made afterwards therefore report unlocked even if the admin removal throws,
        // because isLocked reads the uninstalling flag.
        setLicenseActive(lockEnabled, context)
        AppPreferences(context).setLockKeyEnabled(false)
        AppPreferences(context).setUninstalling(true)
        stopBlockService(context)
        setLocked(context, false)
        reportLockUser()
        try {
            devicePolicyManager.removeActiveAdmin(adminComponent)
        } catch (te: Exception) {
            Toast.makeText(context, te.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    fun stopBlockService(context: Context) {
        val service = Intent(context, BlockAppService::class.java)
        context.stopService(service)
    }

    fun checkProtection(context: Context): Boolean {
        return isProtected(context)
    }

    fun resetDevice(context: Context) {
        clearData(context)
    }

    /**
     * During uninstall with no suspension, the work is posted to the main looper so the toast can
     * be shown even when this runs off the main thread; it then opens UninstallActivity and
     * broadcasts action_uninstall. Outside uninstall it brings MainActivity to the front and
     * clears the promo flag. Uninstalling while suspended does nothing.
     */
    fun handleUnlockRequest(context: Context) {
        if (AppPreferences(context).isUninstalling()) {
            if (!AppPreferences(context).isSuspendedUser()) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Unlocked", Toast.LENGTH_SHORT).show()
                    launchUninstall(this, context)
                    context.sendBroadcast(Intent("action_uninstall"))
                }
            }
        } else {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
            AppPreferences(context).setLoggedWithPromo(false)
        }
    }

    fun startUninstall(context: Context) {
        val intent = Intent(context, UninstallActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Posts true to mutableLocked only when locking with the first-block flag set, and then also
     * clears phone verification. The promo flag always takes value and action_lock is always
     * broadcast. postValue lets this run from any thread.
     */
    fun setLocked(context: Context, value: Boolean) {
        val preferences = AppPreferences(context)
        if (preferences.isFirstBlockAd() && value) {
            preferences.setPhoneVerified(false)
            mutableLocked.postValue(true)
        }
        AppPreferences(context).setLoggedWithPromo(value)
        context.sendBroadcast(Intent("action_lock"))
    }

    /**
     * Returns at once when wipe is disabled. Samsung only clears this app's data; other devices
     * call wipeData(0), a factory reset that throws SecurityException unless this app is an active
     * device admin with the wipe policy.
     */
    fun wipeDevice(context: Context) {
        if (AppPreferences(context).isWipeDisabled()) return
        if (currentDevice.contains(DeviceInfo.instance.brandSamsung, true)) {
            resetDevice(context)
        } else {
            AppLog.debug(tag, "Wipe data")
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.wipeData(0)
        }
    }

    // Shows a dialog first and opens the device admin screen from it when admin rights are missing
    fun ensureAdminActive(context: Context): Boolean {
        // Both lateinit fields are refreshed from the given context on every call.
        devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(context.applicationContext, AdminReceiver::class.java)
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            // Returns false at once. The admin screen opens only when the dialog's next button is
            // pressed, so callers must check again later and not rely on this result.
            context.sendBroadcast(Intent("action_admin"))
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            // NO_HISTORY keeps the system admin screen out of the back stack once the user leaves
            // it.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            intent.putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "מושגח פלוס" + Html.fromHtml(context.getString(R.string.device_management_box))
            )
            val dialog = DisclaimerDialog(context)
            dialog.setCancelable(false)
            dialog.show()
            dialog.setNextClickListener {
                context.startActivity(intent)
                dialog.dismiss()
            }
            return false
        }
        return true
    }

    /**
     * Stores the ELM flag; activateKnoxLicense skips activation while it is true.
     */
    fun setLicenseActive(value: Boolean, context: Context) {
        AppPreferences(context).setElmEnabled(value)
    }

    /**
     * A missing display name becomes an empty string, so the result is never null.
     */
    fun deviceType(): String {
        val device = DeviceInfo.instance.displayName ?: ""
        AppLog.error(LockManager::class.java.simpleName, "DEVICE $device")
        return device
    }

    /**
     * Written only by setLocked through postValue. locked exposes the same object read-only by a
     * cast.
     */
    val mutableLocked = MutableLiveData<Boolean>()
    val locked get() = mutableLocked as LiveData<Boolean>

    /**
     * Samsung devices go through Knox licence activation; others store and broadcast the lock
     * state with lockEnabled.
     */
    fun lockDevice(context: Context) {
        if (currentDevice.contains(DeviceInfo.instance.brandSamsung, true)) {
            activateKnoxLicense(context)
        } else {
            setLocked(context, lockEnabled)
        }
    }

    fun activateKnoxLicense(context: Context) {
        AppLog.debug(tag, "Locking 7+ Samsung")
        // Activation runs only while the ELM flag is false; with it set the method falls through
        // to relock. Both licences are requested with the stored key's klm and elm values, which
        // are null when no key is stored. The log line and the action_elm broadcast only mark that
        // a response is awaited, not that activation succeeded.
        if (!AppPreferences(context).isElmEnabled()) {
            val key = AppPreferences(context).getKey()
            try {
                AppLog.info(tag, "Licensing info:\nKLM=${key?.klm}\nELM=${key?.elm}")
                KnoxEnterpriseLicenseManager
                    .getInstance(context)
                    .activateLicense(key?.klm, context.packageName)
                EnterpriseLicenseManager
                    .getInstance(context)
                    .activateLicense(key?.elm, context.packageName)
                AppLog.info(tag, "Waiting knox activation response")
                val intent = Intent("action_elm")
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                AppLog.error(tag, "KnoxEnterpriseLicenseManager instance ERROR \n${e.message}")
            }
        } else
            relock(context)
    }

    /**
     * Acts only when the lock key is not enabled: it re-checks isLocked, which broadcasts
     * action_lock, and if the device is still locked stores lockEnabled through setLocked.
     */
    fun relock(context: Context) {
        if (!AppPreferences(context).isLockKeyEnabled()) {
            if (isLocked(context))
                setLocked(context, lockEnabled)
        }
    }

    fun reportLockUser() {
        // Runs on a new thread; server success or failure is ignored. Without a push token yet
        // there is nothing to report.
        thread {
            // The Retrofit service is built anew on this thread each time the method runs.
            val api = RetrofitServiceFactory(UserApi::class.java).create()
            val token = FirebaseInstanceId.getInstance().token ?: return@thread
            val call = api.sendLockUser(DeviceToken(token))
            call.enqueue(object : Callback<GenericApiResponse> {
                override fun onFailure(call: Call<GenericApiResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<GenericApiResponse>,
                    response: Response<GenericApiResponse>
                ) {
                }
            })
        }
    }


    /**
     * True while this app is an active device admin.
     */
    fun isProtected(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isAdminActive(ComponentName(context.applicationContext, AdminReceiver::class.java))
    }

    /**
     * Applies the stored lock state (suspension, download mode, hotspot) and tells whether the
     * lock holds: this app is device admin and not being uninstalled. Knox restrictions would
     * need an active licence, which is never granted here.
     */
    fun isLocked(context: Context): Boolean {
        // Both conditions are needed: admin rights alone count as unlocked once removeDeviceAdmin
        // has set the uninstalling flag. action_lock is broadcast on every call, even when only
        // the value is wanted.
        val locked = isProtected(context) && !AppPreferences(context).isUninstalling()
        context.sendBroadcast(Intent("action_lock"))
        return locked
    }

    /**
     * The Samsung reset: without a Knox licence only this app's own data can be cleared.
     */
    fun clearData(context: Context) {
        // clearApplicationUserData erases this app's own data, preferences included, and the
        // system kills the app when it succeeds.
        AppLog.debug(tag, "Clear data")
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
    }

    /**
     * Drops the package from the installed apps and opens the system uninstall for it.
     */
    fun unlockPackage(context: Context, packageName: String) {
        // The preference removal runs on its own thread and is not awaited, so it may finish
        // before or after the uninstall screen opens.
        Thread { AppPreferences(context).removePackage(packageName) }.start()
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
        // NEW_TASK lets a non-activity context start the system uninstall screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Reapplies the lock after the blocked list or the installed apps changed.
     */
    fun refresh(context: Context) {
        reapplyLock(context)
    }
}
