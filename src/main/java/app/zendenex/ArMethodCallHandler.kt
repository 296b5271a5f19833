/*
 * Routes platform-channel method calls to native Android work, picking a group of methods by the
 * handlerId fixed at construction: intent launching, audio mode, secure-window toggling, root
 * detection, or, for any other id, AR photocard control. The AR methods write into the shared
 * ArConfig object and then either call applyTransform or post an ActionRunnable to
 * ArConfig.handler so the change takes effect there. initArSession sets every transform field to
 * defaults, and disposeArSession returns them to the same values. Each branch answers the
 * MethodResult directly, except captureArShot, which hands it to a posted or queued task; unknown
 * method names get notImplemented.
 */
package app.zendenex

import methodchannel.MethodCall
import methodchannel.MethodCallHandler
import methodchannel.MethodResult
import capture.ShotCaptureTask
import results.ResultNotifier
import tasks.ActionRunnable
import events.ErrorEvent
import ar.belralio.ArConfig
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.appevents.TemplateTask
import com.google.ar.core.ArCoreApk
import com.myduckmap.cho.celetrip.sandbox.MainActivity
import java.io.File

/**
 * handlerId is checked on every call, and any id outside 0 to 3 falls into the AR group, so ids 4
 * and 99 behave the same.
 */
class ArMethodCallHandler(
    private val activity: MainActivity,
    private val handlerId: Int
) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (handlerId) {
            // ── 인텐트 채널 ────────────────────────────────────────
            0 -> {
                if (call.method == "launchIntentUrl") {
                    // A missing or null url becomes empty and is answered false without any launch
                    // attempt.
                    val url = call.argument<String>("url") ?: ""
                    if (url.isNotEmpty()) {
                        try {
                            // URI_INTENT_SCHEME parses intent: URIs, including their extras and
                            // flags, as well as plain URLs; a malformed string throws and is
                            // caught below, giving false.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector drops any explicit target carried in
                            // the URI, so the system resolves the intent only by its action, data
                            // and categories, including the BROWSABLE category added above.
                            intent.component = null
                            intent.selector = null
                            // NEW_TASK starts the target in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            Log.d("IntentLauncher", "Launched: $url")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.w("IntentLauncher", "Failed to launch: $url", e)
                            // Every failure, including startActivity finding no matching activity,
                            // is answered false rather than as an error, so the caller only ever
                            // sees a boolean.
                            result.success(false)
                        }
                    } else {
                        result.success(false)
                    }
                } else {
                    result.notImplemented()
                }
            }

            // ── 오디오 채널 ────────────────────────────────────────
            1 -> {
                if (call.method == "configureVoiceSession") {
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // The mode is not restored anywhere in this handler, so it stays in
                    // communication mode until other code changes it.
                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }

            // ── 보안 채널 ──────────────────────────────────────────
            2 -> {
                when (call.method) {
                    "enableSecure" -> {
                        // The window change is posted to the UI thread, but the result is answered
                        // at once, before that task has run.
                        activity.runOnUiThread(SecureWindowTask(activity, 0))
                        result.success(null)
                    }
                    "disableSecure" -> {
                        activity.runOnUiThread(SecureWindowTask(activity, 1))
                        result.success(null)
                    }
                    "isScreenRecording" -> result.success(activity.screenRecording)
                    else -> result.notImplemented()
                }
            }

            // ── 루팅 감지 채널 ──────────────────────────────────────
            3 -> {
                if (call.method == "isDeviceCompromised") {
                    // The check runs synchronously on the calling thread, including the spawned
                    // `which su` process, so the reply waits for all of it.
                    val isCompromised = checkRootSafe(activity)
                    result.success(isCompromised)
                } else {
                    result.notImplemented()
                }
            }

            // ── AR 채널 ────────────────────────────────────────────
            else -> {
                when (call.method) {
                    "initArSession" -> {
                        val availability = ArCoreApk.getInstance().checkAvailability(activity)
                        // Only UNSUPPORTED_DEVICE_NOT_CAPABLE stops setup; any other availability
                        // state still proceeds. In that one case no ArConfig field is touched.
                        if (availability == ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
                            result.success(mapOf("useNativeAr" to false, "reason" to "ARCoreUnsupported"))
                            return
                        }

                        val texturePath = call.argument<String>("texturePath")
                        ArConfig.texturePath = texturePath
                        val aspectRatio = call.argument<Double>("aspectRatio")?.toFloat()
                        // The bounds are exclusive: 1.5 is kept, while 25, exactly 0.05, or a
                        // missing value all become 0.7.
                        ArConfig.aspectRatio = if (aspectRatio != null && aspectRatio > 0.05f && aspectRatio < 20f) aspectRatio else 0.7f
                        // Curve settings are reset before reading surface, so a call without
                        // surface never inherits the previous session's style, segments or arc.
                        ArConfig.surfaceStyle = "flat"
                        ArConfig.curveSegmentCount = 5
                        ArConfig.curveArcDegrees = 32f

                        val surface = call.argument<Map<String, Any?>>("surface")
                        if (surface != null) {
                            ArConfig.surfaceStyle = surface["style"] as? String ?: "flat"
                            (surface["curveSegmentCount"] as? Number)?.toInt()?.let {
                                // Clamping example: 2 becomes 3 and 40 becomes 16; a non-numeric
                                // value leaves the default 5.
                                ArConfig.curveSegmentCount = it.coerceIn(3, 16)
                            }
                            (surface["curveArcDegrees"] as? Number)?.toFloat()?.let {
                                ArConfig.curveArcDegrees = it.coerceIn(5f, 120f)
                            }
                        }

                        ArConfig.scale = 0.6f
                        ArConfig.rotation = 0f
                        ArConfig.offsetX = 0f
                        ArConfig.offsetY = 0f
                        ArConfig.tiltX = 0f
                        ArConfig.tiltZ = 0f
                        ArConfig.anchored = true
                        // All fields are written before the post, so the runnable is queued only
                        // after the configuration is complete.
                        ArConfig.sessionActive = false
                        ArConfig.handler.post(ActionRunnable(13))
                        result.success(mapOf("useNativeAr" to true))
                    }

                    "setAdBoardComposition" -> {
                        val composition = call.argument<Map<String, Any?>>("composition")
                        if (composition == null) {
                            // A missing composition is reported through an ErrorEvent posted to
                            // ArConfig.handler, while the caller still gets a plain success.
                            ArConfig.handler.post(ErrorEvent(null, "composition 데이터 누락", false))
                            result.success(null)
                            return
                        }

                        val templateId = composition["templateId"] as? String ?: "unknown"

                        val surface = composition["surface"] as? Map<String, Any?>
                        if (surface != null) {
                            ArConfig.surfaceStyle = surface["style"] as? String ?: "flat"
                            // Unlike initArSession, a missing key keeps the current value, which
                            // is clamped again. For example, with the current value at 5, an
                            // absent key stays 5 and a key of 0 gives 3.
                            ArConfig.curveSegmentCount =
                                ((surface["curveSegmentCount"] as? Number)?.toInt() ?: ArConfig.curveSegmentCount).coerceIn(3, 16)
                            ArConfig.curveArcDegrees =
                                ((surface["curveArcDegrees"] as? Number)?.toFloat() ?: ArConfig.curveArcDegrees).coerceIn(5f, 120f)
                        } else {
                            // Without surface, only the style resets to flat; the segment count
                            // and arc keep their previous values.
                            ArConfig.surfaceStyle = "flat"
                        }

                        ArConfig.handler.post(ActionRunnable(13))

                        Log.d(
                            "ArPhotocardBridge",
                            "setAdBoardComposition 수신: templateId=$templateId surface=${ArConfig.surfaceStyle}"
                        )

                        // TemplateTask is queued on the main looper 500 ms after the
                        // ActionRunnable post above.
                        Handler(Looper.getMainLooper()).postDelayed(TemplateTask(templateId, 2), 500L)

                        result.success(null)
                    }

                    "resetPhotocardTransformNative" -> {
                        // These are the same defaults initArSession sets, but they are applied
                        // through applyTransform directly instead of a posted runnable.
                        ArConfig.scale = 0.6f
                        ArConfig.rotation = 0f
                        ArConfig.offsetX = 0f
                        ArConfig.offsetY = 0f
                        ArConfig.tiltX = 0f
                        ArConfig.tiltZ = 0f
                        ArConfig.applyTransform()
                        result.success(null)
                    }

                    "setPhotocardTilt" -> {
                        // Tilt values are not clamped. A missing axis becomes 0, so sending only
                        // tiltX also resets tiltZ.
                        val tiltX = call.argument<Double>("tiltX")?.toFloat() ?: 0f
                        val tiltZ = call.argument<Double>("tiltZ")?.toFloat() ?: 0f
                        ArConfig.tiltX = tiltX
                        ArConfig.tiltZ = tiltZ
                        ArConfig.applyTransform()
                        result.success(null)
                    }

                    "setAnchorMode" -> {
                        val anchored = call.argument<Boolean>("anchored") ?: true
                        ArConfig.anchored = anchored
                        // Turning anchoring off only clears the flag; a runnable is posted only
                        // when anchored is true.
                        if (anchored) {
                            ArConfig.handler.post(ActionRunnable(12))
                        }
                        result.success(null)
                    }

                    "setPhotocardScale" -> {
                        // A missing scale becomes 1.0, not the 0.6 used by init and reset. The
                        // value is not clamped.
                        val scale = call.argument<Double>("scale")?.toFloat() ?: 1.0f
                        ArConfig.scale = scale
                        ArConfig.applyTransform()
                        result.success(null)
                    }

                    "setPhotocardRotation" -> {
                        val rotation = call.argument<Double>("rotation")?.toFloat() ?: 0f
                        ArConfig.rotation = rotation
                        ArConfig.applyTransform()
                        result.success(null)
                    }

                    "setPhotocardOffset" -> {
                        // Both axes are written together, so sending only dx also sets the
                        // vertical offset to 0.
                        val dx = call.argument<Double>("dx")?.toFloat() ?: 0f
                        val dy = call.argument<Double>("dy")?.toFloat() ?: 0f
                        ArConfig.offsetX = dx
                        ArConfig.offsetY = dy
                        ArConfig.applyTransform()
                        result.success(null)
                    }

                    "centerToCamera" -> {
                        // Only the offsets are cleared; scale, rotation and tilt are kept.
                        ArConfig.offsetX = 0f
                        ArConfig.offsetY = 0f
                        ArConfig.applyTransform()
                        result.success(null)
                    }

                    "disposeArSession" -> {
                        // These restore the same values initArSession sets and also clear the
                        // texture path, all before the teardown runnable is posted.
                        ArConfig.texturePath = null
                        ArConfig.aspectRatio = 0.7f
                        ArConfig.surfaceStyle = "flat"
                        ArConfig.curveSegmentCount = 5
                        ArConfig.curveArcDegrees = 32f
                        ArConfig.scale = 0.6f
                        ArConfig.rotation = 0f
                        ArConfig.offsetX = 0f
                        ArConfig.offsetY = 0f
                        ArConfig.tiltX = 0f
                        ArConfig.tiltZ = 0f
                        ArConfig.anchored = true
                        ArConfig.sessionActive = false
                        ArConfig.handler.post(ActionRunnable(15))
                        result.success(null)
                    }

                    "captureArShot" -> {
                        val cacheDir = activity.cacheDir
                        // The holder is absent when viewHolderRef is null or its get returns null.
                        // In that case the result goes to a ResultNotifier on ArConfig.handler and
                        // is answered there, not here.
                        val holder = ArConfig.viewHolderRef?.get()
                        if (holder == null) {
                            ArConfig.handler.post(ResultNotifier(result, 6))
                            return
                        }
                        val handler = holder.mainHandler
                        val glView = holder.glSurfaceView
                        // The capture itself runs on the GL thread and reports back through the main handler
                        glView.queueEvent(ShotCaptureTask(glView, cacheDir, handler, result, 10))
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    // Checks build tags, known su binaries, `which su` and known root manager packages
    private fun checkRootSafe(context: Context): Boolean {
        // The checks run cheapest first, and the first hit returns true without running the rest.
        val tags = Build.TAGS
        if (tags != null && tags.contains("test-keys")) {
            return true
        }
        val suPaths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
            "/system/xbin/daemonsu", "/system/bin/magisk"
        )
        for (path in suPaths) {
            if (File(path).exists()) {
                return true
            }
        }
        try {
            // `which su` prints a path only when su is on the search path, so any non-blank first
            // line counts as a hit. The process is destroyed after one line is read, and any
            // failure, such as no `which` binary, is swallowed and falls through to the package
            // check.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val line = process.inputStream.bufferedReader().readLine()
            process.destroy()
            if (line != null && !line.isBlank()) {
                return true
            }
        } catch (e: Throwable) {
        }
        val suPackages = arrayOf(
            "com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser",
            "com.thirdparty.superuser", "com.yellowes.su"
        )
        for (packageName in suPackages) {
            try {
                // getPackageInfo throws when the package is not installed, and any throwable here
                // counts as absent.
                context.packageManager.getPackageInfo(packageName, 0)
                return true
            } catch (e: Throwable) {
            }
        }
        // Reached only when none of the four checks found anything.
        return false
    }
}
