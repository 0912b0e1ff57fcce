/*
 * Runs a background music player that plays a shuffled playlist through one MediaPlayer, publishes
 * its state and metadata through a MediaSessionCompat, and layers three ambient sounds on top that
 * custom actions switch on and off. Commands from controllers, the notification and the ad
 * listener all go through MediaSessionCallback. Each track change follows the same order: move
 * mCurrentIndexOnQueue, call updateMediaMetadata, reset the player, read the URI back from the
 * session's metadata, then prepareAsync. onPrepared then starts playback once audio focus is
 * granted. mState, the queue, the index and the shared metadata builder are read and written by
 * both the service and its callback, and every third skip can show an interstitial ad.
 */
package com.elmetro.dolores.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.elmetro.dolores.AmbientSound
import com.elmetro.dolores.QueueManager
import com.elmetro.dolores.R
import com.elmetro.dolores.ServerAPIs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import java.io.IOException
import java.util.Collections
import java.util.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The service implements the three MediaPlayer listener interfaces itself, so the single player
 * reports prepared, completed and failed tracks to the same object that holds the queue and the
 * state.
 */
class MediaPlayerService : MediaBrowserServiceCompat(),
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener{

    /**
     * Used both as the log tag and as the tag of the media session.
     */
    private val LOG_TAG = "MediaPlayerService"
    /**
     * onGetRoot returns this root to every client, and onLoadChildren sends null for it, so
     * clients can connect to the session but never get items to browse.
     */
    private val MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id"

    /**
     * A single player is reused for every track through reset, setDataSource and prepareAsync, and
     * it is released only in onTaskRemoved or onDestroy.
     */
    private lateinit var mMediaPlayer: MediaPlayer
    private lateinit var mAudioManager: AudioManager
    /**
     * Nullable only in its type: it is set in onCreate, and the callback and the ad listener use
     * it with !! after that.
     */
    private var mMediaSession: MediaSessionCompat? = null
    private lateinit var mNotificationManager : MediaNotificationManager
    /**
     * updatePlaybackState replaces this with a fresh builder on every call.
     */
    private lateinit var mPlaybackStateBuilder : PlaybackStateCompat.Builder
    private lateinit var wifiLock : WifiManager.WifiLock
    private lateinit var sharedPref : SharedPreferences
    private lateinit var mInterstitialAd : InterstitialAd
    /**
     * Counts skips since the last interstitial was shown; onSkipToNext resets it to 0 when an ad
     * is shown.
     */
    private var adCount = 0

    private val mHttpClient = OkHttpClient()
    /**
     * Kept across tracks, so any key that is not overwritten carries over. The volume custom
     * action edits it in place and publishes it again.
     */
    private var mMediaMetadataBuilder = MediaMetadataCompat.Builder()

    /**
     * Reassigned from QueueManager.playlist in onPlay and onSkipToQueueItem; onPlay also shuffles
     * it in place.
     */
    private var mPlayingQueue = mutableListOf<MediaMetadataCompat>()
    private var mAmbientSounds = mutableListOf<AmbientSound>()
    /**
     * Position in mPlayingQueue of the track being played. It wraps with a modulo, so with 4
     * tracks a skip from index 3 goes to 0.
     */
    private var mCurrentIndexOnQueue : Int = 0

    /**
     * Mirrors the state last published to the session. onPlay, onPause, the noisy receiver and the
     * ad listener read it to choose what to do.
     */
    private var mState = PlaybackStateCompat.STATE_NONE
    /** The track that failed and was retried once; when it fails again, playback stops there. */
    private var mRetriedMediaId: String? = null

    /**
     * Becoming noisy is the broadcast sent when audio output switches away from headphones or a
     * similar route.
     */
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val myNoisyAudioStreamReceiver = BecomingNoisyReceiver()
    /**
     * Guards registerReceiver and unregisterReceiver, because unregistering a receiver that is not
     * registered throws an IllegalArgumentException.
     */
    private var noisyReceiverRegistered = false

    /**
     * Initialised only on API 26 and later, and every use of it is behind the same SDK check.
     */
    private lateinit var mAudioFocusRequest: AudioFocusRequest
    /**
     * Of the three values, the shown code only ever assigns Focused and NoFocusNoDuck.
     */
    private var mAudioFocus: AudioFocus = AudioFocus.NoFocusNoDuck

    enum class AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        Focused           // we have full audio focus
    }

    /**
     * Builds everything in dependency order. The player must exist before the session callback is
     * made at the setCallback step, because the callback receives it in its constructor.
     */
    override fun onCreate() {
        super.onCreate()

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // AudioFocusRequest needs API 26. Accepting delayed gain means the request can also come
        // back as AUDIOFOCUS_REQUEST_DELAYED, which onPrepared and onPlay treat as not granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mAudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).apply {
                setAudioAttributes(AudioAttributes.Builder().run{
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    build()
                })
                setAcceptsDelayedFocusGain(true)
                setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener {
                    // Focus changes are ignored
                })
            }.build()
        }

        // This preference file stores the 0 to 100 volumes under mainVolume, rainVolume,
        // windVolume and fireVolume, and the login token read by onSetRating.
        sharedPref = applicationContext.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The high-performance lock keeps Wi-Fi active while the screen is off, so streamed tracks
        // keep loading.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Dolores_WifiLock")
        // Not reference-counted: each play acquires it again, and one release frees it.
        wifiLock.setReferenceCounted(false)

        mMediaPlayer = MediaPlayer()

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mMediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build())
        }

        // Stored volumes range from 0 to 100 and are scaled to the player's 0.0 to 1.0 range: a
        // saved 75 gives 0.75 on both channels, and no saved value gives full volume.
        mMediaPlayer.setVolume(sharedPref.getInt("mainVolume", 100) / 100f,
            sharedPref.getInt("mainVolume", 100) / 100f)

        mMediaPlayer.setOnErrorListener(this)
        mMediaPlayer.setOnPreparedListener(this)
        mMediaPlayer.setOnCompletionListener(this)
        // Holds a partial wake lock while the player is playing, so the CPU keeps decoding with
        // the screen off.
        mMediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        // The lock is acquired here and again in onPlay. Because it is not reference-counted,
        // repeated acquires still need only one release.
        wifiLock.acquire()

        mMediaSession = MediaSessionCompat(baseContext, LOG_TAG)
        // These flags let the session receive media buttons and transport controls on older
        // platform versions.
        mMediaSession?.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

        // Before anything plays, the only actions advertised are play and play/pause.
        mPlaybackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
            )

        mMediaSession?.setPlaybackState(mPlaybackStateBuilder.build())

        // The callback is an inner class, so besides the session and player it is given, it also
        // reads and writes this service's fields directly.
        mMediaSession?.setCallback(MediaSessionCallback(mMediaSession!!, this, mMediaPlayer))

        // Publishing the token is what lets MediaBrowser clients connect to this session.
        sessionToken = mMediaSession?.sessionToken
        // Media button intents still reach the session, because onStartCommand passes them to
        // MediaButtonReceiver.handleIntent.
        mMediaSession?.setMediaButtonReceiver(null)

        mNotificationManager = MediaNotificationManager(this)

        // The names rain, wind and fire must match the when branches in updatePlaybackState and
        // onCustomAction. onCustomAction uses find with !!, so it relies on all three being
        // present.
        mAmbientSounds.add(AmbientSound("rain",
            applicationContext, R.raw.ambient_rain, sharedPref.getInt("rainVolume", 100)))
        mAmbientSounds.add(AmbientSound("wind",
            applicationContext, R.raw.ambient_wind, sharedPref.getInt("windVolume", 100)))
        mAmbientSounds.add(AmbientSound("fire",
            applicationContext, R.raw.ambient_fire, sharedPref.getInt("fireVolume", 100)))

        // The first ad loads at creation, and onAdClosed loads the next one, so onSkipToNext
        // usually finds an ad ready.
        mInterstitialAd = InterstitialAd(applicationContext)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                Log.e("Ads", "on Ad closed ... ")
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                // Only a pause that took effect is resumed; a play from any other state would
                // reload and reshuffle the queue.
                if (mState == PlaybackStateCompat.STATE_PAUSED) mMediaSession!!.controller!!.transportControls.play()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                Log.e("Ads", "on Ad opened... ")
                // The pause goes through MediaSessionCallback.onPause, which only acts when mState
                // is STATE_PLAYING.
                mMediaSession!!.controller!!.transportControls.pause()
            }
        }
    }

    /**
     * Runs when the app's task is removed. It tears down in the same order as onDestroy:
     * deactivate the session, remove the notification, unregister the receiver, free the player
     * and the sounds, then drop the Wi-Fi lock.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        mMediaSession?.isActive = false
        mMediaSession?.release()
        mNotificationManager.stopNotification(true)
        // Checking the flag first avoids unregistering a receiver that onPlay never registered.
        if (noisyReceiverRegistered) unregisterReceiver(myNoisyAudioStreamReceiver)
        noisyReceiverRegistered = false
        stopSelf()
        // The player is reset before it is released, so it is stopped with no data source when it
        // is freed.
        mMediaPlayer.reset()
        mMediaPlayer.release()
        for (sound in mAmbientSounds) {
            sound.destroy()
        }
        // The lock is released only if held.
        if (wifiLock.isHeld) {
            wifiLock.release()
        }
    }

    /**
     * Marks the state as stopped and frees the same resources as onTaskRemoved. The flag check and
     * the isHeld check keep it from unregistering or releasing twice after onTaskRemoved.
     */
    override fun onDestroy() {
        super.onDestroy()

        mState = PlaybackStateCompat.STATE_STOPPED
        mNotificationManager.stopNotification(true)
        if (noisyReceiverRegistered) unregisterReceiver(myNoisyAudioStreamReceiver)
        noisyReceiverRegistered = false
        mMediaSession?.release()
        stopSelf()
        mMediaPlayer.release()
        for (sound in mAmbientSounds) {
            sound.destroy()
        }
        if (wifiLock.isHeld) {
            wifiLock.release()
        }
    }

    /**
     * Every client is accepted, whatever its package or uid.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        return MediaBrowserServiceCompat.BrowserRoot(MY_EMPTY_MEDIA_ROOT_ID, null)
    }

    /**
     * Sends null for every parent, so the browse tree is always empty.
     */
    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(null)
    }

    /**
     * Media button intents delivered through startService are handed to the session, which calls
     * the matching MediaSessionCallback method.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mMediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The position is published only while the player is playing; when paused or buffering it is
     * PLAYBACK_POSITION_UNKNOWN. A speed of 1.0 and elapsedRealtime as the update time let
     * controllers move the position forward between updates.
     */
    private fun updatePlaybackState() {
        var position: Long = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN

        if (mMediaPlayer.isPlaying) {
            position = mMediaPlayer.currentPosition.toLong()
        }

        Log.e(LOG_TAG, position.toString())
        // A new builder, so each state carries only this round's custom actions.
        mPlaybackStateBuilder = PlaybackStateCompat.Builder()
        mPlaybackStateBuilder.setActions(
            PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
        )

        // Adds one custom action per ambient sound, with a cyan icon while the sound plays and a
        // white one otherwise. The action strings must match the ones onCustomAction handles, so
        // calling this after each toggle swaps the icon.
        for (sound in mAmbientSounds) {
            when(sound.soundName) {
                "rain" -> {
                    if(sound.isPlaying)
                        mPlaybackStateBuilder.addCustomAction(
                            "CUSTOM_ACTION_AMBIENT_RAIN",
                            "rain",
                            R.drawable.rain_cyan
                        )
                    else
                        mPlaybackStateBuilder.addCustomAction(
                            "CUSTOM_ACTION_AMBIENT_RAIN",
                            "rain",
                            R.drawable.rain_white
                        )
                }
                "wind" -> {
                    if(sound.isPlaying)
                        mPlaybackStateBuilder.addCustomAction(
                            "CUSTOM_ACTION_AMBIENT_WIND",
                            "wind",
                            R.drawable.wind_cyan
                        )
                    else
                        mPlaybackStateBuilder.addCustomAction(
                            "CUSTOM_ACTION_AMBIENT_WIND",
                            "wind",
                            R.drawable.wind_white
                        )
                }
                "fire" -> {
                    if(sound.isPlaying)
                        mPlaybackStateBuilder.addCustomAction(
                            "CUSTOM_ACTION_AMBIENT_FIRE",
                            "fire",
                            R.drawable.fire_cyan
                        )
                    else
                        mPlaybackStateBuilder.addCustomAction(
                            "CUSTOM_ACTION_AMBIENT_FIRE",
                            "fire",
                            R.drawable.fire_white
                        )
                }
            }
        }

        mPlaybackStateBuilder.setState(mState, position, 1.0f, SystemClock.elapsedRealtime())

        mMediaSession?.setPlaybackState(mPlaybackStateBuilder.build())
    }

    /**
     * Copies the queue entry at mCurrentIndexOnQueue into the shared builder and publishes it. The
     * queue must be non-empty and the index in range. Callers run this before setDataSource,
     * because they read the new track's URI back from the session's metadata.
     */
    private fun updateMediaMetadata() {
        mMediaMetadataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
            mPlayingQueue[mCurrentIndexOnQueue].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        )
        mMediaMetadataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_TITLE,
            mPlayingQueue[mCurrentIndexOnQueue].getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        )
        mMediaMetadataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
            mPlayingQueue[mCurrentIndexOnQueue].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
        )
        mMediaMetadataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
            mPlayingQueue[mCurrentIndexOnQueue].getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        )
        mMediaMetadataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_GENRE,
            mPlayingQueue[mCurrentIndexOnQueue].getString(MediaMetadataCompat.METADATA_KEY_GENRE)
        )
        mMediaMetadataBuilder.putRating(
            MediaMetadataCompat.METADATA_KEY_RATING,
            mPlayingQueue[mCurrentIndexOnQueue].getRating(MediaMetadataCompat.METADATA_KEY_RATING)
        )
        mMediaMetadataBuilder.putLong(
            MediaMetadataCompat.METADATA_KEY_DURATION,
            mPlayingQueue[mCurrentIndexOnQueue].getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        )

        // These custom keys pass the current 0 to 100 volumes to controllers alongside the track's
        // metadata.
        mMediaMetadataBuilder.putLong("VOLUME_MAIN_TRACK",
            sharedPref.getInt("mainVolume", 100).toLong())
        mMediaMetadataBuilder.putLong("VOLUME_RAIN",
            sharedPref.getInt("rainVolume", 100).toLong())
        mMediaMetadataBuilder.putLong("VOLUME_WIND",
            sharedPref.getInt("windVolume", 100).toLong())
        mMediaMetadataBuilder.putLong("VOLUME_FIRE",
            sharedPref.getInt("fireVolume", 100).toLong())

        mMediaSession?.setMetadata(mMediaMetadataBuilder.build())
    }

    // Like a Song
    fun likeSong(song_id: String, isLiked: Boolean, token: String) {
        // The URL is built from the song id and the liked flag, and the token is sent as a bearer
        // token.
        val request = Request.Builder()
            .url(ServerAPIs.getSongLikeURL(song_id, isLiked)).header(
                "Authorization",
                "Bearer $token"
            ).build()

        // The call runs asynchronously on OkHttp's threads. Its result is only logged; onSetRating
        // updates the local rating without waiting for it.
        mHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // response.use closes the body on every path, including the exceptions thrown
                    // for a bad status or a body that is not JSON.
                    if(!response.isSuccessful) throw IOException("Unexpected code $response")
                    val s = response.body!!.string()
                    // A body that is not JSON fails like a bad status: OkHttp logs the IOException.
                    val json = try { JSONObject(s) } catch (e: JSONException) { throw IOException(e) }
                    // The result is decided only by the success field of the JSON body.
                    if(json.getBoolean("success")){
                        Log.i("LIKE", "Successful")
                    }
                    else {
                        Log.i("PROB", "Response Not Successful")
                    }
                }
            }
        })
    }

    /**
     * The ++ runs before the modulo, so with 3 tracks, index 2 becomes 3 % 3 = 0 and playback
     * loops to the start. The queue must be non-empty, or the modulo divides by zero.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        mCurrentIndexOnQueue = ++mCurrentIndexOnQueue % mPlayingQueue.size
        // This must come before setDataSource below, which reads the URI from the metadata
        // published here.
        updateMediaMetadata()
        mMediaPlayer.reset()
        mMediaPlayer.setDataSource(mMediaSession?.controller?.metadata
            ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        mMediaPlayer.prepareAsync()
        // The state stays BUFFERING until onPrepared starts the player.
        mState = PlaybackStateCompat.STATE_BUFFERING
        updatePlaybackState()

    }

    /**
     * Retries each failing track once. If track A fails, mRetriedMediaId becomes A and A is
     * prepared again; if A fails again, the state becomes STATE_ERROR. A later failure of track B
     * is retried, because B is not A. If the session has no media id, null matches the initial
     * null and playback goes straight to the error state. Returning true marks the error as
     * handled, so MediaPlayer does not call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        mMediaPlayer.reset()
        val mediaId = mMediaSession?.controller?.metadata?.description?.mediaId
        if (mediaId == mRetriedMediaId) {
            mState = PlaybackStateCompat.STATE_ERROR
            updatePlaybackState()
            return true
        }
        mRetriedMediaId = mediaId
        mMediaPlayer.setDataSource(mMediaSession?.controller?.metadata
            ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        mMediaPlayer.prepareAsync()
        mState = PlaybackStateCompat.STATE_BUFFERING
        updatePlaybackState()

        // This publishes the same index again; mCurrentIndexOnQueue has not moved.
        updateMediaMetadata()

        return true
    }

    /**
     * On API 26 and later the player starts only if focus is granted. A delayed or refused grant
     * leaves it prepared but not started, with the state still BUFFERING. Below API 26 it starts
     * without asking for focus.
     */
    override fun onPrepared(mp: MediaPlayer?) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val res = mAudioManager.requestAudioFocus(mAudioFocusRequest)
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.Focused
                mMediaPlayer.start()
                mState = PlaybackStateCompat.STATE_PLAYING

                mNotificationManager.startNotification()

                updatePlaybackState()
            }
        }
        else {
            mMediaPlayer.start()
            mState = PlaybackStateCompat.STATE_PLAYING

            mNotificationManager.startNotification()

            updatePlaybackState()
        }
    }

    /**
     * onPlay registers this receiver for the noisy broadcast. It pauses the player directly
     * instead of going through onPause, so the notification is left as it is.
     */
    inner class BecomingNoisyReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                // Only a playing session reacts; the broadcast is ignored while paused, buffering
                // or stopped.
                if(mState != PlaybackStateCompat.STATE_PLAYING) return
                if(mMediaPlayer.isPlaying){
                    mMediaPlayer.pause()
                    mState = PlaybackStateCompat.STATE_PAUSED
                    updatePlaybackState()
                }

                if(mAudioFocus == AudioFocus.Focused) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val res = mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest)
                        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mAudioFocus = AudioFocus.Focused
                        }
                        else {
                            mAudioFocus = AudioFocus.NoFocusNoDuck
                        }
                    }
                }
            }
        }
    }

    /**
     * Transport controls from controllers, the notification and the ad listener all end up here,
     * on the same player and state as the service's own listeners.
     */
    inner class MediaSessionCallback(private val mMediaSession: MediaSessionCompat,
                               private val mService: MediaPlayerService,
                               private val mPlayer: MediaPlayer) : MediaSessionCompat.Callback() {

        /**
         * action is used with !!, so a null action throws. Each ambient action flips its sound
         * between playing and paused, then republishes the playback state so the icon matches.
         */
        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)
            Log.e("Custom Action", action!!)
            when(action) {
                "CUSTOM_ACTION_AMBIENT_RAIN" -> {
                    val soundRain = mAmbientSounds.find {  it.soundName == "rain"}
                    if(!soundRain!!.isPlaying) {
                        soundRain.play()
                        updatePlaybackState()
                    }
                    else {
                        soundRain.pause()
                        updatePlaybackState()
                    }
                }
                "CUSTOM_ACTION_AMBIENT_WIND" -> {
                    val soundWind = mAmbientSounds.find {  it.soundName == "wind"}
                    if(!soundWind!!.isPlaying) {
                        soundWind.play()
                        updatePlaybackState()
                    }
                    else {
                        soundWind.pause()
                        updatePlaybackState()
                    }
                }
                "CUSTOM_ACTION_AMBIENT_FIRE" -> {
                    val soundFire = mAmbientSounds.find {  it.soundName == "fire"}
                    if(!soundFire!!.isPlaying) {
                        soundFire.play()
                        updatePlaybackState()
                    }
                    else {
                        soundFire.pause()
                        updatePlaybackState()
                    }
                }
                "CUSTOM_ACTION_VOLUME" -> {
                    val track = extras!!.getString("track")
                    val vol = extras.getInt("volume")
                    if (track != null) {
                        when(track) {
                            "main" -> {
                                with(sharedPref.edit()) {
                                    putInt(track + "Volume", vol)
                                    // commit writes synchronously, so the value is on disk before
                                    // the player or the sound changes.
                                    commit()
                                }
                                mMediaPlayer.setVolume(vol / 100f,
                                    vol / 100f)
                                mMediaMetadataBuilder.putLong("VOLUME_MAIN_TRACK", vol.toLong())
                            }
                            "rain" -> {
                                with(sharedPref.edit()) {
                                    putInt(track + "Volume", vol)
                                    commit()
                                }
                                mAmbientSounds.find {  it.soundName == track}
                                    ?.volume = vol
                                mMediaMetadataBuilder.putLong("VOLUME_RAIN", vol.toLong())
                            }
                            "wind" -> {
                                with(sharedPref.edit()) {
                                    putInt(track + "Volume", vol)
                                    commit()
                                }
                                mAmbientSounds.find {  it.soundName == track}
                                    ?.volume = vol
                                mMediaMetadataBuilder.putLong("VOLUME_WIND", vol.toLong())
                            }
                            "fire" -> {
                                with(sharedPref.edit()) {
                                    putInt(track + "Volume", vol)
                                    commit()
                                }
                                mAmbientSounds.find {  it.soundName == track}
                                    ?.volume = vol
                                mMediaMetadataBuilder.putLong("VOLUME_FIRE", vol.toLong())
                            }
                        }
                    }
                    mMediaSession.setMetadata(mMediaMetadataBuilder.build())
                }
            }
        }

        /**
         * Has two paths. From PAUSED it resumes the prepared player once focus allows it. From any
         * other state it starts the service, activates the session, loads and shuffles the
         * playlist and prepares a track. The index is not reset, so the new shuffle starts at
         * whatever index was last used.
         */
        override fun onPlay() {
            Log.e("MediaPlayerService", "onPlay(), state: " + mState.toString())
            if(mState == PlaybackStateCompat.STATE_PAUSED) {
                // Resume Playback
                Log.e("MediaPlayerService", "Paused! Resuming ... ")
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mMediaPlayer.start()
                    mState = PlaybackStateCompat.STATE_PLAYING
                    updatePlaybackState()
                    mNotificationManager.startNotification()
                    return
                }
                else {
                    val res = mAudioManager.requestAudioFocus(mAudioFocusRequest)
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mAudioFocus = AudioFocus.Focused
                        mMediaPlayer.start()
                        mState = PlaybackStateCompat.STATE_PLAYING
                        updatePlaybackState()
                        mNotificationManager.startNotification()
                        return
                    }
                }
            }

            // Start Playing (also when resuming did not get audio focus)
            startService(Intent(applicationContext, MediaPlayerService::class.java))
            Log.e("MediaPlayerService", "Starting service ... ")
            mMediaSession.isActive = true
            // With no playlist the session stays active but nothing is prepared.
            if(QueueManager.playlist == null) return
            mPlayingQueue = QueueManager.playlist!!
            // Seeding with nanoTime gives a different order on each start.
            Collections.shuffle(mPlayingQueue, Random(System.nanoTime()))
            mMediaSession.setQueue(QueueManager.getQueue())
            mMediaSession.setQueueTitle(QueueManager.title)
            updateMediaMetadata()

            // When a track is already playing, it is stopped and STOPPED is published before the
            // new track is prepared.
            if(mState == PlaybackStateCompat.STATE_PLAYING) {
                mMediaPlayer.stop()
                mMediaPlayer.reset()
                mState = PlaybackStateCompat.STATE_STOPPED
                updatePlaybackState()
            }

            Log.e("MediaPlayerService", "Settings data source ... ")

            mMediaPlayer.reset()
            mMediaPlayer.setDataSource(mMediaSession.controller?.metadata
                ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
            mMediaPlayer.prepareAsync()
            mState = PlaybackStateCompat.STATE_BUFFERING
            updatePlaybackState()
            // Only this start path acquires the Wi-Fi lock and registers the noisy receiver.
            // onPause does not unregister it, so it stays registered through a pause and resume.
            wifiLock.acquire()
            if (!noisyReceiverRegistered) registerReceiver(myNoisyAudioStreamReceiver, intentFilter)
            noisyReceiverRegistered = true
        }

        /**
         * Abandons focus, unregisters the receiver, stops the service, deactivates the session and
         * stops the player. Because mState ends as STOPPED, the next onPlay takes the full start
         * path and shuffles again.
         */
        override fun onStop() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest)
            }
            // The receiver is registered only once playback started, and only once.
            if (noisyReceiverRegistered) unregisterReceiver(myNoisyAudioStreamReceiver)
            noisyReceiverRegistered = false
            mService.stopSelf()
            mMediaSession.isActive = false
            mPlayer.stop()
            mState = PlaybackStateCompat.STATE_STOPPED
            updatePlaybackState()

            mNotificationManager.stopNotification(true)
        }

        /**
         * Ignored unless mState is STATE_PLAYING.
         */
        override fun onPause() {
            Log.e("MediaPlayerService", "onPause()")
            if(mState != PlaybackStateCompat.STATE_PLAYING) return
            if(mPlayer.isPlaying) {
                mPlayer.pause()
                mState = PlaybackStateCompat.STATE_PAUSED
                updatePlaybackState()
                mNotificationManager.stopNotification(false)
            }
            // On API 26 and later with focus held, the stored request is abandoned. Otherwise the
            // deprecated listener-based call is used and the focus is recorded as lost.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mAudioFocus == AudioFocus.Focused) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest)
            }
            else {
                mAudioFocus = AudioFocus.NoFocusNoDuck
                mAudioManager.abandonAudioFocus(AudioManager.OnAudioFocusChangeListener {
                    // Focus changes are ignored
                })
            }
        }

        /**
         * Wraps like onCompletion: with 5 tracks, index 4 goes to 0. The queue must be non-empty.
         */
        override fun onSkipToNext() {
            super.onSkipToNext()

            mCurrentIndexOnQueue++
            mCurrentIndexOnQueue %= mPlayingQueue.size
            updateMediaMetadata()
            mMediaPlayer.reset()

            mMediaPlayer.setDataSource(mMediaSession.controller?.metadata
                ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))

            mMediaPlayer.prepareAsync()
            mState = PlaybackStateCompat.STATE_BUFFERING
            updatePlaybackState()

            // With a loaded ad, skips 1 and 2 show nothing and skip 3 shows it and resets the
            // count. If no ad is loaded by then, the count keeps growing and the ad shows on the
            // first later skip where it is loaded. A skip that finds no ad loading and none loaded
            // requests one instead.
            adCount++

            if(!mInterstitialAd.isLoading && !mInterstitialAd.isLoaded){
                Log.e("Ads", "Ads not loading .... requesting again ... ")
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
            else if(adCount >= 3 && mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
                adCount = 0
            }
        }

        /**
         * Reloads the playlist in QueueManager's own order, not shuffled, and uses the item id
         * directly as an index into it. Queue item ids must therefore equal positions in that
         * playlist, and the playlist must not be null.
         */
        override fun onSkipToQueueItem(id: Long) {
            super.onSkipToQueueItem(id)
            mPlayingQueue = QueueManager.playlist!!
            mMediaSession.setQueue(QueueManager.getQueue())
            mMediaSession.setQueueTitle(QueueManager.title)
            mCurrentIndexOnQueue = id.toInt()
            updateMediaMetadata()
            mMediaPlayer.reset()

            mMediaPlayer.setDataSource(mMediaSession.controller?.metadata
                ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
            
            mMediaPlayer.prepareAsync()
            mState = PlaybackStateCompat.STATE_BUFFERING
            updatePlaybackState()
        }

        /**
         * Sends the heart to the backend when a token is stored, then updates the local heart
         * rating at once without waiting for the reply. Writing the session's metadata back into
         * the playlist at the current index lets the rating be shown again when that track comes
         * round. rating is used with !!, so a null rating throws.
         */
        override fun onSetRating(rating: RatingCompat?) {
            super.onSetRating(rating)
            // Interact with the backend
            val token = sharedPref.getString("token", "")
            if (token != null) {
                likeSong(
                    mMediaSession.controller.metadata.description.mediaId!!,
                    rating!!.hasHeart(),
                    token
                )
            }

            mMediaMetadataBuilder.putRating(
                MediaMetadataCompat.METADATA_KEY_RATING,
                RatingCompat.newHeartRating(rating!!.hasHeart())
            )
            mMediaSession.setMetadata(mMediaMetadataBuilder.build())
            QueueManager.playlist!![mCurrentIndexOnQueue] = mMediaSession.controller.metadata
            Log.e("Liked", rating.hasHeart().toString())
        }
    }
}
