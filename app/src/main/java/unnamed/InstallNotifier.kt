/*
 * Posts one notification per download: a tap opens the package installer on a FileProvider uri of
 * the APK, and a dismissal broadcasts to DownloadBroadcast. The download id, cut to an Int, is the
 * notification id and both request codes, so showing the same download again replaces its
 * notification.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.broadcast.DownloadBroadcast
import java.io.File

/**
 * Offers a downloaded APK to the package installer: a notification whose tap opens the installer,
 * and whose dismissal sends "install_canceled" with the download id, so the tracker drops the download.
 */
class InstallNotifier {

    fun show(filePath: String, context: Context, downloadId: Long, title: String, applicationId: Int, blockContent: Boolean) {
        val apk = FileProvider.getUriForFile(context, context.packageName + ".files", File(Uri.parse(filePath).path!!))
        // Read permission is granted so the installer can open that content uri.
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(apk, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val canceled = Intent(context, DownloadBroadcast::class.java)
            .setAction("install_canceled")
            .putExtra(AppFlags.Keys.downloadIdExtra, downloadId)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }
        // Android 12 requires pending intents to state their mutability; UPDATE_CURRENT replaces
        // the extras of an existing matching pending intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.logo)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.tap_to_install))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, downloadId.toInt(), install, flags))
            .setDeleteIntent(PendingIntent.getBroadcast(context, downloadId.toInt(), canceled, flags))
            .build()
        manager.notify(downloadId.toInt(), notification)
    }

    companion object {
        const val CHANNEL = "install"
    }
}
