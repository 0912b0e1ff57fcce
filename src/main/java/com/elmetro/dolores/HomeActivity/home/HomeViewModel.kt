/*
 * Fetches a titled song playlist and the instrument card list from the server with OkHttp, each as
 * an asynchronous GET that sends a bearer token, and exposes the results as LiveData. Each public
 * getter starts its request and returns its MutableLiveData at once. The OkHttp callback later
 * parses the JSON envelope, checks its success flag, maps every entry of its result array and
 * posts the built value. Both requests share one client. A failed request or success=false posts
 * nothing, so the LiveData keeps its previous value.
 */
package com.elmetro.dolores.HomeActivity.home

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elmetro.dolores.CardElements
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

class HomeViewModel : ViewModel() {

    private val httpClient: OkHttpClient = OkHttpClient()
    /**
     * Every getPlaylistByTitle call posts into this one instance, so when requests for different
     * titles overlap, observers keep whichever response was posted last.
     */
    var playlist = MutableLiveData<Playlist>()
    var instrumentList = MutableLiveData<ArrayList<CardElements>>()

    /**
     * The returned LiveData still holds whatever was posted before; the new playlist arrives only
     * once the response has been parsed.
     */
    fun getPlaylistByTitle(title: String, token: String): LiveData<Playlist>{
        val url = ServerAPIs.getInstrumentalPlaylistURL(title)
        httpPlaylistRequest(url, title, token)
        return playlist
    }

    private fun httpPlaylistRequest(url: String, title: String, token: String) {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()

        httpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Throwing here skips parsing, so a non-2xx status posts nothing.
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val result = Playlist()
                    result.category = title
                    result.songList = arrayListOf()
                    // A body that is not JSON fails like a bad status: OkHttp logs the IOException.
                    val json = response.body!!.string().let { try { JSONObject(it) } catch (e: JSONException) { throw IOException(e) } }
                    // With success false the server's message is only logged, and no playlist is
                    // posted.
                    if(json.getBoolean("success")){
                        val data = json.getJSONArray("result")
                        for (i in 0 until data.length()) {
                            val element = MediaMetadataCompat.Builder().apply {
                                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, data.getJSONObject(i).getString("_id"))
                                putString(MediaMetadataCompat.METADATA_KEY_TITLE, data.getJSONObject(i).getString("title"))
                                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, data.getJSONObject(i).getString("track"))
                                putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, data.getJSONObject(i).getString("thumbnail"))
                                // Every song takes the requested title as its genre, not a value
                                // from the response.
                                putString(MediaMetadataCompat.METADATA_KEY_GENRE, title)
                                putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(data.getJSONObject(i).getBoolean("liked")))
                                (data.getJSONObject(i).getString("duration")).also {
                                    // Whole seconds ("215") or minutes and seconds ("3:35").
                                    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it.split(":").fold(0L) { seconds, part -> seconds * 60 + part.toLong() })
                                }
                            }.build()
                            // Songs keep the order of the server's result array.
                            result.songList.add(element)
                        }
                        // postValue is required because OkHttp runs this callback on a worker
                        // thread, where setValue would throw.
                        playlist.postValue(result)
                    } else{
                        Log.i("PROB", "Response Not Successful : ${json.getString("message")}")
                    }
                }
            }
        })
    }

    fun getInstrumentList(token: String): LiveData<ArrayList<CardElements>>{
        httpInstrumentRequest(ServerAPIs.getInstrumentalsURL(), token)
        return instrumentList
    }

    private fun httpInstrumentRequest(url: String, token: String) {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()

        httpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The status text is logged before throwing, so a failed instrument request
                    // leaves instrumentList unchanged.
                    if (!response.isSuccessful) {
                        Log.e("Client Error", response.message)
                        throw IOException("Unexpected code $response")
                    }
                    response.headers.forEach { (name, value) -> println("$name: $value") }

                    val list: ArrayList<CardElements> = arrayListOf()
                    val json = response.body!!.string().let { try { JSONObject(it) } catch (e: JSONException) { throw IOException(e) } }

                    if(json.getBoolean("success")){
                        val data = json.getJSONArray("result")
                        for (i in 0 until data.length()) {
                            val element = CardElements().apply {
                                title = data.getJSONObject(i).getString("instrument")
                                imageUrl = data.getJSONObject(i).getString("thumbnail")
                            }
                            list.add(element)
                        }
                        // The whole list is posted at once and replaces any earlier one; an empty
                        // result array posts an empty list.
                        instrumentList.postValue(list)
                    } else{
                        Log.i("PROB", "Response Not Successful : ${json.getString("message")}")
                    }
                }
            }
        })
    }

}
