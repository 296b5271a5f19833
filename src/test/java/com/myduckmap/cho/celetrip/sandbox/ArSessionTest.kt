/*
 * Drives the AR channel as the Dart side would and checks the session's life. It covers start with
 * HDR light estimation, loading the texture, the single ready message, compositions, errors, and
 * stopping and restarting.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.graphics.Bitmap
import ar.belralio.ArConfig
import com.google.ar.core.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArSessionTest {
    @Test
    fun initStartsAnHdrSessionLoadsTheCardAndReportsReadyOnce() {
        val app = AppHarness()
        val texture = File(app.activity.cacheDir, "card.png")
        // A 40×60 PNG, so the view's log line for the load can be matched by its size.
        texture.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val reply = app.call("ar", "initArSession", mapOf("texturePath" to texture.path, "aspectRatio" to 0.7))
        assertEquals(mapOf("useNativeAr" to true), reply)
        val session = app.view.arSession
        assertTrue(session.resumed && ArConfig.sessionActive)
        assertEquals(Config.LightEstimationMode.ENVIRONMENTAL_HDR, session.config.lightEstimationMode)
        assertTrue(ShadowLog.getLogsForTag("ArPhotocardArCore").any { it.msg.endsWith(" 40x60") })
        app.drawFrames(3)
        // Three frames are drawn, yet onArSessionReady arrives only once.
        assertEquals(1, app.sentArguments("onArSessionReady").size)
    }

    @Test
    fun initOnADeviceWithoutArStartsNothing() {
        val app = AppHarness(arCapable = false)
        // Without the AR feature, the reply gives a reason and no session is made.
        assertEquals(mapOf("useNativeAr" to false, "reason" to "ARCoreUnsupported"), app.call("ar", "initArSession"))
        assertNull(app.view.arSession)
    }

    @Test
    fun compositionReachesTheCardAndIsAcknowledged() {
        val app = AppHarness()
        app.call("ar", "initArSession")
        val session = app.view.arSession
        val composition = mapOf("templateId" to "t1", "surface" to mapOf("style" to "curvedSegments", "curveSegmentCount" to 8))
        assertNull(app.call("ar", "setAdBoardComposition", mapOf("composition" to composition)))
        // Eight curved segments of six vertices each make 48.
        assertEquals(48, app.view.vertexCount)
        // Applying a composition keeps the running session rather than starting another.
        assertSame(session, app.view.arSession)
        assertEquals(listOf(mapOf("templateId" to "t1")), app.sentArguments("onAdBoardCompositionApplied"))
    }

    @Test
    fun missingCompositionIsReportedAsAnError() {
        val app = AppHarness()
        // With no composition key, the call still replies null. The error goes out as non-fatal
        // with no code, and no applied notice is sent.
        assertNull(app.call("ar", "setAdBoardComposition", mapOf()))
        val error = app.sentArguments("onArError").single() as Map<*, *>
        assertNull(error["code"])
        assertEquals(false, error["fatal"])
        assertTrue(app.sentArguments("onAdBoardCompositionApplied").isEmpty())
    }

    @Test
    fun reinitClosesTheOldSessionAndDisposeStopsIt() {
        val app = AppHarness()
        app.call("ar", "initArSession")
        val first = app.view.arSession
        app.call("ar", "initArSession")
        val second = app.view.arSession
        assertNotSame(first, second)
        // The first session was closed on the GL thread, which the settle inside call ran before
        // this check.
        assertTrue(first.closed)
        assertNull(app.call("ar", "disposeArSession"))
        assertNull(app.view.arSession)
        assertTrue(second.closed)
        // Dispose clears sessionActive, so the next init starts a fresh session instead of only
        // reloading the card.
        assertFalse(ArConfig.sessionActive)
        app.call("ar", "initArSession")
        assertTrue(app.view.arSession.resumed)
    }
}
