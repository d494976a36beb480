// Stand-in for Firebase instance id (com.google.firebase.iid), used because the push server can't be
// had. The token is a random UUID made once per install and kept in the application's shared
// preferences; getInstanceId() returns a task already complete with it.
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    fun getInstanceId(): Task<InstanceIdResult> {
        return try {
            val prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE)
            var token = prefs.getString("token", null)
            if (token == null) {
                token = UUID.randomUUID().toString()
                prefs.edit().putString("token", token).commit()
            }
            Task(InstanceIdResult(token), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
