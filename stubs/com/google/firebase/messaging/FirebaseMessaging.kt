/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not the real SDK, which can't be had
 * here): hands out this install's registration token as a Task once the default app is
 * configured. The token is made here, from the sender id and a random id, and kept until the
 * process ends.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    var isAutoInitEnabled = false
        private set
    private val installToken by lazy { "${app.options.gcmSenderId}:${UUID.randomUUID()}" }

    fun setAutoInitEnabled(enabled: Boolean) {
        isAutoInitEnabled = enabled
    }

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private var instance: FirebaseMessaging? = null

        @Synchronized
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseMessaging(app).also { instance = it }
        }
    }
}
