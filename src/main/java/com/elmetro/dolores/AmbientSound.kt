/*
 * Plays one raw audio resource on a looping MediaPlayer created at construction. Volume is kept as
 * a 0–100 integer and applied as a fraction to both channels, and destroy releases the player's
 * resources.
 */
package com.elmetro.dolores

import android.content.Context
import android.media.MediaPlayer

class AmbientSound(name: String, context: Context, resourceInt: Int, volume: Int){
    var soundName: String = name
    var volume: Int = volume
        set(value) {
            field = value
            // For example, a volume of 50 gives 0.5 on each channel.
            mediaPlayer.setVolume(field.toFloat()/ 100f,field.toFloat()/ 100f)
        }
    private var mediaPlayer: MediaPlayer

    init {
        mediaPlayer = MediaPlayer.create(context,resourceInt)
        mediaPlayer.setVolume(volume.toFloat()/ 100f,volume.toFloat()/ 100f)
        mediaPlayer.isLooping = true
    }

    val isPlaying: Boolean
        get() = mediaPlayer.isPlaying

    fun pause(){
        mediaPlayer.pause()
    }

    fun play(){
        mediaPlayer.start()
    }

    fun destroy(){
        mediaPlayer.release()
    }
}
