/*
 * Builds the five channels and hands the AR channel, plus a weak reference to the view holder, to
 * ArConfig. It then shows the AR view as the whole content. From onStart to onStop it also follows
 * the system's screen-recording state, on versions that offer it.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.zendenex.ArMethodCallHandler
import ar.belralio.ArConfig
import ar.belralio.ArViewHolder
import methodchannel.MethodChannel
import java.lang.ref.WeakReference
import java.util.function.Consumer

class MainActivity : Activity() {
    /** The channels the Dart side calls: intent, audio, secure, root and AR, by handler id. */
    lateinit var channels: List<MethodChannel>
    lateinit var arViewHolder: ArViewHolder
    /** Whether the screen is being recorded, as the system last told. */
    var screenRecording = false
    private val screenRecordingCallback = Consumer<Int> {
        screenRecording = it == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The index becomes the handler id: intent 0, audio 1, secure 2, root 3, ar 4.
        channels = listOf("intent", "audio", "secure", "root", "ar").mapIndexed { id, name ->
            MethodChannel("com.myduckmap.cho.celetrip/$name", ArMethodCallHandler(this, id))
        }
        ArConfig.channel = channels[4]
        arViewHolder = ArViewHolder(this)
        ArConfig.viewHolderRef = WeakReference(arViewHolder)
        setContentView(arViewHolder.glSurfaceView)
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Registering returns the current state, which is applied at once. Later changes reach
            // the callback on the main thread.
            screenRecordingCallback.accept(windowManager.addScreenRecordingCallback(mainExecutor, screenRecordingCallback))
        }
    }

    override fun onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            windowManager.removeScreenRecordingCallback(screenRecordingCallback)
        }
        super.onStop()
    }
}
