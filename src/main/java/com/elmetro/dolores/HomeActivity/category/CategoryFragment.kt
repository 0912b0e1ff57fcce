/*
 * Shows a two-column grid of categories fetched with a saved token, plus a mini player tied to a
 * media session through a MediaBrowserCompat. Connecting in onStart leads to onConnected, which
 * stores a controller on the activity and then calls buildTransportControls to sync the mini
 * player and register controllerCallback; onStop undoes both. Tapping a category asks the view
 * model for its playlist, and the playlist observer loads it into QueueManager and starts
 * playback. The mini player views are filled from the controller's current metadata on connect and
 * from later callback updates.
 */
package com.elmetro.dolores.HomeActivity.category

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmetro.dolores.PlayerActivity.PlayerActivity
import com.elmetro.dolores.Playlist
import com.elmetro.dolores.QueueManager
import com.elmetro.dolores.R
import com.elmetro.dolores.Services.MediaPlayerService
import com.squareup.picasso.Picasso

class CategoryFragment : Fragment() {

    private val adapter = GridRecyclerViewAdapter()
    private lateinit var miniPlayer: View
    private lateinit var songImage: ImageView
    private lateinit var songTitle: TextView
    private lateinit var songCategory: TextView
    private lateinit var playPauseBtn: ToggleButton
    private lateinit var likeBtn: ToggleButton
    private lateinit var categoryViewModel: CategoryViewModel
    private lateinit var mMediaBrowser: MediaBrowserCompat

    /**
     * onConnected runs only after connect in onStart. setMediaController must come before
     * buildTransportControls, because that method reads the controller back from the activity.
     */
    private val connectionCallbacks = object: MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mMediaBrowser.sessionToken.also { token ->
                val mediaController = MediaControllerCompat(context, token)
                MediaControllerCompat.setMediaController(requireActivity(), mediaController)
                buildTransportControls()
            }
        }
        override fun onConnectionSuspended() {}
        override fun onConnectionFailed() {}
    }

    private var controllerCallback = object: MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.e("HomeFragment", "Playback state changed: " + state.toString())
            Log.e("Playback state change", state?.state.toString())
            Log.e("Playback state change", state?.actions.toString())

            // A null state counts as not playing. Playing shows the mini player, but a pause or
            // stop here never hides it; only buildTransportControls hides it, on the next
            // connection.
            val playing = state != null && state.state == PlaybackStateCompat.STATE_PLAYING
            if(playing) miniPlayer.visibility = View.VISIBLE
            playPauseBtn.isChecked = playing

        }

        // Fills the same views as the metadata block in buildTransportControls, so a change to one
        // should be mirrored in the other.
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            Log.e("HomeFragment", "Metadata changed")
            Log.d("HomeFragment", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))

            Picasso.get()
                .load(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                .into(songImage)
            songCategory.text = metadata.getString(MediaMetadata.METADATA_KEY_GENRE).capitalize()
            songTitle.text = metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
            // Setting isChecked in code fires likeBtn's checked listener, which swaps the icon,
            // but not its click listener, so no rating is sent back to the session.
            likeBtn.isChecked = metadata.getRating(MediaMetadata.METADATA_KEY_RATING).hasHeart()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Volume keys then adjust music volume; onResume sets this again.
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC

        // Scoped to this fragment, so its LiveData values outlast a recreated view.
        categoryViewModel =
            ViewModelProvider(this).get(CategoryViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)
        val sharedPrefs = activity?.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        // Initialize View
        songImage = root.findViewById(R.id.songImageView)
        songTitle = root.findViewById(R.id.songTitleTextView)
        // Selection is what lets a marquee ellipsize, if the layout sets one, scroll a long title.
        songTitle.isSelected = true
        songTitle.isSingleLine = true
        songCategory = root.findViewById(R.id.songCategoryTextView)
        miniPlayer = root.findViewById(R.id.playerCardView)
        playPauseBtn = root.findViewById(R.id.playPauseButton)
        // This listener only swaps the icon. Play and pause commands come from the click listener
        // set in buildTransportControls, so they do nothing before the browser connects.
        playPauseBtn.setOnCheckedChangeListener { _, isChecked ->
            Log.e("HomeFragment", "playPauseButton is checked=$isChecked")
            if(isChecked) playPauseBtn.setBackgroundResource(R.drawable.pause)
            else playPauseBtn.setBackgroundResource(R.drawable.play)
        }

        likeBtn = root.findViewById(R.id.likeBtn)
        likeBtn.setOnCheckedChangeListener { _, isChecked ->
            Log.e("HomeFragment", "likeButton is checked=$isChecked")
            if(isChecked) likeBtn.setBackgroundResource(R.drawable.ic_like_filled_black)
            else likeBtn.setBackgroundResource(R.drawable.ic_like)
        }

        // FLAG_ACTIVITY_SINGLE_TOP reuses a PlayerActivity already on top instead of stacking
        // another.
        miniPlayer.setOnClickListener{
            val intent = Intent(this.context, PlayerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        // A category equal to QueueManager.title sends no request, so retapping the current
        // category does not restart it. Without an activity sharedPrefs is null and the tap is
        // ignored.
        adapter.onItemClick = {
            Log.e("Note:", it.category)
            if(QueueManager.title != it.category) sharedPrefs?.getString("token", "")?.let { token ->
                categoryViewModel.getPlaylistByTitle(it.category, token)
            }
        }
        recyclerView.adapter = adapter
        // A non-empty playlist replaces the whole queue and its title, then starts playback. This
        // relies on the controller that onConnected stored on the activity. A playlist that the
        // view model already held when this view was made (the screen turned) was handled then,
        // so its redelivery is skipped.
        val handled = categoryViewModel.playlist.value
        categoryViewModel.playlist.observe(viewLifecycleOwner, Observer<Playlist> {
            if(it === handled) return@Observer
            if(it.songList.isNotEmpty()) {
                QueueManager.playlist = it.songList
                QueueManager.title = it.category

                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                mediaController.transportControls.play()

            } else Toast.makeText(context, "Empty Playlist!", Toast.LENGTH_SHORT).show()
        })

        // Runs on every view creation, so the category list is fetched again after the screen
        // turns.
        sharedPrefs?.getString("token", "")?.let {
            categoryViewModel.getCategoryList(it)
        }

        // Replaces the adapter's whole list and redraws every item.
        categoryViewModel.categoryList.observe(viewLifecycleOwner, Observer {
            adapter.data = it
            adapter.notifyDataSetChanged()
        })

        // Built for each new view; it connects in onStart and disconnects in onStop.
        mMediaBrowser = MediaBrowserCompat(
            context, ComponentName(requireContext(), MediaPlayerService::class.java), connectionCallbacks, null
        )

        return root
    }

    /**
     * Needs the controller stored by onConnected, which is its only caller. The mini player is
     * hidden unless the session is playing when the connection is made.
     */
    fun buildTransportControls() {
        val mediaController = MediaControllerCompat.getMediaController(requireActivity())
        val playbackState = mediaController.playbackState

        if(playbackState?.state != PlaybackStateCompat.STATE_PLAYING) miniPlayer.visibility = View.GONE
        else miniPlayer.visibility = View.VISIBLE

        // Chooses pause or play from the session's state at click time, not from the button's
        // checked state, which the click has already flipped.
        playPauseBtn.setOnClickListener {
            val pbState = mediaController.playbackState
            if (pbState?.state == PlaybackStateCompat.STATE_PLAYING) {
                mediaController.transportControls.pause()
            } else {
                mediaController.transportControls.play()
            }
        }

        // The toggle has already flipped when onClick runs, so isChecked is the new value, sent as
        // a heart rating.
        likeBtn.setOnClickListener {
            val btn = it as ToggleButton
            if(btn.isChecked) mediaController.transportControls.setRating(
                    RatingCompat.newHeartRating(true))
            else mediaController.transportControls.setRating(RatingCompat.newHeartRating(false))
        }

        mediaController.apply {
            metadata?.let {
                Picasso.get()
                    .load(it.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                    .into(songImage)
                songCategory.text = it.getString(MediaMetadata.METADATA_KEY_GENRE).capitalize()
                songTitle.text = it.getString(MediaMetadata.METADATA_KEY_TITLE)
                likeBtn.isChecked = it.getRating(MediaMetadata.METADATA_KEY_RATING).hasHeart()
            }

            // A missing playback state counts as not playing.
            val playingState = this.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
            playPauseBtn.isChecked = playingState

            Log.e("HomeFragment", "is Playing :  ${playPauseBtn.isChecked}")

            // Registered on each connection. onStop removes it, so repeated start and stop cycles
            // do not stack callbacks.
            registerCallback(controllerCallback)
        }
    }

    override fun onStart() {
        super.onStart()
        mMediaBrowser.connect()
    }

    override fun onResume() {
        super.onResume()
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onStop() {
        super.onStop()
        // getMediaController gives null when no controller was stored, as when the connection
        // never finished, and the ?. then skips unregistering.
        MediaControllerCompat.getMediaController(requireActivity())?.unregisterCallback(controllerCallback)
        mMediaBrowser.disconnect()
    }
}
