/*
 * Sets up the app once per instance and points every channel's dartSide at sent and onSent. Later
 * steps rely on the GL thread and the main looper taking turns, because work on one often posts to
 * the other. settle and drawFrames drain both.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.os.Looper
import methodchannel.MethodCall
import methodchannel.MethodResult
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Starts MainActivity under Robolectric and plays what can't run here around it: the Dart side (it
 * calls the channels and keeps what the app sends back), the Flutter engine, and the GL thread's
 * surface callbacks, run on the view's own GL thread.
 */
class AppHarness(arCapable: Boolean = true, private val onSent: (String, Any?) -> Unit = { _, _ -> }) {
    /** The calls the app sent to the Dart side, in order. */
    val sent = mutableListOf<Pair<String, Any?>>()
    val activity: MainActivity
    val view get() = activity.arViewHolder.glSurfaceView

    init {
        // ArCoreApk.checkAvailability reads this feature, so arCapable decides whether AR is
        // offered.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature("android.hardware.camera.ar", arCapable)
        // setup runs onCreate through onResume, so the channels and the view holder exist when
        // this returns.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (channel in activity.channels) {
            channel.dartSide = { method, arguments ->
                sent += method to arguments
                onSent(method, arguments)
            }
        }
        onGlThread {
            view.onSurfaceCreated(null, null)
            view.onSurfaceChanged(null, 720, 1280)
        }
    }

    /** Sends a call on the named channel, lets the app run what it posts, and returns the reply. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        // Stays NO_REPLY if the handler never answers, which keeps that case apart from a reply of
        // null.
        var reply: Any? = NO_REPLY
        activity.channels.first { it.name.endsWith("/$channel") }.handler.onMethodCall(
            MethodCall(method, arguments),
            object : MethodResult {
                override fun success(result: Any?) { reply = result }
                override fun notImplemented() { reply = NOT_IMPLEMENTED }
            })
        // Replies the handler posts to the main looper arrive here, before reply is read.
        settle()
        return reply
    }

    /** Lets the main looper (delayed posts within 1 s) and the GL thread run what was posted. */
    fun settle() {
        // Runs twice, because GL work may post to the main looper and main-looper work may queue
        // more GL work.
        repeat(2) {
            onGlThread {}
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    fun drawFrames(count: Int, millisBetween: Long = 0) {
        repeat(count) {
            onGlThread { view.onDrawFrame(null) }
            // Runs what the frame posted to the main looper before the next frame is drawn.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(millisBetween)
        }
    }

    /** Runs [block] on the view's GL thread after what is queued there, and waits for it. */
    fun onGlThread(block: () -> Unit) {
        val done = CompletableFuture<Unit>()
        view.queueEvent {
            try {
                block()
                done.complete(Unit)
            } catch (e: Throwable) {
                done.completeExceptionally(e)
            }
        }
        // An exception thrown inside block comes back here wrapped in an ExecutionException. A GL
        // thread that never runs the block fails the wait after 10 s with a TimeoutException.
        done.get(10, TimeUnit.SECONDS)
    }

    fun sentArguments(method: String) = sent.filter { it.first == method }.map { it.second }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
        const val NO_REPLY = "(no reply)"
    }
}
