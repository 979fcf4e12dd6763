/*
 * Handles incoming Firebase Cloud Messaging pushes by logging each message's data payload and
 * takes no other action.
 */
package io.welrilix.djicontroller.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM service that logs incoming messages.
 */
class FCMService : FirebaseMessagingService() {

    private val tag = "FCMService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Logs the whole key-value data map, values included, at info level.
        Log.i(tag, "FCM message received: ${remoteMessage.data}")
    }
}
