/*
 * Shows a player screen for the media session run by MediaPlayerService, which plays a main track
 * alongside rain, wind and fire layers, and keeps the screen in step with it. onCreate finds the
 * views and builds a MediaBrowserCompat, onStart connects it, and onConnected creates a
 * MediaControllerCompat and calls buildTransportControls. That method wires buttons and seek bars
 * to transport controls and custom actions, shows the current metadata and playback state, and
 * registers controllerCallback so later changes reach the views. onStop unregisters that callback
 * and disconnects, so the whole chain runs again on every start.
 */
package com.elmetro.dolores.PlayerActivity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity

import com.elmetro.dolores.HomeActivity.MainActivity
import com.elmetro.dolores.R
import com.elmetro.dolores.Services.MediaPlayerService
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.squareup.picasso.Picasso

/**
 * Every lateinit view field is assigned in onCreate, but listeners that use the controller are
 * attached only after the browser connects.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop.
     */
    private lateinit var mMediaBrowser: MediaBrowserCompat
    private lateinit var playPauseBtn: ToggleButton
    private lateinit var likeBtn: ToggleButton
    private lateinit var nextBtn: Button
    private lateinit var rainBtn: ToggleButton
    private lateinit var windBtn: ToggleButton
    private lateinit var fireBtn: ToggleButton
    private lateinit var trackTitle: TextView
    private lateinit var trackCategory: TextView
    private lateinit var thumbnailImageView: ImageView
    private lateinit var trackVolumeSeekBar: SeekBar
    private lateinit var trackVolumeTextView: TextView
    private lateinit var rainVolumeSeekBar: SeekBar
    private lateinit var rainVolumeTextView: TextView
    private lateinit var windVolumeSeekBar: SeekBar
    private lateinit var windVolumeTextView: TextView
    private lateinit var fireVolumeSeekBar: SeekBar
    private lateinit var fireVolumeTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        supportActionBar?.hide()

        // Makes the hardware volume keys change the music stream while this screen is shown, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object: AdListener() {
            override fun onAdLoaded() {

            }

            // Domain, cause, code and message are joined with no separators into one log line.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("Ads", adError.domain + adError.cause + adError.code + adError.message)
            }

            override fun onAdOpened() {

            }

            override fun onAdClicked() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {

            }

        }

        thumbnailImageView = findViewById(R.id.thumbnailImage)
        trackTitle = findViewById(R.id.trackTitleTextView)
        // A TextView scrolls as a marquee only while selected, so this takes effect only if the
        // layout sets marquee ellipsizing.
        trackTitle.isSelected = true
        trackTitle.setSingleLine(true)
        trackCategory = findViewById(R.id.trackCategory)
        playPauseBtn = findViewById(R.id.playPauseBtn)
        // Only swaps the icon; checked state is set both by clicks and by code from the session
        // state, so the icon follows whichever sets it last.
        playPauseBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked)
                buttonView.setBackgroundResource(R.drawable.ic_pause)
            else
                buttonView.setBackgroundResource(R.drawable.ic_play)
        }

        likeBtn = findViewById(R.id.likeBtn)
        likeBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked)
                buttonView.setBackgroundResource(R.drawable.ic_like_filled)
            else
                buttonView.setBackgroundResource(R.drawable.ic_like)
        }

        nextBtn = findViewById(R.id.nextButton)

        rainBtn = findViewById(R.id.rainButton)
        windBtn = findViewById(R.id.windButton)
        fireBtn = findViewById(R.id.fireButton)

        trackVolumeSeekBar = findViewById(R.id.trackVolumeSeekBar)
        trackVolumeTextView = findViewById(R.id.trackVolumeTextView)

        rainVolumeSeekBar = findViewById(R.id.rainVolumeSeekBar)
        rainVolumeTextView = findViewById(R.id.rainVolumeTextView)

        windVolumeSeekBar = findViewById(R.id.windVolumeSeekBar)
        windVolumeTextView = findViewById(R.id.windVolumeTextView)

        fireVolumeSeekBar = findViewById(R.id.fireVolumeSeekBar)
        fireVolumeTextView = findViewById(R.id.fireVolumeTextView)

        // Passing the service's ComponentName binds to it, but no connection is made until
        // connect() in onStart.
        mMediaBrowser = MediaBrowserCompat(
            this,
            ComponentName(this, MediaPlayerService::class.java),
            connectionCallbacks,
            null // optional Bundle
        )
    }

    /**
     * Called only from onConnected, after the controller has been stored on the activity, so
     * getMediaController here returns that controller. Each reconnect replaces the listeners and
     * registers the callback again.
     */
    fun buildTransportControls() {
        // Get the media controller saved on connection
        val mediaController = MediaControllerCompat.getMediaController(this@PlayerActivity)

        // Attach a listener to the button
        playPauseBtn.setOnClickListener {
            // Decides from the session's reported state, not the toggle's checked flag; the toggle
            // flips on click anyway, and onPlaybackStateChanged later sets it to the real state.
            val pbState = mediaController.playbackState?.state
            if (pbState == PlaybackStateCompat.STATE_PLAYING) {
                mediaController.transportControls.pause()
            } else {
                mediaController.transportControls.play()
            }
        }

        likeBtn.setOnClickListener {
            // A ToggleButton flips isChecked before its click listener runs, so this reads the new
            // state: checked sends a heart rating of true.
            val btn = it as ToggleButton
            if(btn.isChecked) { // Liked
                mediaController.transportControls.setRating(RatingCompat.newHeartRating(true))
            } else { // Disliked
                mediaController.transportControls.setRating(RatingCompat.newHeartRating(false))
            }
        }

        nextBtn.setOnClickListener {
            mediaController.transportControls.skipToNext()
        }

        rainBtn.setOnClickListener {
            // The service must handle this exact action string; the bundle carries no extras.
            mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_RAIN", Bundle.EMPTY)
        }

        windBtn.setOnClickListener {
            mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_WIND", Bundle.EMPTY)
        }

        fireBtn.setOnClickListener {
            mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_FIRE", Bundle.EMPTY)
        }

        trackVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if(fromUser) {
                    // Only drags update the label; when the code sets progress, the label is set
                    // alongside it.
                    trackVolumeTextView.text = progress.toString() + "%"
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            // Sends the volume once, on release: dragging to 40 sends track "main" with volume 40,
            // not every step on the way.
            override fun onStopTrackingTouch(seek: SeekBar) {
                val bundle = Bundle()
                bundle.putString("track", "main")
                bundle.putInt("volume", seek.progress)
                mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_VOLUME", bundle)

            }
        })

        rainVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if(fromUser) {
                    rainVolumeTextView.text = progress.toString() + "%"
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                val bundle = Bundle()
                bundle.putString("track", "rain")
                bundle.putInt("volume", seek.progress)
                mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_VOLUME", bundle)

            }
        })

        windVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if(fromUser) {
                    windVolumeTextView.text = progress.toString() + "%"
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                val bundle = Bundle()
                bundle.putString("track", "wind")
                bundle.putInt("volume", seek.progress)
                mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_VOLUME", bundle)

            }
        })

        fireVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Unlike the other three bars, the fire bar sends a volume action on every user-driven
            // change while dragging, so the service gets many messages per drag.
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if(fromUser) {
                    fireVolumeTextView.text = progress.toString() + "%"

                    val bundle = Bundle()
                    bundle.putString("track", "fire")
                    bundle.putInt("volume", progress)
                    mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_VOLUME", bundle)

                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {

            }
        })


        // Display the initial state
        val metadata = mediaController.metadata
        // Metadata is null until the service publishes some; the views then keep their layout
        // defaults.
        if (metadata != null) {
            Picasso.get().load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .into(thumbnailImageView)
            trackCategory.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE).capitalize()
            trackTitle.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

            // View "like" rating
            val rating =
                metadata.getRating(MediaMetadataCompat.METADATA_KEY_RATING).hasHeart()
            likeBtn.isChecked = rating

            // Main track volume
            trackVolumeSeekBar.progress = metadata.getLong("VOLUME_MAIN_TRACK").toInt()
            trackVolumeTextView.text = trackVolumeSeekBar.progress.toString() + "%"

            // Rain volume
            rainVolumeSeekBar.progress = metadata.getLong("VOLUME_RAIN").toInt()
            rainVolumeTextView.text = rainVolumeSeekBar.progress.toString() + "%"

            // Wind volume
            windVolumeSeekBar.progress = metadata.getLong("VOLUME_WIND").toInt()
            windVolumeTextView.text = windVolumeSeekBar.progress.toString() + '%'

            // Fire volume
            fireVolumeSeekBar.progress = metadata.getLong("VOLUME_FIRE").toInt()
            fireVolumeTextView.text = fireVolumeSeekBar.progress.toString() + "%"
        }

        // Display the initial state
        val pbState = mediaController.playbackState
        // Logs the raw state number, or null if the session has no playback state yet.
        Log.e("Player Activity", "Initial playback state:  " + pbState?.state)
        // A null playback state leaves the button unchecked, showing the play icon.
        playPauseBtn.isChecked = pbState?.state == PlaybackStateCompat.STATE_PLAYING

        // View the current custom action buttons
        if (pbState != null) {
            // Buttons are matched by the custom action's name ("rain", "wind", "fire"), not by the
            // action strings they send; the icon resource comes from the service and unknown names
            // are ignored.
            for(customAction: PlaybackStateCompat.CustomAction in pbState.customActions.orEmpty()) {
                when(customAction.name) {
                    "rain" -> rainBtn.setBackgroundResource(customAction.icon)
                    "wind" -> windBtn.setBackgroundResource(customAction.icon)
                    "fire" -> fireBtn.setBackgroundResource(customAction.icon)
                }
            }
        }

        // Register a Callback to stay in sync
        mediaController.registerCallback(controllerCallback)
    }

    /**
     * super finishes this activity first, then MainActivity is started explicitly, so back always
     * leads there.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()
        // Connection is asynchronous; the UI is wired only when onConnected fires.
        mMediaBrowser.connect()
    }

    /**
     * Property initializers run during construction, so this object exists before onCreate passes
     * it to the browser.
     */
    private val connectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {

            // Get the token for the MediaSession
            val token = mMediaBrowser.sessionToken

            // Create a MediaControllerCompat
            val mediaController = MediaControllerCompat(
                this@PlayerActivity,
                token
            )

            // Save the controller
            MediaControllerCompat.setMediaController(this@PlayerActivity, mediaController)

            // Finish building the UI
            buildTransportControls()
        }

        // Nothing is reset, so the views keep their last shown state until a new connection.
        override fun onConnectionSuspended() {
        }

        override fun onConnectionFailed() {
            // The Service has refused our connection
        }
    }

    /**
     * Mirrors the initial display in buildTransportControls for metadata and rating, but does not
     * update the four volume bars.
     */
    private var controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            Log.e("Player Activity", "Metadata changed")
            Log.d("Player Activity", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))

            Picasso.get().load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .into(thumbnailImageView)
            trackCategory.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE).capitalize()
            trackTitle.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

            // Like button
            val rating =
                metadata.getRating(MediaMetadataCompat.METADATA_KEY_RATING).hasHeart()
            likeBtn.isChecked = rating
        }

        // A null state leaves the ambient icons as they were and unchecks play/pause.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.e("Player Activity", "Playback state changed: " + state)
            if (state != null) {
                for(customAction: PlaybackStateCompat.CustomAction in state.customActions.orEmpty()) {
                    when(customAction.name) {
                        "rain" -> rainBtn.setBackgroundResource(customAction.icon)
                        "wind" -> windBtn.setBackgroundResource(customAction.icon)
                        "fire" -> fireBtn.setBackgroundResource(customAction.icon)
                    }
                }
            }

            // Play/pause button
            playPauseBtn.isChecked = (state != null && state.state == PlaybackStateCompat.STATE_PLAYING)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the music stream on each resume, the same setting as in onCreate.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onStop() {
        super.onStop()

        // The safe call covers a stop before any connection, when no controller was stored; the
        // callback is removed before disconnecting so no updates reach this stopped screen.
        MediaControllerCompat.getMediaController(this@PlayerActivity)?.unregisterCallback(controllerCallback)
        mMediaBrowser.disconnect()
    }
}
