/*
 * Forwards Firebase Cloud Messaging callbacks to CustomerAlerts: a refreshed token triggers
 * tokenChanged with only the service as context, and messages pass their data map.
 */
package ru.lorromex.client

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CustomerMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        CustomerAlerts.tokenChanged(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        CustomerAlerts.receive(this, message.data)
    }
}
