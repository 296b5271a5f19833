/*
 * Drives the non-AR channels through the harness: intent URLs, the audio mode, the secure flag,
 * screen recording and the root check. Each test gets a fresh app, since JUnit makes a new
 * instance for every test.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.content.Intent
import android.media.AudioManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.myduckmap.cho.celetrip.sandbox.AppHarness.Companion.NOT_IMPLEMENTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhoneChannelsTest {
    private val app = AppHarness()

    @Test
    fun launchIntentUrlStartsABrowsableIntent() {
        // The URL names both a package and an explicit component.
        val url = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Scan;end"
        assertEquals(true, app.call("intent", "launchIntentUrl", mapOf("url" to url)))
        // The intent that starts is browsable, with its component and selector dropped and its
        // package kept, so only activities in that package can take it.
        val started = shadowOf(app.activity).nextStartedActivity
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(started.component)
        assertNull(started.selector)
        assertEquals("com.example.scanner", started.`package`)
    }

    @Test
    fun launchIntentUrlRefusesEmptyMissingAndBadUrls() {
        assertEquals(false, app.call("intent", "launchIntentUrl", mapOf("url" to "")))
        assertEquals(false, app.call("intent", "launchIntentUrl"))
        // A malformed intent URL is refused like an empty or missing one, and nothing is started.
        assertEquals(false, app.call("intent", "launchIntentUrl", mapOf("url" to "intent:#Intent;S.x;end")))
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertEquals(NOT_IMPLEMENTED, app.call("intent", "noSuchMethod"))
    }

    @Test
    fun audioChannelRepliesToEveryCall() {
        assertNull(app.call("audio", "configureVoiceSession"))
        // configureVoiceSession puts the audio manager in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.activity.getSystemService(AudioManager::class.java)!!.mode)
        assertEquals(NOT_IMPLEMENTED, app.call("audio", "noSuchMethod"))
    }

    @Test
    fun secureFlagIsSetAndCleared() {
        // Masks the window flags down to FLAG_SECURE, giving either FLAG_SECURE or 0.
        val flags = { app.activity.window.attributes.flags and FLAG_SECURE }
        assertNull(app.call("secure", "enableSecure"))
        assertEquals(FLAG_SECURE, flags())
        assertNull(app.call("secure", "disableSecure"))
        assertEquals(0, flags())
    }

    @Test
    fun isScreenRecordingFollowsTheSystemCallback() {
        assertEquals(false, app.call("secure", "isScreenRecording"))
        // The state change is fired through the platform's internal callback notifier, reached by
        // reflection.
        val callbacks = ReflectionHelpers.callStaticMethod<Any>(
            Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance")
        val notifier = ReflectionHelpers.getField<Any>(callbacks, "mCallbackNotifier")
        ReflectionHelpers.callInstanceMethod<Any>(notifier, "onScreenRecordingStateChanged",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // The callback was registered with mainExecutor, so the main looper must run before the
        // new state is read.
        app.settle()
        assertEquals(true, app.call("secure", "isScreenRecording"))
    }

    @Test
    fun testKeysBuildIsCompromised() {
        // A build whose tags show test-keys counts as compromised.
        ShadowBuild.setTags("test-keys")
        assertEquals(true, app.call("root", "isDeviceCompromised"))
    }
}
