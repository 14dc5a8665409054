/*
 * Stand-in for Firebase's FirebaseMessagingService (not the real SDK): a plain Android service
 * whose two callbacks a subclass overrides; here they are called by whoever delivers a token or a
 * message (the tests, with the stand-in server's deliveries).
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
