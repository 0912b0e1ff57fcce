/*
 * Shows the songs of one playlist, named by the title extra, and lets the user play or like them
 * through the MediaPlayerService session. onCreate asks PlaylistViewModel to load the list with
 * the stored token, and the LiveData observer either fills the adapter or shows an empty-list
 * message. The adapter listener sends like changes, drops unliked songs from the liked-songs list
 * with an undo snackbar, and on a tap hands the list to QueueManager and skips the controller to
 * that song. The media browser connects in onStart and disconnects in onStop.
 */
package com.elmetro.dolores.PlaylistActivity

import android.content.ComponentName
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmetro.dolores.Playlist
import com.elmetro.dolores.QueueManager
import com.elmetro.dolores.R
import com.elmetro.dolores.Services.MediaPlayerService
import com.google.android.material.snackbar.Snackbar

class PlaylistActivity : AppCompatActivity() {
    lateinit var playlistViewModel: PlaylistViewModel
    var adapter: PlaylistRecyclerViewAdapter = PlaylistRecyclerViewAdapter()

    private lateinit var mMediaBrowser: MediaBrowserCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)
        // This makes the hardware volume keys adjust the music stream while this activity is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        playlistViewModel = ViewModelProvider(this).get(PlaylistViewModel::class.java)
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key),
                MODE_PRIVATE)

        val playListTitleTextView = findViewById<TextView>(R.id.playListTitle)
        // get returns null when the extra is absent, and toString turns that into the text "null",
        // which capitalize shows as "Null".
        playListTitleTextView.text = intent?.extras?.get("title").toString().capitalize()

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.max = 1
        progressBar.progress = 0
        // getString with a non-null default returns "" when no token is stored, so the let body
        // still runs and loads with an empty token.
        sharedPref.getString("token", "")?.let { token ->
            val title = intent?.extras?.get("title").toString()
            playlistViewModel.getList(title, token)
        }


        //Observe changes in playlistViewModel and set data
        playlistViewModel.playlist.observe(this, object: Observer<Playlist>{
            override fun onChanged(playlist: Playlist) {
                progressBar.visibility = ProgressBar.GONE
                // An empty list keeps the adapter's previous data and only shows the zero-songs
                // message.
                if (playlist.songList.size>0) {
                    adapter.data = playlist.songList
                    adapter.notifyDataSetChanged()
                }
                else{
                    val zero_data_error = findViewById<TextView>(R.id.zero_songs_error)
                    zero_data_error.visibility = TextView.VISIBLE
                }
            }
        })

        adapter.setPlaylistListener(object: PlaylistRecyclerViewAdapter.PlaylistListener{
            override fun onSongLikeToggleListener(liked: Boolean, song: MediaMetadataCompat) {
                // Like changes reach the server only when a token is stored; the liked-songs
                // removal below happens even without one.
                if(!sharedPref.getString("token", "").isNullOrEmpty()){
                    Log.e("Like", "PlaylistActivity: onSongLikeToggleListener : liked=$liked")
                    val service = MediaPlayerService()
                    service.likeSong(song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), liked, sharedPref.getString("token","")!!)
                }

                // Only the liked-songs playlist drops a song when it is unliked; other playlists
                // keep it in the list.
                if(intent?.extras?.getString("title")=="liked songs"){
                    if(!liked){
                        // The index is taken before removal so that undo can reinsert the song at
                        // the same position.
                        var index = playlistViewModel.playlist.value?.songList?.indexOf(song)
                        // The view model's list is changed in place, so later reads of
                        // playlist see the removal.
                        playlistViewModel.playlist.value?.songList?.remove(song)
                        // Adapter Changes
                        this@PlaylistActivity.adapter.data = playlistViewModel.playlist.value?.songList!!
                        this@PlaylistActivity.adapter.notifyDataSetChanged()
                        // Removing the last song shows the same empty message as an empty load.
                        if(playlistViewModel.playlist.value?.songList!!.size==0){
                            val zero_data_error = findViewById<TextView>(R.id.zero_songs_error)
                            zero_data_error.visibility = TextView.VISIBLE
                        }

                        // Snackbar
                        Snackbar.make(findViewById<View>(R.id.snackBarLayout), "Song removed!",
                                Snackbar.LENGTH_LONG).setAction("UNDO", index?.let { MyUndoListener(sharedPref, it, song) }).show()

                    }
                }


            }

            override fun onClickListener(view: View, song: MediaMetadataCompat) {
                // The queue, the title and the skip index all come from the current view-model
                // list, so the index matches the queue set just before.
                QueueManager.playlist = playlistViewModel.playlist.value!!.songList
                QueueManager.title = playlistViewModel.playlist.value!!.category
                val index = playlistViewModel.playlist.value!!.songList.indexOf(song)
                // This relies on onConnected having set the activity's media controller; a tap
                // before the connection completes finds none.
                mediaController.transportControls.skipToQueueItem(index.toLong())
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter


        // The browser is only built here; onStart connects it, and onConnected receives the
        // session token.
        mMediaBrowser = MediaBrowserCompat(this,
                ComponentName(this, MediaPlayerService::class.java), connectionCallbacks,
                null)

    }

    override fun onStart() {
        super.onStart()
        mMediaBrowser.connect()

    }

    override fun onResume() {
        super.onResume()
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }



    override fun onStop() {
        super.onStop()
        // The callback is unregistered before disconnecting so it stops receiving session updates
        // for this screen. The controller is null when the browser never connected.
        val controllerCompat = MediaControllerCompat.getMediaController(this)
        controllerCompat?.unregisterCallback(controllerCallback)
        mMediaBrowser.disconnect()
    }

    private val connectionCallbacks: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The connected browser's session token links this controller to MediaPlayerService's
            // session, and setting it on the activity lets song taps reach it as mediaController.
            val mediaController = MediaControllerCompat(this@PlaylistActivity, mMediaBrowser.sessionToken)
            MediaControllerCompat.setMediaController(this@PlaylistActivity, mediaController)
            // Register a Callback to stay in sync
            mediaController.registerCallback(controllerCallback)
        }

        // A failed connection leaves no controller set for song taps.
        override fun onConnectionFailed() {}
        override fun onConnectionSuspended() {}
    }

    /**
     * It only logs metadata and playback-state changes; nothing on screen reacts to them.
     */
    private var controllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.e("HomeFragment", "Metadata changed")
            Log.d("HomeFragment", metadata!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.e("HomeFragment", "Playback state changed: $state")
            Log.e("Playback state change", state?.state.toString())
            Log.e("Playback state change", state?.actions.toString())
        }
    }

    /**
     * This undoes an unlike: it likes the song again on the server and puts it back at its old
     * index in the view model's list.
     */
    inner class MyUndoListener(private val sharedPref:SharedPreferences, val index:Int, val song:MediaMetadataCompat): View.OnClickListener{
        override fun onClick(v: View) {
            val service = MediaPlayerService()
            // The !! only guards a stored null; with no token stored, the empty string is sent.
            val token = sharedPref.getString("token", "")!!
            service.likeSong(song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), true, token)
            playlistViewModel.playlist.value?.songList?.add(index, song)
            this@PlaylistActivity.adapter.notifyDataSetChanged()
            // It hides the empty message again, since reinserting makes the list non-empty.
            if(playlistViewModel.playlist.value?.songList!!.size>0){
                val zero_data_error = findViewById<TextView>(R.id.zero_songs_error)
                zero_data_error.visibility = TextView.GONE
            }
        }
    }

}
