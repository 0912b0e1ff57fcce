/*
 * Builds the home screen: a paged carousel of instrument elements with page dots, a mini player,
 * like and play/pause toggles, and three ambient sound buttons, all tied to a media session.
 * onCreateView sets up the views and the LiveData observers, and it creates the media browser, but
 * the browser only connects in onStart. When the connection comes up, the activity's media
 * controller is set and buildTransportControls wires the buttons to it and registers
 * controllerCallback, which then feeds session metadata and playback state back into the mini
 * player. Carousel picks go through HomeViewModel into QueueManager before playback starts, and
 * onStop undoes the connection, so the wiring repeats on each start.
 */
package com.elmetro.dolores.HomeActivity.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.elmetro.dolores.PlayerActivity.PlayerActivity
import com.elmetro.dolores.PlaylistActivity.PlaylistActivity
import com.elmetro.dolores.QueueManager
import com.elmetro.dolores.R
import com.elmetro.dolores.Services.MediaPlayerService
import com.squareup.picasso.Picasso

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel

    // Views
    private lateinit var viewPager : ViewPager2
    private lateinit var viewPagerAdapter: ScreenSlidePagerAdapter
    private lateinit var carouselButtonLayout : ViewGroup
    private lateinit var songImage: ImageView
    private lateinit var songTitle : TextView
    private lateinit var songCategory : TextView
    private lateinit var playPauseBtn : ToggleButton
    private lateinit var likeBtn : ToggleButton
    private lateinit var windBtn : ToggleButton
    private lateinit var fireBtn : ToggleButton
    private lateinit var rainBtn : ToggleButton
    private lateinit var miniPlayer : View
    private lateinit var mMediaBrowser : MediaBrowserCompat

    /**
     * On connect, a controller is built from the browser's session token and attached to the
     * hosting activity, which is where every later getMediaController(requireActivity()) call in
     * this class finds it; a suspended or failed connection does nothing, so the buttons stay
     * unwired.
     */
    private val connectionCallbacks: MediaBrowserCompat.ConnectionCallback =
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                val mediaController = MediaControllerCompat(
                    context, mMediaBrowser.sessionToken
                )
                MediaControllerCompat.setMediaController(requireActivity(), mediaController)
                buildTransportControls()
            }

            override fun onConnectionSuspended() {
            }

            override fun onConnectionFailed() {
            }
        }

    /**
     * Mirrors session changes into the mini player after buildTransportControls has registered it,
     * using the same field mapping as that method's initial fill.
     */
    private var controllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.e("HomeFragment","Metadata changed")
            Log.d("HomeFragment",metadata!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            Picasso.get().load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).into(songImage)
            songCategory.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE).capitalize()
            songTitle.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            likeBtn.isChecked = metadata.getRating(MediaMetadataCompat.METADATA_KEY_RATING).hasHeart()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.e ("HomeFragment","Playback state changed: $state")
            Log.e ("Playback state change",state?.state.toString())
            Log.e("Playback state change",state?.actions.toString())
            // A null state or any state other than STATE_NONE enables the controls; only
            // buildTransportControls disables them, so once enabled they stay enabled until the
            // next connection finds STATE_NONE.
            if (state==null || state.state != PlaybackStateCompat.STATE_NONE){
                miniPlayer.isEnabled = true
                playPauseBtn.isEnabled = true
                likeBtn.isEnabled = true
            }

            // Custom actions named rain, wind or fire carry the icon resource the session chose,
            // so each ambient button's background follows the service's state; other names are
            // ignored.
            state?.customActions?.forEach {
                when(it.name){
                    "rain" -> rainBtn.setBackgroundResource(it.icon)
                    "wind" -> windBtn.setBackgroundResource(it.icon)
                    "fire" -> fireBtn.setBackgroundResource(it.icon)
                }
            }

            // A null state counts as not playing; setting isChecked triggers the checked-change
            // listener, which swaps the play/pause drawable.
            playPauseBtn.isChecked = state?.state == PlaybackStateCompat.STATE_PLAYING
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{

        activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // SharedPref Required for fetching token
        val sp = activity?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Ids for ViewPager2 elements
        viewPager = view.findViewById(R.id.viewPager)
        carouselButtonLayout = view.findViewById(R.id.carouselButtonLayout)

        // Ambient sound buttons
        rainBtn = view.findViewById(R.id.rainButton)
        windBtn = view.findViewById(R.id.windButton)
        fireBtn = view.findViewById(R.id.fireButton)

        // Mini player Ids
        songImage = view.findViewById(R.id.songImageView)
        songTitle = view.findViewById(R.id.songTitleTextView)
        songTitle.isSelected = true
        songTitle.isSingleLine = true
        songCategory = view.findViewById(R.id.songCategoryTextView)
        miniPlayer = view.findViewById(R.id.playerCardView)
        playPauseBtn = view.findViewById(R.id.playPauseButton)
        // This listener only swaps the drawable; commands are sent by the click listener set in
        // buildTransportControls, so when the session callbacks set isChecked, no command goes
        // back to the session.
        playPauseBtn.setOnCheckedChangeListener { compoundButton, checked ->
            Log.e("HomeFragment", "playPauseButton is checked=$checked")
            if (checked) {
                compoundButton?.setBackgroundResource(R.drawable.pause)
            } else {
                compoundButton?.setBackgroundResource(R.drawable.play)
            }
        }
        likeBtn = view.findViewById(R.id.likeBtn)
        likeBtn.setOnCheckedChangeListener { compoundButton, checked ->
            Log.e("HomeFragment", "likeButton is checked=$checked")
            if (checked) {
                compoundButton?.setBackgroundResource(R.drawable.ic_like_filled_black)
            } else {
                compoundButton?.setBackgroundResource(R.drawable.ic_like)
            }
        }

        miniPlayer.setOnClickListener {
            val intent = Intent(context, PlayerActivity::class.java)
            // If PlayerActivity is already on top of the task, it is reused instead of a new copy
            // being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // Adapter for ViewPager
        viewPagerAdapter = ScreenSlidePagerAdapter(this)
        // Tapping "liked songs" opens PlaylistActivity; any other element asks the view model for
        // its playlist, but only when it differs from the title QueueManager already holds, and
        // only when the preferences could be read.
        viewPagerAdapter.onClickCallback = {
            when(it.title){
                "liked songs" -> {
                    val intent = Intent(context, PlaylistActivity::class.java)
                    intent.putExtra("title","liked songs")
                    startActivity(intent)
                }
                else -> {
                    if (QueueManager.title != it.title) {
                        sp?.getString("token", "")?.let { token ->
                            homeViewModel.getPlaylistByTitle(it.title, token)
                        }
                    }
                }
            }
        }
        viewPager.adapter = viewPagerAdapter
        // A playlist that the view model already held when this view was made (the screen turned)
        // was handled then, so its redelivery is skipped.
        val handled = homeViewModel.playlist.value
        // A non-empty playlist replaces the queue, stores its category as the queue title and
        // starts playback through the controller that onConnected attached to the activity.
        homeViewModel.playlist.observe(viewLifecycleOwner, Observer{
            if (it === handled) return@Observer
            if (it.songList.isNotEmpty()){
                QueueManager.playlist = it.songList
                QueueManager.title = it.category

                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                mediaController.transportControls.play()
            }
            else{
                Toast.makeText(context , "Empty Playlist!", Toast.LENGTH_SHORT).show()
            }
        })
        // Each new instrument list replaces the adapter's elements outright and redraws every
        // page.
        homeViewModel.instrumentList.observe(viewLifecycleOwner, Observer{
            viewPagerAdapter.elements = it
            viewPagerAdapter.notifyDataSetChanged()
        })

        // Creating buttons on the fly for carousel scroll dots
        var carouselDotList: ArrayList<Button> = ArrayList<Button>()

        // Token required for fetching instrument list
        sp?.getString("token", "")?.let { token ->
            homeViewModel.getInstrumentList(token)?.observe(viewLifecycleOwner, Observer {
                // A new view gets the view model's earlier list and then the fresh one, so the
                // dots are built anew each time.
                carouselButtonLayout.removeAllViews()
                carouselDotList.clear()
                // One dot per started group of four elements
                val numOfButtons = it.size / 4 + (it.size % 4).coerceIn(0, 1)
                for (i in 1 .. numOfButtons){
                    val carouselButton = Button(context)
                    // All sizes here are raw pixels: a 15 by 15 dot with 5 pixels of margin on its
                    // left and right.
                    carouselButton.width = 15
                    carouselButton.height = 15
                    val params = LinearLayout.LayoutParams(15, 15)
                    params.setMargins(5, 0, 5, 0)
                    carouselButton.layoutParams = params
                    // backgroundTintList exists only from API 21, so older devices get the
                    // untinted drawable.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        carouselButton.backgroundTintList = AppCompatResources.getColorStateList(requireContext(),R.color.foregroundBlue)
                    carouselButton.background = AppCompatResources.getDrawable(requireContext(),android.R.drawable.radiobutton_on_background)
                    carouselDotList.add(carouselButton)
                    carouselButtonLayout.addView(carouselButton)
                }
            })
        }

        // Each page change tints every dot blue, then the dot at the selected position white,
        // using the page position directly as the dot index.
        viewPager.registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    carouselDotList.forEach { it.backgroundTintList = AppCompatResources.getColorStateList(requireContext(),R.color.foregroundBlue) }
                    carouselDotList[position].backgroundTintList = AppCompatResources.getColorStateList(requireContext(),R.color.white)
                }
            }
        })

        // Binding to playback service for playback controls
        mMediaBrowser = MediaBrowserCompat(
            context,
            ComponentName(requireContext(), MediaPlayerService::class.java),
            connectionCallbacks,
            null
        )
        return view
    }

    /**
     * Runs on every browser connection: it reads the controller from the activity, attaches click
     * listeners that send commands, copies the session's current metadata and state into the
     * views, and registers controllerCallback last to pick up later changes.
     */
    fun buildTransportControls(){
        val mediaController = MediaControllerCompat.getMediaController(requireActivity())

        // The choice follows the session's reported state, not the toggle: playing sends pause,
        // and any other state, including null, sends play.
        playPauseBtn.setOnClickListener {
            val pbState = mediaController.playbackState?.state
            if(pbState == PlaybackStateCompat.STATE_PLAYING)
                mediaController.transportControls.pause()
            else
                mediaController.transportControls.play()
        }

        // By the time the click listener runs the toggle has already flipped, so isChecked is the
        // new value and is sent as a heart rating.
        likeBtn.setOnClickListener { 
            if((it as ToggleButton).isChecked)
                mediaController.transportControls.setRating(RatingCompat.newHeartRating(true))
            else
                mediaController.transportControls.setRating(RatingCompat.newHeartRating(false))
        }

        // The ambient buttons only send a named custom action with an empty bundle; their icons
        // change later, when the playback state's custom actions come back.
        rainBtn.setOnClickListener {
            mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_RAIN", Bundle.EMPTY)
        }

        windBtn.setOnClickListener {
            mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_WIND", Bundle.EMPTY)
        }

        fireBtn.setOnClickListener {
            mediaController.transportControls.sendCustomAction("CUSTOM_ACTION_AMBIENT_FIRE", Bundle.EMPTY)
        }

        // The callback reports only changes made after it is registered, so the current metadata
        // is copied in here first.
        val metadata = mediaController.metadata
        if (metadata != null) {
            Picasso.get().load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).into(songImage)
            songCategory.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE).capitalize()
            songTitle.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            likeBtn.isChecked = metadata.getRating(MediaMetadataCompat.METADATA_KEY_RATING).hasHeart()
        }

        val pbState = mediaController.playbackState
        playPauseBtn.isChecked = pbState?.state == PlaybackStateCompat.STATE_PLAYING

        Log.e("HomeFragment","is Playing :  ${playPauseBtn.isChecked}")

        // Only STATE_NONE disables the controls; a null state leaves them as they were.
        if (pbState?.state == PlaybackStateCompat.STATE_NONE){
            miniPlayer.isEnabled = false
            playPauseBtn.isEnabled = false
            likeBtn.isEnabled = false
        }

        pbState?.customActions?.forEach{
            when(it.name){
                "rain" -> rainBtn.setBackgroundResource(it.icon)
                "wind" -> windBtn.setBackgroundResource(it.icon)
                "fire" -> fireBtn.setBackgroundResource(it.icon)
            }
        }

        mediaController.registerCallback(controllerCallback)
    }

    override fun onStart() {
        super.onStart()
        // Connecting here, not in onCreateView, pairs each start with the disconnect in onStop and
        // leads to onConnected rewiring the controls.
        mMediaBrowser.connect()
    }

    override fun onResume() {
        super.onResume()
        // The music stream is set again on each resume, in addition to the call in onCreateView.
        activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun onStop() {
        super.onStop()
        val mediaController = MediaControllerCompat.getMediaController(requireActivity())
        // The safe call skips unregistering when no controller was ever attached to the activity;
        // the callback is removed before the browser disconnects.
        mediaController?.unregisterCallback(controllerCallback)
        mMediaBrowser.disconnect()
    }
}
