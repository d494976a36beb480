package de.meltevan.io_app_android.services

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONObject

const val PNJSDelegate = "PushNotificationServiceDelegate"

/**
 * Handles push notification commands sent from the script code.
 */
object PushNotificationService {
    private var TAG = "PushNotificationService"

    fun executeCommand(context: Context, properties: JSONObject) {
        val cmd = properties.optString("cmd")

        when (cmd) {
            "registerForRemoteNotification" -> {
                this.registerForRemoteNotification(context, properties);
            }
            "unregisterForRemoteNotification" -> {
                this.unregisterForRemoteNotification(context, properties);
            }
        }
    }

    /**
     * Requests the Firebase instance ID token and passes it to the JS delegate.
     * @param context
     */
    private fun registerForRemoteNotification(context: Context, properties: JSONObject) {

        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token
                val result = JSONObject().put("token", token)

                // Log the token
                Log.d("PushNotificationService", "token $token")

                JSInterface.callJSDelegate(PNJSDelegate, "onDeviceTokenReceived", result)
            })

    }

    /**
     * Unregistering is not supported on Android; only logs an error.
     * @param context
     */
    private fun unregisterForRemoteNotification(context: Context, properties: JSONObject) {
        Log.e("PushNotificationService", "UnregisterForRemoteNotification not possible for android")
    }
}
