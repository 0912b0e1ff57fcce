/*
 * Replaces MediaSessionManager under Robolectric with an in-process session record built from
 * dynamic proxies. createSession keeps one state map and one listener list per session. The
 * ISession proxy's setters store values and notify registered controller callbacks, while the
 * ISessionController proxy reads the map and turns transport calls into calls on the session's
 * CallbackStub. proxy answers asBinder with a fixed Binder and gives zero values for unhandled
 * primitive results.
 */
package com.elmetro.dolores

import android.content.Intent
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * The host's part that Android's media session service plays on a device: it creates each
 * MediaSession's record, hands the session's state to its controllers and their callbacks, and
 * passes the controllers' commands to the session. Robolectric's own shadows keep controllers and
 * sessions apart, so these replace them (robolectric.properties).
 */
@Implements(MediaSessionManager::class)
class MediaSessionHost {
    @Implementation
    protected fun __constructor__(context: android.content.Context) {}

    @Implementation
    protected fun createSession(callback: MediaSession.CallbackStub, tag: String, info: Bundle?): ISession {
        val state = HashMap<String, Any?>()
        val listeners = mutableListOf<ISessionControllerCallback>()
        val binder = Binder()
        // Iterates over a copy, so a callback that registers or unregisters during notification
        // leaves the loop intact; methods are matched by name only, and the first overload is
        // used.
        fun notify(method: String, value: Any?) = listeners.toList().forEach { listener ->
            listener.javaClass.methods.first { it.name == method }.invoke(listener, value)
        }
        val controller = proxy(ISessionController::class.java, binder) { name, args ->
            when (name) {
                "getMetadata", "getPlaybackState", "getQueue", "getQueueTitle", "getExtras" -> state[name.removePrefix("get")]
                "registerCallback" -> listeners.add(args[1] as ISessionControllerCallback)
                "unregisterCallback" -> listeners.removeIf { it.asBinder() == (args[0] as ISessionControllerCallback).asBinder() }
                "sendMediaButton" -> true.also {
                    // Passes this process's pid and uid, so the command arrives as if it came from
                    // the app itself.
                    callback.onMediaButtonFromController(args[0] as String, Process.myPid(), Process.myUid(),
                        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args[1] as KeyEvent))
                }
                else -> {
                    // Names that do not follow the on-prefix rule are mapped, and the rest take
                    // it, so play becomes onPlay and skipToNext becomes onSkipToNext. The stub
                    // method is called only when the first argument is a String; that argument
                    // goes first, then pid, uid and the remaining arguments.
                    val target = mapOf("skipToQueueItem" to "onSkipToTrack", "sendCustomAction" to "onCustomAction",
                        "sendCommand" to "onCommand")[name] ?: ("on" + name.replaceFirstChar { it.uppercase() })
                    callback.javaClass.methods.firstOrNull { it.name == target && args.isNotEmpty() && args[0] is String }
                        ?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
                }
            }
        }
        return proxy(ISession::class.java, Binder()) { name, args ->
            when (name) {
                "getController" -> controller
                "setMetadata" -> { state["Metadata"] = args[0]; notify("onMetadataChanged", args[0]) }
                "setPlaybackState" -> { state["PlaybackState"] = args[0]; notify("onPlaybackStateChanged", args[0]) }
                "setQueueTitle" -> { state["QueueTitle"] = args[0]; notify("onQueueTitleChanged", args[0]) }
                "setExtras" -> { state["Extras"] = args[0]; notify("onExtrasChanged", args[0]) }
                "getBinderForSetQueue" -> ParcelableListBinder(MediaSession.QueueItem::class.java) { state["Queue"] = it }
                else -> null
            }
        }
    }

    /**
     * Calls left unhandled, or handled with a null result, return false, 0 or 0L for boolean, int
     * and long results, so those callers never receive null.
     */
    private fun <T> proxy(type: Class<T>, binder: Binder, handle: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "asBinder") binder else handle(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        })
}

/** Lets MediaController run as it does on a device, through the session record above. */
@Implements(MediaController::class)
class MediaControllerHost
