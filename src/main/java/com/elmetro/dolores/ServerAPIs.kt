/*
 * Builds backend endpoint URLs by appending fixed paths to a base address that is read once when
 * the companion object initializes, so that base must end with a slash. Song ids and like flags go
 * into query strings as given, while playlist titles are URL-encoded as UTF-8.
 */
package com.elmetro.dolores

import java.net.URLEncoder

class ServerAPIs {
    companion object {

        // The JVM system property dolores.server (e.g. "http://127.0.0.1:8080/") points the app at
        // another backend, such as the stub in stubs/backend.
        private val serverURL : String = System.getProperty("dolores.server") ?: "http://203.0.113.10/"

        private val song = serverURL+"api/song"

        fun getCategoriesURL(): String{
            return serverURL+"api/songs/category"
        }

        fun getGoogleSignUpURL(): String{
            return serverURL+"api/googleSignIn"
        }

        fun getInstrumentalsURL(): String{
            return serverURL+"api/songs/instrumentals"
        }

        fun getLikedSongs(): String{
            return serverURL+"api/songs/liked"
        }


        fun getSongById(id: String): String{
            return song
        }

        fun getLogInURL(): String{
            return serverURL+"api/login"
        }

        fun getSignUpURL(): String{
            return serverURL+"api/signup"
        }

        fun getSongLikeURL(songID:String, like:Boolean):String{
            // The Boolean prints as true or false, so id 42 liked gives
            // api/song/like?id=42&liked=true.
            return "${serverURL}api/song/like?id=$songID&liked=$like"
        }

        fun getCategoryPlaylistURL(title: String):String {
            // Form encoding turns a space into a plus, so Deep Focus becomes c=Deep+Focus.
            return "${serverURL}api/playlist/category?c=${URLEncoder.encode(title, "UTF-8")}"
        }

        fun getInstrumentalPlaylistURL(title: String):String {
            return "${serverURL}api/playlist/instrumental?i=${URLEncoder.encode(title, "UTF-8")}"
        }
    }
}
