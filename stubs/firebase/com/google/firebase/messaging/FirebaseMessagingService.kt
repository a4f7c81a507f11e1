/*
 * Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging.kt): the push service's
 * delivery of a message ends in onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
