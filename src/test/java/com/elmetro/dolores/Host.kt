/*
 * Supplies the surroundings the app expects under Robolectric. The backend starts on first use,
 * stays for the whole JVM and publishes its URL in the dolores.server property. start then
 * registers media durations, resets player tracking, creates the Picasso provider and binds a
 * freshly created MediaPlayerService. launch, start and nextStarted move through activities as the
 * system would, and waitFor and idle run the main looper. login, get and likedIds call the backend
 * directly with OkHttp, using the token kept in prefs.
 */
package com.elmetro.dolores

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import com.elmetro.dolores.Services.MediaPlayerService
import com.squareup.picasso.PicassoProvider
import backend.StubBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The host's part, as Android does it on a device: the stub backend behind the server setting, the
 * manifest's Picasso provider, MediaPlayerService bound for MediaBrowserCompat, and media that
 * Robolectric's MediaPlayer and MediaMetadataRetriever know. Every test and the start command
 * start the app through it.
 */
object Host {
    /**
     * Created on first access, which in start comes before the service or any activity exists, so
     * the property is set before app code can read it.
     */
    val backend: StubBackend by lazy {
        StubBackend.start(0).also { System.setProperty("dolores.server", it.url()) }
    }
    /**
     * Replaced by each start; tests reach the running service and destroy it through this
     * controller.
     */
    lateinit var service: ServiceController<MediaPlayerService>
    /** The service's own player, the first that it creates. */
    val players = mutableListOf<android.media.MediaPlayer>()

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val durations = backend.trackDurations()
        // Durations are keyed by the same DataSource that MediaPlayer's setDataSource produces, so
        // each track plays for its backend length in milliseconds. For example, 184000 ends after
        // 184 s; a URL that is not listed plays for 1000 ms.
        val byDataSource = durations.mapKeys { DataSource.toDataSource(it.key) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(byDataSource[it]?.toInt() ?: 1000, 0) }
        // The retriever gets the same lengths, keyed with empty headers.
        durations.forEach { (url, ms) ->
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, emptyMap()), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
        }
        players.clear()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // setupContentProvider creates and attaches the manifest's Picasso provider, as app start
        // does on a device.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Only onCreate runs here. The shadow binding makes a later bindService with this intent,
        // as MediaBrowserCompat sends, receive this instance's binder.
        service = Robolectric.buildService(MediaPlayerService::class.java).create()
        val component = ComponentName(app, MediaPlayerService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
    }

    /** Starts the manifest's launcher activity. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single throws unless exactly one activity answers MAIN with LAUNCHER, so the start
        // follows the manifest.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        return start(Intent(main).setClassName(app, launcher.name))
    }

    /** Runs the main looper until condition holds, while the app's background calls finish. */
    fun waitFor(condition: () -> Boolean) {
        // Allows ten wall-clock seconds. Each round first runs queued main-looper work, then tests
        // the condition, then sleeps 20 ms; check throws IllegalStateException when the time runs
        // out.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Signs a new user up and in with the backend and keeps the login as the app does. */
    fun login(): String {
        val email = "user${java.util.UUID.randomUUID()}@example.com"
        // Sends the email and password as a form and parses the JSON reply; !! throws on a reply
        // without a body.
        fun post(path: String) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(backend.url() + path)
            .post(okhttp3.FormBody.Builder().add("email", email).add("password", "password1").build()).build())
            .execute().use { org.json.JSONObject(it.body!!.string()) }
        post("api/signup")
        // The signup reply is ignored, and the login reply's account field becomes the token.
        val token = post("api/login").getString("account")
        // Writes the same three keys the app writes, so activities and the service treat the user
        // as logged in.
        prefs().edit().putBoolean("isLoggedIn", true).putString("token", token).putString("authType", "nativeAuth").commit()
        return token
    }

    /** GETs one of the backend's APIs as the logged-in user. */
    fun get(path: String): org.json.JSONObject = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder()
        .url(backend.url() + path).header("Authorization", "Bearer " + prefs().getString("token", "")).build())
        .execute().use { org.json.JSONObject(it.body!!.string()) }

    /** The ids of the logged-in user's liked songs, as the backend keeps them. */
    fun likedIds(): List<String> = get("api/songs/liked").getJSONArray("result").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("_id") } }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Draws the activity's window into target/NAME.png. */
    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing for a window that has not been laid
        // out and still measures zero.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** The app's preference file, where the login state lives. */
fun prefs(): android.content.SharedPreferences = RuntimeEnvironment.getApplication()
    .getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.preference_file_key), android.content.Context.MODE_PRIVATE)

/** Waits for the app to start its next activity and returns that intent. */
fun nextStarted(): Intent {
    var intent: Intent? = null
    // Uses the application-wide list, so a start from any activity counts; each read also removes
    // that intent from the list.
    Host.waitFor { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
    return intent!!
}

/** Builds the activity that an intent of the app names, as Android would start it. */
fun <T : Activity> start(intent: Intent): T {
    // The intent's component class picks the activity; setup runs create, start and resume, and
    // idle runs the work they posted. The caller's type T is not checked here, so a wrong T fails
    // where the result is used.
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    Host.idle()
    return activity
}

/** The text that the activity's view with this id shows. */
fun Activity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()
