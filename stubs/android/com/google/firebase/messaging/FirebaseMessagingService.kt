/*
 * Stand-in for Firebase Cloud Messaging's service (push delivery needs Google's servers and Play
 * services, which these machines lack). Only the members the app calls; a message is delivered by
 * building the service and calling onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
