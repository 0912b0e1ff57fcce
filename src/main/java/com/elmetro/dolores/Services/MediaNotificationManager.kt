/*
 * Builds the playback notification for MediaPlayerService from the metadata its media session
 * currently holds, and links it to that session so the system shows media controls.
 * startNotification reads the session through a controller, registers the channel on Android O and
 * later, and hands the notification to startForeground. stopNotification only undoes the
 * foreground state. The service's session token must be set before startNotification is called.
 */
package com.elmetro.dolores.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import com.elmetro.dolores.R

/**
 * Shows the media notification of the service's session and keeps the service in the foreground
 * while it shows.
 */
class MediaNotificationManager(private val service: MediaPlayerService) {

    /** Shows the session's current track with a pause action, and makes the service foreground. */
    fun startNotification() {
        // The !! throws when the service has no session token yet; metadata may still be null,
        // which leaves the title and text empty.
        val metadata = MediaControllerCompat(service, service.sessionToken!!).metadata
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW))
        }
        // Compact view index 0 is the pause action, the only action added.
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(metadata?.description?.title)
            .setContentText(metadata?.getString(MediaMetadataCompat.METADATA_KEY_GENRE))
            .setSmallIcon(R.drawable.play)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.pause, "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE))
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.sessionToken).setShowActionsInCompactView(0))
            .build()
        // Reusing NOTIFICATION_ID replaces an earlier playback notification rather than adding a
        // second one.
        service.startForeground(NOTIFICATION_ID, notification)
    }

    /** Leaves the foreground; the notification goes too when removeNotification is true. */
    fun stopNotification(removeNotification: Boolean) {
        service.stopForeground(removeNotification)
    }

    companion object {
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1
    }
}
