/*
 * Drives MediaPlayerService as a client app would. setUp logs a user in, connects a
 * MediaBrowserCompat to the bound service and builds a MediaControllerCompat from its session
 * token. Each test then loads a playlist into QueueManager and sends transport controls, running
 * the service's posted work with Host.idle before reading state and the current media id through
 * the controller. Track lengths come from the backend through Host's media setup, so advancing the
 * looper's clock ends tracks.
 */
package com.elmetro.dolores

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import com.elmetro.dolores.HomeActivity.home.HomeViewModel
import com.elmetro.dolores.Services.MediaPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var browser: MediaBrowserCompat
    private lateinit var controller: MediaControllerCompat

    @Before
    fun setUp() {
        Host.start()
        // The token that login stores is what play later sends with the playlist request.
        Host.login()
        var connected = false
        browser = MediaBrowserCompat(app, ComponentName(app, MediaPlayerService::class.java),
            object : MediaBrowserCompat.ConnectionCallback() { override fun onConnected() { connected = true } }, null)
        browser.connect()
        // The callback sets connected on the main looper, and waitFor runs that looper until the
        // connection completes, which makes sessionToken usable.
        Host.waitFor { connected }
        controller = MediaControllerCompat(app, browser.sessionToken)
    }

    /** Queues an instrument's playlist as the home screen does, and plays it. */
    private fun play(instrument: String) {
        val playlist = HomeViewModel().getPlaylistByTitle(instrument, prefs().getString("token", "")!!)
        // The result holds no value until the backend answers, so the test waits for one before
        // queuing.
        Host.waitFor { playlist.value != null }
        // QueueManager is shared state that the service reads when play arrives, so the list and
        // title must be set before play.
        QueueManager.playlist = playlist.value!!.songList
        QueueManager.title = instrument
        controller.transportControls.play()
        Host.idle()
    }

    private fun state() = controller.playbackState.state
    private fun playing() = controller.metadata.description.mediaId
    /**
     * The media id of the index-th queued item, compared with what the session reports as playing.
     */
    private fun queued(index: Int) = QueueManager.playlist!![index].description.mediaId

    @Test
    fun playsPausesSkipsAndStopsTheQueueWithItsNotification() {
        assertEquals("empty_root_id", browser.root)
        play("piano")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        assertEquals(queued(0), playing())
        assertNotNull(shadowOf(Host.service.get()).lastForegroundNotification)

        controller.transportControls.pause(); Host.idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        controller.transportControls.play(); Host.idle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        assertEquals(queued(0), playing())

        controller.transportControls.skipToNext(); Host.idle()
        assertEquals(queued(1), playing())
        // Moving from 1 back to 0 shows skipToNext wraps after the last item of this two-track
        // queue.
        controller.transportControls.skipToNext(); Host.idle()
        assertEquals(queued(0), playing())
        controller.transportControls.skipToQueueItem(1); Host.idle()
        assertEquals(queued(1), playing())
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())

        controller.transportControls.stop(); Host.idle()
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state())
        assertTrue(shadowOf(Host.service.get()).isForegroundStopped)
        // A second stop on a stopped service leaves the state STOPPED.
        controller.transportControls.stop(); Host.idle()
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state())

        // Creating and playing both take the Wi-Fi lock; the destroyed service holds it no more.
        val wifiLock = MediaPlayerService::class.java.getDeclaredField("wifiLock").apply { isAccessible = true }
        // destroy runs onDestroy, and the private field is then read through reflection.
        Host.service.destroy()
        assertFalse((wifiLock.get(Host.service.get()) as WifiManager.WifiLock).isHeld)
    }

    @Test
    fun aFinishedTrackPlaysTheNextAndAnErrorRetriesTheSame() {
        play("guitar") // 184 s and 242 s
        val first = playing()
        // 250 simulated seconds pass the first track's 184 s end but fall within the 242 s second
        // track, so the queue has moved on exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250))
        assertEquals(queued(1), playing())
        assertTrue(first != playing())

        // The first error keeps the same track and the state PLAYING; a second error right after
        // leaves the state ERROR.
        shadowOf(Host.players[0]).invokeErrorListener(1, 0)
        Host.idle()
        assertEquals(queued(1), playing())
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        shadowOf(Host.players[0]).invokeErrorListener(1, 0)
        Host.idle()
        assertEquals(PlaybackStateCompat.STATE_ERROR, state())
    }

    @Test
    fun ratingsReachTheBackendAndTheQueueAndCustomActionsApply() {
        play("piano")
        controller.transportControls.setRating(RatingCompat.newHeartRating(true)); Host.idle()
        // The rating reaches the backend asynchronously, so the test polls likedIds until it holds
        // only the playing track.
        Host.waitFor { Host.likedIds() == listOf(playing()) }
        assertTrue(QueueManager.playlist!![0].getRating(MediaMetadataCompat.METADATA_KEY_RATING).hasHeart())
        controller.transportControls.setRating(RatingCompat.newHeartRating(false)); Host.idle()
        Host.waitFor { Host.likedIds().isEmpty() }

        // single throws unless exactly one custom action has that name.
        fun icon(name: String) = controller.playbackState.customActions.single { it.name == name }.icon
        // The rain action toggles: the first send turns its icon cyan while wind stays white, and
        // the second turns it white again.
        controller.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_RAIN", Bundle.EMPTY); Host.idle()
        assertEquals(R.drawable.rain_cyan, icon("rain"))
        assertEquals(R.drawable.wind_white, icon("wind"))
        controller.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_RAIN", Bundle.EMPTY); Host.idle()
        assertEquals(R.drawable.rain_white, icon("rain"))

        // The track name wind leads to both the windVolume preference and the VOLUME_WIND metadata
        // long, each of which gets the value 30.
        controller.transportControls.sendCustomAction("CUSTOM_ACTION_VOLUME", Bundle().apply { putString("track", "wind"); putInt("volume", 30) })
        Host.idle()
        assertEquals(30, prefs().getInt("windVolume", 0))
        assertEquals(30L, controller.metadata.getLong("VOLUME_WIND"))
    }

    @Test
    fun headphonesUnpluggedPauseAndMediaButtonsReachTheSession() {
        play("piano")
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); Host.idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        // startCommand(0, 1) delivers the key event intent to onStartCommand with flags 0 and
        // start id 1, as a media button intent reaches the service.
        Host.service.withIntent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 1)
        Host.idle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
    }
}
