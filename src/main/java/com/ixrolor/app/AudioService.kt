/*
 * Keeps the app running in the foreground while the page's WebView plays live audio. It plays
 * nothing itself: it only shows the ongoing notification that a media playback service needs.
 */
package com.ixrolor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class AudioService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request, so the channel and the foreground notification are set up each
     * time. Creating a channel whose ID already exists only updates its name and description.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.live_audio_channel), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.live_audio_channel_hint) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // A tap on the notification brings the running activity back.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setOngoing keeps the user from swiping the notification away while the service runs.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.live_audio_playing))
            .setContentText(getString(R.string.live_audio_playing_hint))
            .setSmallIcon(R.drawable.ic_live_audio)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Must follow ContextCompat.startForegroundService promptly, or the system stops the app.
        // ServiceCompat passes the media playback type only where the platform accepts one.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        // If the process is killed, the service is not recreated; only another start() brings it
        // back.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "live_audio_channel"
        /**
         * A fixed ID makes later starts replace the same notification rather than add another.
         */
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AudioService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AudioService::class.java))
        }
    }
}
