/*
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging.kt): the data of a push
 * message, built from the Bundle it arrives in.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> =
        bundle.keySet().mapNotNull { k -> bundle.getString(k)?.let { k to it } }.toMap()
}
