/*
 * Loads a playlist from the server with OkHttp and exposes it as LiveData. getList chooses the
 * liked-songs endpoint or an instrumental playlist URL from the title, queues an asynchronous
 * request, and returns the shared playlist LiveData at once. That LiveData is filled later, when
 * the response arrives. The callback parses the JSON body into MediaMetadataCompat entries, reads
 * each track's duration from its URL, and posts the finished Playlist from the background thread.
 */
package com.elmetro.dolores.PlaylistActivity

import android.media.MediaMetadataRetriever
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.elmetro.dolores.Playlist
import com.elmetro.dolores.ServerAPIs

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class PlaylistViewModel: ViewModel() {

    private val client = OkHttpClient()
    /**
     * Each successful response replaces the value with a new Playlist; the LiveData object itself
     * stays the same.
     */
    val playlist = MutableLiveData<Playlist>()

    /**
     * Returns before the request finishes, so observers see the list only once postValue runs.
     * Calling it twice queues two requests, and whichever posts last wins.
     */
    fun getList(title: String, token: String): LiveData<Playlist> {
        // The match is exact and case-sensitive, so "Liked Songs" is sent to the instrumental
        // playlist URL.
        if(title == "liked songs") {
            httpRequest(title, ServerAPIs.getLikedSongs(), token)
        } else {
            httpRequest(title, ServerAPIs.getInstrumentalPlaylistURL(title), token)
        }
        return playlist
    }

    private fun httpRequest(title: String, url: String, sharedPreferenceToken: String) {
        val request = Request
            .Builder()
            .url(url)
            .header("Authorization","Bearer " + sharedPreferenceToken)
            .build()

        client.newCall(request)
            .enqueue(object: Callback {
                // A network failure is only printed, so the playlist keeps its previous value and
                // observers get nothing new.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even if a line below throws.
                    response.use{
                        // A non-2xx status throws here, so no playlist is posted.
                        if(!response.isSuccessful) throw IOException("Unexpected code $response")
                        val newPlaylist = Playlist()
                        newPlaylist.category = title
                        newPlaylist.songList = mutableListOf<MediaMetadataCompat>()

                        val responseBodyString = response.body!!.string()
                        // Malformed JSON is rethrown as an IOException.
                        val responseBodyJSON = try { JSONObject(responseBodyString) } catch (e: JSONException) { throw IOException(e) }
                        if(responseBodyJSON.getBoolean("success")) {
                            val result = responseBodyJSON.getJSONArray("result")
                            // One retriever is reused for every track. setDataSource with a URL
                            // reads from the network, which this callback does on OkHttp's
                            // background thread.
                            val metaDataRetriever = MediaMetadataRetriever()
                            val headers: Map<String, String> = emptyMap()

                            for(i in 0 until result.length()) {
                                val metaData = MediaMetadataCompat.Builder()

                                metaData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,result.getJSONObject(i).getString("_id"))
                                metaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE,result.getJSONObject(i).getString("title"))
                                metaData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,result.getJSONObject(i).getString("track"))
                                metaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,result.getJSONObject(i).getString("thumbnail"))
                                // Genre holds the requested playlist title, not a value from the
                                // server.
                                metaData.putString(MediaMetadataCompat.METADATA_KEY_GENRE,title)
                                // The liked flag becomes a heart rating, which the adapter reads
                                // with hasHeart to set the like button.
                                metaData.putRating(MediaMetadataCompat.METADATA_KEY_RATING,RatingCompat.newHeartRating(result.getJSONObject(i).getBoolean("liked")))

                                metaDataRetriever.setDataSource(result.getJSONObject(i).getString("track"), headers)
                                val duration =
                                    metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                // The retriever reports milliseconds as text; dividing gives
                                // seconds, so "215000" becomes 215. A track whose length it can't
                                // read keeps no duration, which shows as 0.
                                if (duration != null) metaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,duration.toLong() / 1000)

                                val mediaMetaData = metaData.build()

                                newPlaylist.songList.add(mediaMetaData)
                            }
                            metaDataRetriever.release()
                            // postValue is needed because this code runs off the main thread.
                            playlist.postValue(newPlaylist)
                        } else
                            Log.i("PROB", "Response Not Successful")
                    }
                }
            })
    }
}
