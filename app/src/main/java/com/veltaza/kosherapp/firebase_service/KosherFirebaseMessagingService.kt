/*
 * Receives push messages and device token refreshes, and turns them into app state changes, device
 * lock actions, activity launches or notifications. For a message, onMessageReceived reads the
 * "custom" data entry as JSON into a CustomPayload and dispatches on its action string. Most
 * branches either write a flag through AppPreferences or delegate to the LockManager singleton,
 * BlacklistUpdater, DownloadTracker or WorkerLauncher. The two notification builders share the
 * "Kosher" channel and the same tag/id scheme. onNewToken stores the new token locally and then,
 * if READ_PHONE_STATE is granted, sends it to the server with device details.
 */
package com.veltaza.kosherapp.firebase_service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import com.veltaza.kosherapp.utils.appblocker.PaymentPopupActivity
import com.veltaza.kosherapp.utils.appblocker.UserDetailsActivity
import com.veltaza.kosherapp.view.activity.DetailActivity
import com.veltaza.kosherapp.view.activity.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import unnamed.AppFlags
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.BlacklistUpdater
import unnamed.CustomPayload
import unnamed.DeviceInfo
import unnamed.DownloadTracker
import unnamed.LockManager
import unnamed.RetrofitServiceFactory
import unnamed.WorkerLauncher
import java.io.IOException

class KosherFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Tag used by every AppLog call in this service, for both message handling and token refresh.
     */
    val logTag = "PUSH"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        AppLog.info(logTag, "From: ${remoteMessage.from}")
        // A fresh AppPreferences is built for each message and shared by all the branches below.
        val prefs = AppPreferences(this@KosherFirebaseMessagingService)


        // Only data messages are handled; a message with an empty data map is logged by sender and
        // otherwise ignored.
        if (remoteMessage.data.isNotEmpty()) {
            AppLog.info(logTag, "Message : ${remoteMessage.data}")
            val stringMap = remoteMessage.data
            val jsonMapper = Gson()
            // Fallback payload with an empty action when the "custom" entry cannot be read
            var payload = CustomPayload()
            payload.action = ""
            // Only NullPointerException is caught here, so any other exception thrown while
            // parsing propagates out of onMessageReceived.
            try {
                payload = jsonMapper.fromJson(stringMap["custom"], CustomPayload::class.java)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            // An action that matches no branch, including the fallback "", does nothing, just like
            // the empty "logout_action" branch.
            when (payload.action) {
                "is_block_content_app_change" -> startWorker(payload.code, payload.isImmediately)


                "active_subscription_on" -> prefs.setBlockedPayment(false)

                "active_subscription_off" -> {
                    // The blocked flag is written before the popup starts, so the popup and later
                    // checks already see the blocked state.
                    prefs.setBlockedPayment(true)

                    val intent = Intent(this@KosherFirebaseMessagingService, PaymentPopupActivity::class.java)
                    // The popup is told it may be dismissed, unlike launches that do not pass this
                    // extra.
                    intent.putExtra("cancelable_dialog", true)
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                    // context rather than an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                "pop_up_user_details_on" -> {
                    val intent = Intent(this@KosherFirebaseMessagingService, UserDetailsActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)

                    // The flag is stored only after the activity launch request has been made.
                    prefs.setUserDetails(true)
                }
                "pop_up_user_details_off" -> {
                    prefs.setUserDetails(false)
                }
                "suspend_on" -> {
                    // The lock is engaged before MainActivity opens, so the activity starts with
                    // the lock already applied; suspend_off below mirrors this with releaseLock.
                    LockManager.instance.engageLock(this@KosherFirebaseMessagingService)

                    val intent = Intent(this@KosherFirebaseMessagingService, MainActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                "suspend_off" -> {
                    LockManager.instance.releaseLock(this@KosherFirebaseMessagingService)

                    val intent = Intent(this@KosherFirebaseMessagingService, MainActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                "mass_notification" -> showNotification(stringMap["message"]!!, payload.title)
                "unblock_device" -> {
                    AppLog.debug(logTag, "unblock_device")
                    unblockDevice()
                }
                "reset_device" -> {
                    AppLog.debug(logTag, "reset_device")
                    resetDevice()
                }
                "changed_blacklist" -> BlacklistUpdater().apply(this)

                "updated_application" -> DownloadTracker.getInstance(this@KosherFirebaseMessagingService)?.startUpdateDownload(
                        this@KosherFirebaseMessagingService)

                "download_mode_on" -> {
                    // The stored flag is the inverse of the action name: "on" writes
                    // disable=false, and the hotspot branches follow the same pattern.
                    // LockManager.isLocked runs only after the write.
                    prefs.setDisableDownloadMode(false)
                    LockManager.instance.isLocked(this)
                }
                "download_mode_off" -> {
                    prefs.setDisableDownloadMode(true)
                    LockManager.instance.isLocked(this)
                }
                "hotspot_on" -> {
                    prefs.setDisableHotspot(false)
                    LockManager.instance.isLocked(this)
                }
                "hotspot_off" ->{
                    prefs.setDisableHotspot(true)
                    LockManager.instance.isLocked(this)
                }

                "updated_app" -> showDetailNotification(stringMap["message"]!!, payload.title, payload.subtitle,
                        payload.code)
                "uninstall_app" -> LockManager.instance.unlockPackage(this@KosherFirebaseMessagingService,
                        payload.title)
                "logout_action" -> {
                }
            }
        }
    }

    override fun onNewToken(refreshedToken: String?) {
        super.onNewToken(refreshedToken)
        // The !! throws on a null token before anything is stored.
        AppLog.info(logTag, "Refreshed token: ${refreshedToken!!}")
        val prefs = AppPreferences(this@KosherFirebaseMessagingService)
        // The token is saved locally whatever the permission state, so a later registration can
        // still use it.
        prefs.setDeviceToken(refreshedToken)

        // Without READ_PHONE_STATE, no server request is made on this refresh.
        if (ContextCompat.checkSelfPermission(this@KosherFirebaseMessagingService,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            // The request combines the token with the platform key, device model, and serial
            // number, uuid and permission group stored in preferences.
            val request = UserDeviceToken(
                    refreshedToken,
                    AppFlags.Keys.platform,
                    DeviceInfo.displayModel,
                    prefs.serialNumber,
                    prefs.uuid,
                    prefs.getUserPermissionGroup())

            // execute() is a blocking call; FirebaseMessagingService invokes onNewToken off the
            // main thread. Without a network the token stays stored and goes with the next update.
            try {
                // Only IOException is caught; any other exception from the call propagates out of
                // onNewToken.
                RetrofitServiceFactory(UserApi::class.java).create().updateUser(request).execute()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun unblockDevice() {
        // Delegates to the LockManager singleton, passing this service as the Context.
        LockManager.instance.applyPolicy(this@KosherFirebaseMessagingService)
    }

    fun resetDevice() {
        // Delegates to the LockManager singleton, passing this service as the Context.
        LockManager.instance.wipeDevice(this@KosherFirebaseMessagingService)
    }

    fun startWorker(code: Int, isImmediately: Boolean) {
        // A new WorkerLauncher is created for each call and receives the payload code and
        // isImmediately flag unchanged.
        val workerLauncher = WorkerLauncher()
        workerLauncher.start(code, isImmediately, this)
    }

    fun showNotification(message: String, title: String) {

        // The builder's channel id "Kosher" must match the channel created below, or Android 8+
        // drops the notification.
        val notificationBuilder = NotificationCompat.Builder(this, "Kosher")
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(message)
        notificationBuilder.setSmallIcon(R.mipmap.logo)
        // The builder-level sound applies only below Android 8; from Android 8 on, the channel's
        // settings decide the sound.
        notificationBuilder.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).buildUpon().build())
        val notification = notificationBuilder.build()

        val notificationManager: NotificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists does not make a duplicate, so repeating this
        // on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("Kosher", "Kosher", NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }

        // Tag = title and id = 0: a later notification with the same title replaces this one,
        // including one from showDetailNotification, while different titles stack.
        notificationManager.notify(title, 0, notification)
    }

    /**
     * Called with payload.subtitle as imageUrl and payload.code as appId, so those payload fields
     * carry the image url and app id for DetailActivity.
     */
    fun showDetailNotification(message: String, title: String, imageUrl: String, appId: Int) {

        val notificationBuilder = NotificationCompat.Builder(this, "Kosher")
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(message)
        notificationBuilder.setSmallIcon(R.mipmap.logo)
        notificationBuilder.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).buildUpon().build())
        // Every detail notification uses request code 100 with FLAG_UPDATE_CURRENT. They all share
        // one PendingIntent, and the newest title, app id and image url replace the extras of
        // earlier ones.
        notificationBuilder.setContentIntent(
            PendingIntent.getActivity(this,
                100,
                DetailActivity.createIntent(this, title, appId, imageUrl),
                PendingIntent.FLAG_UPDATE_CURRENT))

        val notification = notificationBuilder.build()
        val notificationManager: NotificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("Kosher", "Kosher", NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }

        // Uses the same title/0 key as showNotification, so either kind replaces the other when
        // the titles are equal.
        notificationManager.notify(title, 0, notification)
    }
}
