/*
 * Stand-in for Firebase Cloud Messaging's client (the push service cannot be had here: no Firebase
 * project, no Google servers). It keeps the members the app calls: a registration token made once
 * per process, and topic subscriptions kept in memory, each answered with a completed Task.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val topics = mutableSetOf<String>()

    val token: Task<String> get() = Tasks.forResult(TOKEN)

    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(topics) { topics += topic }
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        synchronized(topics) { topics -= topic }
        return Tasks.forResult(null)
    }

    companion object {
        private val TOKEN = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
