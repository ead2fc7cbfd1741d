/*
 * Stores the app's settings and flags in mPreferences, inherited from BasePreferences, and keeps
 * installed-app records in a KosherDatabase DAO. The device serial is read once while the object
 * is built and is held in serialNumber. Most setters save with apply(), setLastStatus uses a
 * blocking commit(), and getters return a fixed default when a key is missing. UserLevel, Key,
 * BlackIpList and LoginData are stored as Gson JSON strings and parsed again on every read.
 * Reading or writing the access token also copies it into DeviceInfo.overrideName, and isLoggedIn,
 * isSetupComplete and isPaymentRequired each derive their answer from several stored keys.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.veltaza.kosherapp.data.api.content.parameters.Key
import com.veltaza.kosherapp.data.api.content.response.BlackIpList
import com.veltaza.kosherapp.data.api.content.response.UserLevel
import com.veltaza.kosherapp.data.api.user.response.LoginData
import com.veltaza.kosherapp.data.database.KosherDatabase
import com.veltaza.kosherapp.lock.accessibility.AccessServiceNew

class AppPreferences(private val context: Context) : BasePreferences(context), Initializer {

    val serialNumber: String
    get() = field

    init {
        // Kotlin runs initializers in declaration order, so this runs before database below is
        // set, and readSerialNumber must not touch database.
        serialNumber = readSerialNumber()
    }

    /**
     * May be null; every use goes through ?., so inserts and deletes then do nothing.
     */
    private val database = KosherDatabase.requireDao(context)

    /**
     * Queries the DAO on each access instead of caching the list.
     */
    val installedApps : ArrayList<InstalledApps>
    get() = database?.getAll() as ArrayList<InstalledApps>


    /**
     * Calls the hidden android.os.SystemProperties.get through reflection for gsm.sn1, then
     * ril.serialnumber, ro.serialno and sys.serialnumber, and finally falls back to Build.SERIAL;
     * the first non-empty value wins. Any exception, such as the class or method being
     * unavailable, is printed and leaves the result as an empty string.
     */
    fun readSerialNumber() : String {
        var serialNumber = ""
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)

            // get is static, so reflection ignores the receiver passed to invoke.
            var serial = get.invoke(c, "gsm.sn1") as String
            if (serial == "")
                serial = get.invoke(c, "ril.serialnumber") as String
            if (serial == "")
                serial = get.invoke(c, "ro.serialno") as String
            if (serial == "")
                serial = get.invoke(c, "sys.serialnumber") as String
            if (serial == "")
                serial = Build.SERIAL


            if (serial != "")
                serialNumber = serial
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return serialNumber
    }

    val uuid get() = mPreferences.getString("uuid", "") ?: ""
    fun setUuid(value: String) = mPreferences.edit().putString("uuid", value).apply()
    fun setPreviousVersion(value: Int) = mPreferences.edit().putInt("previous_version", value).apply()
    /**
     * -1 when no previous version has been stored.
     */
    fun getPreviousVersion() = mPreferences.getInt("previous_version", -1)
    fun setLoginStatus(value: Int) = mPreferences.edit().putInt("login_status", value).apply()
    fun setAccessService(value: Boolean) = mPreferences.edit().putBoolean("access_service", value).apply()
    fun isAccessService() = mPreferences.getBoolean("access_service", false)
    fun setBlockedPayment(value: Boolean) = mPreferences.edit().putBoolean("blocked_payment", value).apply()
    fun isBlockedPayment() = mPreferences.getBoolean("blocked_payment", false)
    fun setUserPermissionGroup(value: Int) = mPreferences.edit().putInt("user_permission_group", value).apply()
    /**
     * -1 means no group was saved; isSetupComplete checks for this value.
     */
    fun getUserPermissionGroup() = mPreferences.getInt("user_permission_group", -1)
    fun setSuspendedUser(value : Boolean) = mPreferences.edit().putBoolean("suspended_user", value).apply()
    fun isSuspendedUser() = mPreferences.getBoolean("suspended_user", false)
    fun setPreviousVersionUpdated(value : Boolean) = mPreferences.edit().putBoolean("previous_version_updated", value).apply()
    fun isPreviousVersionUpdated() = mPreferences.getBoolean("previous_version_updated", false)
    fun setUninstalling(value: Boolean) = mPreferences.edit().putBoolean("uninstalling", value).apply()
    fun setUserBanned(value: Boolean) = mPreferences.edit().putBoolean(AppFlags.Api.userBannedKey, value).apply()
    fun setUnblockedEnabled(value: Boolean) = mPreferences.edit().putBoolean(AppFlags.Api.unblockedKey, value).apply()
    fun setElmEnabled(value: Boolean) = mPreferences.edit().putBoolean(AppFlags.Api.elmKey, value).apply()
    fun setFirstBlockAd(value: Boolean) = mPreferences.edit().putBoolean("first_block_ad", value).apply()
    fun setAdsTimeout(value: Long) = mPreferences.edit().putLong("ads_timeout", value).apply()
    @SuppressLint("ApplySharedPref")
    fun setLastStatus(value: String) {
        AppLogger.log("PREFS", "Save Status $value")
        // commit() writes synchronously and blocks until done, unlike the apply() calls elsewhere,
        // so the status is stored before this returns.
        mPreferences.edit().putString("last_status", value).commit()
    }

    fun setLockKeyEnabled(value: Boolean) = mPreferences.edit().putBoolean(AppFlags.Api.lockKey, value).apply()
    fun setLoggedWithPromo(value: Boolean) = mPreferences.edit().putBoolean("logged_with_promo", value).apply()
    fun setPhoneVerified(value: Boolean) = mPreferences.edit().putBoolean("phone_verified", value).apply()
    fun setUserDetails(value: Boolean) = mPreferences.edit().putBoolean("user_details", value).apply()
    /**
     * Also mirrors the token into DeviceInfo.overrideName so that field matches the stored value.
     */
    fun setAccessToken(value: String) { mPreferences.edit().putString(AppFlags.Api.ACCESS_TOKEN, value).apply(); DeviceInfo.overrideName = value }
    fun setWaiting(value: Boolean) = mPreferences.edit().putBoolean("waiting", value).apply()
    fun setDisableHotspot(value: Boolean) = mPreferences.edit().putBoolean("disable_hotspot", value).apply()
    fun setLockSend(value: Boolean) = mPreferences.edit().putBoolean("lock_send", value).apply()
    fun setDisableDownloadMode(value: Boolean) = mPreferences.edit().putBoolean("disable_download_mode", value).apply()
    /**
     * A null token is ignored and the earlier value stays.
     */
    fun setDeviceToken(value: String?) { if (value != null) mPreferences.edit().putString(AppFlags.Api.deviceTokenKey, value).apply() }
    fun setTermsAllowed(value: Boolean) = mPreferences.edit().putBoolean("terms_allowed", value).apply()
    fun setUserLevel(value: UserLevel) = mPreferences.edit().putString("user_permission_model", Gson().toJson(value)).apply()
    /**
     * A null key is stored as the JSON text null, which getKey parses back to null.
     */
    fun setKey(key: Key?) = mPreferences.edit().putString(AppFlags.Api.keyKey, Gson().toJson(key)).apply()
    fun setBlackIpList(list : BlackIpList) = mPreferences.edit().putString(AppFlags.Api.blackListIpKey, Gson().toJson(list)).apply()
    fun setUserProfile(data : LoginData?) = mPreferences.edit().putString("user_profile", Gson().toJson(data)).apply()
    /**
     * The insert runs on a new thread, so this returns before it finishes and an immediate
     * installedApps read may not include the app; removePackage runs on the calling thread
     * instead.
     */
    fun addInstalledApp(app : InstalledApps) { Thread { database?.insert(app) }.start() }
    fun removePackage(packageName : String) { database?.deleteByPackageName(packageName) }
    /**
     * Stored as a set, so duplicates are dropped and the order is not kept.
     */
    fun setSavedDownloadPackages(value : ArrayList<String>) = mPreferences.edit().putStringSet("saved_download_packages", value.toSet()).apply()
    fun isFirstBlockAd() = mPreferences.getBoolean("first_block_ad", true)
    fun isVpn() = mPreferences.getBoolean("vpn", false)
    fun isElmEnabled() = mPreferences.getBoolean(AppFlags.Api.elmKey, false)
    /**
     * 360 when never set.
     */
    fun getAdsTimeout() = mPreferences.getLong("ads_timeout", 360)
    fun isLoggedWithPromo() = mPreferences.getBoolean("logged_with_promo", false)
    fun isPhoneVerified() = mPreferences.getBoolean("phone_verified", false)
    fun isUserDetails() = mPreferences.getBoolean("user_details", false)
    fun isUnblockedEnabled() = mPreferences.getBoolean(AppFlags.Api.unblockedKey, false)
    fun isWaiting() = mPreferences.getBoolean("waiting", false)
    /**
     * Defaults to true, unlike most flags here.
     */
    fun isDisableHotspot() = mPreferences.getBoolean("disable_hotspot", true)
    fun isLockSend() = mPreferences.getBoolean("lock_send", false)
    fun isDisableDownloadMode() = mPreferences.getBoolean("disable_download_mode", false)
    fun isUninstalling() = mPreferences.getBoolean("uninstalling", false)
    /**
     * No wipe once the device admin is being removed for uninstalling.
     */
    fun isWipeDisabled() = isUninstalling()
    /**
     * Null until a level was saved.
     */
    val userLevel : UserLevel? get() = Gson().fromJson(mPreferences.getString("user_permission_model", ""), UserLevel::class.java)
    /**
     * Gson returns null for the empty default, so a missing profile reads as null.
     */
    fun getUserProfile() : LoginData? = Gson().fromJson(mPreferences.getString("user_profile", ""), LoginData::class.java)
    fun getKey() : Key? = Gson().fromJson(mPreferences.getString(AppFlags.Api.keyKey, ""), Key::class.java)
    /**
     * Copies the stored set into a new list, so callers can change the result without touching the
     * preferences.
     */
    fun getSavedDownloadPackages() : ArrayList<String> = ArrayList<String>(mPreferences.getStringSet("saved_download_packages", emptySet()) ?: ArrayList<String>())
    val lastStatus get() = mPreferences.getString("last_status", AccessServiceNew.Status.NONE.name) ?: AccessServiceNew.Status.NONE.name
    /**
     * Each read also refreshes DeviceInfo.overrideName, so isLoggedIn and getAccessTokenValue
     * carry the same side effect.
     */
    fun getAccessToken() : String { val accessToken = mPreferences.getString(AppFlags.Api.ACCESS_TOKEN, "") ?: ""; DeviceInfo.overrideName = accessToken; return accessToken }
    fun getAccessTokenValue() = getAccessToken()
    fun getDeviceToken() = mPreferences.getString(AppFlags.Api.deviceTokenKey, "")
    fun isLockKeyEnabled() = mPreferences.getBoolean(AppFlags.Api.lockKey, false)
    fun isLoggedIn() = getAccessToken().isNotEmpty()
    /**
     * Set up once a level is chosen and the user has logged in.
     */
    fun isSetupComplete() = isLoggedIn() && getUserPermissionGroup() != -1
    /**
     * A blocked payment, or a level that needs payment while the stored profile is unpaid.
     */
    fun isPaymentRequired(): Boolean {
        // Parses the level only when its key exists. Example: no blocked payment, a saved level
        // with isPayment true and no saved profile gives getUserProfile() null, so is_paid is not
        // true and the method returns true; with isPayment false it returns false.
        val level = mPreferences.getString("user_permission_model", null)?.let { userLevel }
        return isBlockedPayment() || (level?.isPayment == true && getUserProfile()?.data?.is_paid != true)
    }
}
