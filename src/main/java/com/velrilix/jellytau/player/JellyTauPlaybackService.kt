package com.velrilix.jellytau.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import com.velrilix.jellytau.PlatformApi

/** Foreground service that shows the playback notification with its play/pause control. */
class JellyTauPlaybackService : Service() {
    /** Added by the player's position loop to the positions it reports. */
    var handoffBaseMs: Long = 0

    private var title = ""
    private var artist = ""
    private var album: String? = null
    private var durationMs = 0L
    private var positionMs = 0L
    private var isPlaying = false

    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = PlatformApi.createPlaybackChannel()
            PlatformApi.setChannelDescription(channel)
            notificationManager.createNotificationChannel(channel)
        }
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> JellyTauPlayer.getInstance().play()
            ACTION_PAUSE -> JellyTauPlayer.getInstance().pause()
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification())
                }
                // Fills the notification with what the player holds now.
                if (JellyTauPlayer.isInitialized) {
                    JellyTauPlayer.getInstance().let { it.updatePlaybackServiceNotification(it.exoPlayer.isPlaying) }
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        instance = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    fun updateMediaMetadata(
        title: String,
        artist: String,
        album: String?,
        durationMs: Long,
        positionMs: Long,
        isPlaying: Boolean,
    ) {
        this.title = title
        this.artist = artist
        this.album = album
        this.durationMs = durationMs
        updatePlaybackPosition(positionMs, isPlaying)
    }

    fun updatePlaybackPosition(positionMs: Long, isPlaying: Boolean) {
        this.positionMs = positionMs
        this.isPlaying = isPlaying
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
        // One control: Pause while playing, Play otherwise.
        val (icon, label, action) =
            if (isPlaying) {
                Triple(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
            } else {
                Triple(android.R.drawable.ic_media_play, "Play", ACTION_PLAY)
            }
        val pending =
            PendingIntent.getService(
                this,
                0,
                Intent(this, JellyTauPlaybackService::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .setSubText(album)
            .setLargeIcon(if (JellyTauPlayer.isInitialized) JellyTauPlayer.getInstance().currentArtworkBitmap else null)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, icon), label, pending).build())
        if (durationMs > 0) {
            builder.setProgress(durationMs.toInt(), positionMs.coerceIn(0, durationMs).toInt(), false)
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "playback_channel"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_PLAY = "com.velrilix.jellytau.PLAY"
        private const val ACTION_PAUSE = "com.velrilix.jellytau.PAUSE"

        @Volatile
        private var instance: JellyTauPlaybackService? = null

        @JvmStatic
        fun getInstance(): JellyTauPlaybackService? = instance
    }
}
