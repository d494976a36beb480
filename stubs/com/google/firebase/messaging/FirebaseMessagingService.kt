// Stand-in for Firebase messaging (com.google.firebase.messaging), used because the push server can't
// be had. A plain Service whose onNewToken / onMessageReceived a run or test calls as the push service
// would, with a RemoteMessage made from a Bundle.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(private val bundle: Bundle) {
    override fun toString() = "RemoteMessage$bundle"
}
