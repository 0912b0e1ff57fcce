/*
 * Steps cyclically through a song list, which must be assigned before either step method runs.
 */
package com.elmetro.dolores

import android.support.v4.media.MediaMetadataCompat

class Playlist {
    lateinit var songList: MutableList<MediaMetadataCompat>
    var category: String=""
    var currentSongIndex=-1

    fun nextSong():MediaMetadataCompat {
        // From the starting index of -1, the first call yields index 0. With 3 songs, index 2
        // wraps to 0.
        currentSongIndex++
        currentSongIndex %= songList.size
        return songList[currentSongIndex]
    }

    fun previousSong():MediaMetadataCompat {
        // From -1 or 0 it jumps to the last song.
        currentSongIndex = if (currentSongIndex <= 0) songList.size - 1 else currentSongIndex - 1
        currentSongIndex %= songList.size
        return songList[currentSongIndex]
    }
}
