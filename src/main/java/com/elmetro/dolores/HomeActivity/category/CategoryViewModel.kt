/*
 * Fetches category cards, and the songs of one category, from the server over OkHttp with a bearer
 * token, and publishes the parsed results through LiveData. Each public getter starts an
 * asynchronous request and returns its shared LiveData at once. That LiveData gets a new value
 * only when a response arrives with a true success flag. On the playlist path, each result entry
 * becomes a MediaMetadataCompat carrying id, title, track URI, thumbnail, genre, heart rating and
 * duration. Network failures and unsuccessful replies are only printed or logged, so observers see
 * no update.
 */
package com.elmetro.dolores.HomeActivity.category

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

class CategoryViewModel : ViewModel() {

    /**
     * Both request paths share this one client, so they share its connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    /**
     * Receives the most recent playlist parsed by httpPlaylistRequest; each later successful
     * response replaces the earlier value.
     */
    var playlist = MutableLiveData<Playlist>()

    val categoryList = MutableLiveData<ArrayList<CategoryCardItem>>()

    /**
     * Returns before the request completes, so observers get the playlist later. Calling it twice
     * starts two requests, and their results are posted in the order the responses arrive.
     */
    fun getPlaylistByTitle(title: String, token:String): LiveData<Playlist> {
        httpPlaylistRequest(ServerAPIs.getCategoryPlaylistURL(title), title, token)

        return playlist
    }

    private fun httpPlaylistRequest(apiURL : String, title: String, token: String) {

        val request: Request = Request.Builder()
            .url(apiURL)
            .header("Authorization", "Bearer $token")
            .build()
        // enqueue runs the callback on an OkHttp background thread, which is why results are
        // published with postValue rather than setValue.
        client.newCall(request).enqueue(object : Callback {
            // The failure is only printed, so the LiveData keeps its previous value and observers
            // get no signal.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whether parsing finishes or throws.
                response.use {
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val result = Playlist()
                    // The requested title serves as the playlist's category and as every track's
                    // genre.
                    result.category = title
                    result.songList = ArrayList()
                    val json = response.body!!.string()
                    val jsonObj = try { JSONObject(json) } catch (e: JSONException) { throw IOException(e) }
                    // The body must be an object with a boolean success flag and, on success, a
                    // result array. A missing key makes getBoolean or getJSONArray throw
                    // JSONException.
                    if (jsonObj.getBoolean("success")) {
                        val jsonArr = jsonObj.getJSONArray("result")
                        val length = jsonArr.length()

                        for (i in 0 until length) {
                            val mediaBuilder =
                                MediaMetadataCompat.Builder()
                            mediaBuilder.putString(
                                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                                jsonArr.getJSONObject(i).getString("_id")
                            )
                            mediaBuilder.putString(
                                MediaMetadataCompat.METADATA_KEY_TITLE,
                                jsonArr.getJSONObject(i).getString("title")
                            )
                            mediaBuilder.putString(
                                MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                                jsonArr.getJSONObject(i).getString("track")
                            )
                            mediaBuilder.putString(
                                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                                jsonArr.getJSONObject(i).getString("thumbnail")
                            )
                            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, title)

                            // The liked flag becomes a heart rating: true gives a filled heart and
                            // false an empty one.
                            mediaBuilder.putRating(
                                MediaMetadataCompat.METADATA_KEY_RATING,
                                RatingCompat.newHeartRating(
                                    jsonArr.getJSONObject(i).getBoolean("liked")
                                )
                            )
                            // A three-part value also folds: "1:02:05" gives 0*60+1=1, then
                            // 1*60+2=62, then 62*60+5=3725 seconds.
                            val str = jsonArr.getJSONObject(i).getString("duration")
                            mediaBuilder.putLong(
                                MediaMetadataCompat.METADATA_KEY_DURATION,
                                // Whole seconds ("215") or minutes and seconds ("3:35").
                                str.split(":").fold(0L) { seconds, part -> seconds * 60 + part.toLong() }
                            )

                            val mediaMetadata = mediaBuilder.build()
                            result.songList.add(mediaMetadata)
                        }
                        // The playlist is posted once, after the whole array is parsed. An empty
                        // result array still posts a playlist with no songs.
                        playlist.postValue(result)
                    } else {
                        // The server's message field is logged, and nothing is posted.
                        Log.i("PROB", "Response Not Successful : ${jsonObj.getString("message")}")
                    }
                }
            }
        })
    }

    /**
     * Works like getPlaylistByTitle: it returns the shared LiveData at once and fills it when the
     * categories response arrives.
     */
    fun getCategoryList(token: String): LiveData<ArrayList<CategoryCardItem>> {
        httpRequest(ServerAPIs.getCategoriesURL(), token)

        return categoryList
    }

    private fun httpRequest(apiURL : String, token: String) {
        val request: Request = Request.Builder()
            .url(apiURL)
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")

                    // A fresh list is built on each response, so a posted list is never changed
                    // afterwards by this code.
                    val result: ArrayList<CategoryCardItem> = ArrayList()
                    val json = response.body!!.string()
                    val jsonObj = try { JSONObject(json) } catch (e: JSONException) { throw IOException(e) }
                    if (jsonObj.getBoolean("success")) {
                        val jsonArr = jsonObj.getJSONArray("result")
                        val length = jsonArr.length()

                        for (i in 0 until length) {
                            val cardItem = CategoryCardItem()
                            // Only category and thumbnail are read from each entry.
                            cardItem.category = jsonArr.getJSONObject(i).getString("category")
                            cardItem.imageURL = jsonArr.getJSONObject(i).getString("thumbnail")
                            result.add(cardItem)
                        }
                        // The whole list is replaced; an empty result array posts an empty list.
                        categoryList.postValue(result)
                    } else {
                        // Unlike the playlist path, the server's message is not logged here.
                        Log.i("PROB", "Response Not Successful")
                    }
                }
            }
        })
    }
}
