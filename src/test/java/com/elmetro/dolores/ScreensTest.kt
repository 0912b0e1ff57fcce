package com.elmetro.dolores

import android.app.Activity
import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elmetro.dolores.HomeActivity.MainActivity
import com.elmetro.dolores.HomeActivity.category.CategoryFragment
import com.elmetro.dolores.HomeActivity.settings.SettingsFragment
import com.elmetro.dolores.PlayerActivity.PlayerActivity
import com.elmetro.dolores.PlaylistActivity.PlaylistActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.start()
        Host.login()
        QueueManager.title = ""
    }

    /** A logged-in user starts the app: the launcher opens the main screen. */
    private fun mainScreen(): MainActivity = mainController().get()

    /** The main screen's controller, which can turn the device (recreate the activity). */
    private fun mainController(): ActivityController<MainActivity> {
        Host.launch()
        return Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup().also { Host.idle() }
    }

    private fun View.icon() = shadowOf(background).createdFromResId
    private fun controller(activity: Activity) = MediaControllerCompat.getMediaController(activity)
    private fun playing(activity: Activity) = controller(activity).playbackState.state == PlaybackStateCompat.STATE_PLAYING

    private fun card(activity: Activity, title: String): View {
        val found = ArrayList<View>()
        Host.waitFor { activity.window.decorView.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); found.isNotEmpty() }
        return found.first()
    }

    /** Taps an instrument on the home carousel and waits until the service plays it. */
    private fun playFromHome(main: MainActivity, instrument: String) {
        card(main, instrument).performClick()
        Host.waitFor { QueueManager.title == instrument && playing(main) && main.text(R.id.songTitleTextView).isNotEmpty() }
    }

    @Test
    fun mainScreenWritesDefaultVolumesShowsTheBannerAndNavigates() {
        val main = mainScreen()
        assertEquals(listOf(100, 50, 50, 50), listOf("mainVolume", "rainVolume", "windVolume", "fireVolume").map { prefs().getInt(it, 0) })
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.contains("No ad to show.") })
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        main.findViewById<View>(R.id.navigation_trending).performClick(); Host.idle()
        assertTrue(host.childFragmentManager.primaryNavigationFragment is CategoryFragment)
        main.findViewById<View>(R.id.navigation_notifications).performClick(); Host.idle()
        assertTrue(host.childFragmentManager.primaryNavigationFragment is SettingsFragment)
    }

    @Test
    fun homeCarouselPagesInstrumentsAndPlaysOne() {
        val screen = mainController()
        val first = screen.get()
        playFromHome(first, "piano")
        assertEquals(controller(first).metadata.description.title, first.text(R.id.songTitleTextView))
        assertEquals("Piano", first.text(R.id.songCategoryTextView))

        // Turning the device restores the carousel's pages and leaves the queue alone.
        val queue = QueueManager.playlist
        val track = controller(first).metadata.description.mediaId
        val main = screen.recreate().get()
        Host.idle()
        assertSame(queue, QueueManager.playlist)
        assertEquals(track, controller(main).metadata.description.mediaId)
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        val dots = main.findViewById<ViewGroup>(R.id.carouselButtonLayout)
        Host.waitFor { pager.adapter!!.itemCount == 2 && dots.childCount == 2 }

        card(main, "liked songs").performClick()
        assertEquals("liked songs", nextStarted().getStringExtra("title"))

        pager.currentItem = 1; Host.idle()
        assertEquals(app.getColor(R.color.white), dots.getChildAt(1).backgroundTintList!!.defaultColor)
        assertEquals(app.getColor(R.color.foregroundBlue), dots.getChildAt(0).backgroundTintList!!.defaultColor)
        ShadowToast.reset()
        card(main, "drums").performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Empty Playlist!" }
        assertEquals("piano", QueueManager.title)
    }

    @Test
    fun categoryGridPlaysACategoryOnceTapped() {
        val screen = mainController()
        val main = screen.get()
        main.findViewById<View>(R.id.navigation_trending).performClick(); Host.idle()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitFor { grid.childCount == 3 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals("nature", (grid.getChildAt(0).findViewById<TextView>(R.id.title)).text.toString())

        grid.getChildAt(0).performClick()
        Host.waitFor { QueueManager.title == "nature" && playing(main) }
        val queue = QueueManager.playlist
        grid.getChildAt(0).performClick()
        Thread.sleep(300); Host.idle()
        assertSame(queue, QueueManager.playlist)
        assertEquals("Nature", main.text(R.id.songCategoryTextView))

        // Turning the device neither replays the playlist nor loses the playing track.
        val track = controller(main).metadata.description.mediaId
        val turned = screen.recreate().get()
        Host.idle()
        assertSame(queue, QueueManager.playlist)
        assertEquals(track, controller(turned).metadata.description.mediaId)
    }

    @Test
    fun miniPlayerPausesLikesTogglesAmbienceAndOpensThePlayer() {
        val main = mainScreen()
        playFromHome(main, "piano")
        val id = controller(main).metadata.description.mediaId

        main.findViewById<ToggleButton>(R.id.playPauseButton).performClick()
        Host.waitFor { controller(main).playbackState.state == PlaybackStateCompat.STATE_PAUSED }
        assertFalse(main.findViewById<ToggleButton>(R.id.playPauseButton).isChecked)
        main.findViewById<ToggleButton>(R.id.playPauseButton).performClick()
        Host.waitFor { playing(main) }

        main.findViewById<View>(R.id.likeBtn).performClick()
        Host.waitFor { Host.likedIds() == listOf(id) }
        main.findViewById<View>(R.id.likeBtn).performClick()
        Host.waitFor { Host.likedIds().isEmpty() }

        val rain = main.findViewById<View>(R.id.rainButton)
        rain.performClick(); Host.idle()
        assertEquals(R.drawable.rain_cyan, rain.icon())
        rain.performClick(); Host.idle()
        assertEquals(R.drawable.rain_white, rain.icon())

        main.findViewById<View>(R.id.playerCardView).performClick()
        assertEquals(PlayerActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun playerScreenControlsTheTrackAndSavesVolumes() {
        val main = mainScreen()
        playFromHome(main, "piano")
        main.findViewById<View>(R.id.playerCardView).performClick()
        val player = start<PlayerActivity>(nextStarted())
        Host.waitFor { player.text(R.id.trackTitleTextView).isNotEmpty() }
        assertEquals(QueueManager.playlist!![0].description.title, player.text(R.id.trackTitleTextView))
        assertEquals("Piano", player.text(R.id.trackCategory))
        assertEquals(listOf("100%", "50%"), listOf(player.text(R.id.trackVolumeTextView), player.text(R.id.rainVolumeTextView)))

        player.findViewById<View>(R.id.playPauseBtn).performClick()
        Host.waitFor { !player.findViewById<ToggleButton>(R.id.playPauseBtn).isChecked }
        player.findViewById<View>(R.id.playPauseBtn).performClick()
        Host.waitFor { player.findViewById<ToggleButton>(R.id.playPauseBtn).isChecked }

        player.findViewById<View>(R.id.likeBtn).performClick()
        Host.waitFor { Host.likedIds() == listOf(QueueManager.playlist!![0].description.mediaId) }
        player.findViewById<Button>(R.id.nextButton).performClick()
        Host.waitFor { player.text(R.id.trackTitleTextView) == QueueManager.playlist!![1].description.title }
        player.findViewById<View>(R.id.fireButton).performClick(); Host.idle()
        assertEquals(R.drawable.fire_cyan, player.findViewById<View>(R.id.fireButton).icon())

        val trackBar = player.findViewById<SeekBar>(R.id.trackVolumeSeekBar)
        trackBar.progress = 40
        shadowOf(trackBar).onSeekBarChangeListener.onStopTrackingTouch(trackBar)
        val fire = player.findViewById<SeekBar>(R.id.fireVolumeSeekBar)
        shadowOf(fire).onSeekBarChangeListener.onProgressChanged(fire, 20, true)
        Host.idle()
        assertEquals(40, prefs().getInt("mainVolume", 0))
        assertEquals(20, prefs().getInt("fireVolume", 0))
        assertEquals("20%", player.text(R.id.fireVolumeTextView))

        player.onBackPressed()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    private fun likedSongs(): PlaylistActivity =
        start(Intent(app, PlaylistActivity::class.java).putExtra("title", "liked songs"))

    @Test
    fun likedSongsListPlaysAndUnlikesWithUndo() {
        listOf("p1", "p2").forEach { Host.get("api/song/like?id=$it&liked=true") }
        val liked = likedSongs()
        val list = liked.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitFor { list.childCount == 2 }
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Morning Keys", "00:03:35"), listOf(row(0, R.id.trackTitle), row(0, R.id.duration)))
        assertEquals("01:02:05", row(1, R.id.duration))

        list.getChildAt(1).performClick()
        Host.waitFor { controller(liked).metadata?.description?.mediaId == "p2" && playing(liked) }
        assertEquals("liked songs", QueueManager.title)

        list.getChildAt(0).findViewById<View>(R.id.likeBtn).performClick()
        Host.waitFor { list.childCount == 1 && Host.likedIds() == listOf("p2") }
        liked.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        Host.waitFor { list.childCount == 2 && Host.likedIds().toSet() == setOf("p1", "p2") }
        assertEquals("Morning Keys", row(0, R.id.trackTitle))
    }

    @Test
    fun likedSongsWithNoneShowsTheMessageAndClosesBeforeItConnects() {
        val liked = likedSongs()
        Host.waitFor { liked.findViewById<View>(R.id.zero_songs_error).visibility == View.VISIBLE }
        Robolectric.buildActivity(PlaylistActivity::class.java, liked.intent).create().start().stop()
    }

    @Test
    fun anInstrumentsPlaylistListsItsOwnSongsEvenOfUnknownLength() {
        ShadowMediaMetadataRetriever.reset()
        val piano = start<PlaylistActivity>(Intent(app, PlaylistActivity::class.java).putExtra("title", "piano"))
        val list = piano.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitFor { list.childCount == 2 }
        assertEquals(listOf("Morning Keys", "00:00:00"), listOf(R.id.trackTitle, R.id.duration).map { list.getChildAt(0).findViewById<TextView>(it).text.toString() })
    }
}
