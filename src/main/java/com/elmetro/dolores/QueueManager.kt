/*
 * Holds a shared playlist and title in the companion object. It turns the playlist into media
 * session queue items whose ids are list positions, and throws if no playlist was set.
 */
package com.elmetro.dolores

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

class QueueManager {
    companion object {
        var playlist:MutableList<MediaMetadataCompat>?=null
        var title:String=""
        fun getQueue():MutableList<MediaSessionCompat.QueueItem>{
            if(playlist!=null){
                val mediaItems:List<MediaMetadataCompat> = playlist!!
                val queueItems: MutableList<MediaSessionCompat.QueueItem> = ArrayList()
                // For each MediaItem, create a queue item.
                for (mediaItem in mediaItems) {
                    val description = mediaItem.description
                    // indexOf finds the first equal element, so an entry repeated in the list gets
                    // its first position as its id.
                    val index = mediaItems.indexOf(mediaItem).toLong()
                    val queueItem = MediaSessionCompat.QueueItem(description, index)
                    queueItems.add(queueItem)
                }
                return queueItems

            }else{
                // This is an Error, not an Exception, so catch blocks for Exception do not stop
                // it.
                throw Error("QueueManager.playlist is not initialized.")
            }
        }
    }
}
