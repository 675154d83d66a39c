/*
 * Stand-in for the push service's FirebaseMessaging, which needs Google's servers. It issues a
 * token for this install the first time one is asked for, keeps it in a file, and hands the same
 * token out on every later call, through play-services-tasks' Task as the real client does.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val file = File(context.filesDir, "push_token")
            if (!file.exists()) file.writeText(UUID.randomUUID().toString())
            return Tasks.forResult(file.readText())
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(android.app.ActivityThread.currentApplication())
    }
}
