package com.elmetro.dolores

import android.support.v4.media.MediaMetadataCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistModelTest {
    private val songs = (0..2).map {
        MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "s$it").build()
    }.toMutableList()

    @Test
    fun nextAndPreviousSongCycleBothWays() {
        val playlist = Playlist().apply { songList = songs }
        assertEquals(listOf("s0", "s1", "s2", "s0"), (1..4).map { playlist.nextSong().description.mediaId })
        assertEquals(listOf("s2", "s1", "s0", "s2"), (1..4).map { playlist.previousSong().description.mediaId })
    }

    @Test
    fun getQueueNumbersTheItemsAndFailsWithoutAPlaylist() {
        QueueManager.playlist = songs
        assertEquals(listOf(0L, 1L, 2L), QueueManager.getQueue().map { it.queueId })
        assertEquals(listOf("s0", "s1", "s2"), QueueManager.getQueue().map { it.description.mediaId })
        QueueManager.playlist = null
        assertEquals("QueueManager.playlist is not initialized.",
            runCatching { QueueManager.getQueue() }.exceptionOrNull()!!.message)
    }
}
