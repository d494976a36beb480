/*
 * Receives push-messaging events: each refreshed device token is passed to the web layer's
 * onDeviceTokenReceived delegate as an object with a token key, while incoming messages are only
 * logged and then handed to the base class.
 */
package de.meltevan.io_app_android.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class MyFirebaseMessagingService: FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("PushNotificationService", "Refreshed token: $token")
        val returnObj = JSONObject().put("token", token)
        JSInterface.callJSDelegate(PNJSDelegate, "onDeviceTokenReceived", returnObj)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("PushNotificationService", "onMessageReceived $message")
        super.onMessageReceived(message)
    }
}
