/*
 * Checks the card's geometry, its placement on the GL view and the light estimates sent out. It
 * draws frames through the harness and sets the session's camera, planes and light by hand. Every
 * test starts from a session made with aspect ratio 0.5.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.opengl.Matrix
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.LightEstimate
import mathutil.MathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class PhotocardTest {
    private val app = AppHarness().apply { call("ar", "initArSession", mapOf("aspectRatio" to 0.5)) }
    private val view = app.view
    private val session = view.arSession

    /**
     * A column's length in the model matrix is the card's scale along that axis.
     * android.opengl.Matrix stores columns one after another, so column c starts at index 4c.
     */
    private fun columnLength(column: Int) = Matrix.length(view.modelMatrix[4 * column], view.modelMatrix[4 * column + 1], view.modelMatrix[4 * column + 2])

    @Test
    fun flatCardIsAQuadAndCurvedCardHasSixVerticesASegment() {
        assertEquals(4, view.vertexCount)
        assertEquals(-0.22f, view.photocardVertexBuffer.get(1), 1e-6f)
        app.call("ar", "initArSession", mapOf("surface" to mapOf("style" to "curvedSegments", "curveSegmentCount" to 20)))
        // 96 is 16 × 6, not 20 × 6 = 120, so a request of 20 segments is held at 16.
        assertEquals(96, view.vertexCount)
    }

    @Test
    fun transformCallsMoveTheCard() {
        app.call("ar", "setAnchorMode", mapOf("anchored" to false))
        app.drawFrames(1)
        // The default scale is 0.6. Index 14 holds the translation's z, index 12 its x and index
        // 13 its y.
        assertEquals(0.6f, columnLength(0), 1e-5f)
        assertEquals(-0.48f, view.modelMatrix[14], 1e-5f)
        app.call("ar", "setPhotocardScale", mapOf("scale" to 0.8))
        app.call("ar", "setPhotocardOffset", mapOf("dx" to 100.0, "dy" to 0.0))
        app.drawFrames(1)
        assertEquals(0.8f, columnLength(0), 1e-5f)
        // An offset of dx 100 moves the card 0.1 along x.
        assertEquals(0.1f, view.modelMatrix[12], 1e-5f)
        app.call("ar", "setPhotocardRotation", mapOf("rotation" to Math.PI / 2))
        app.drawFrames(1)
        // A quarter turn puts cos(π/2) = 0 in the first entry.
        assertEquals(0f, view.modelMatrix[0], 1e-5f)
        app.call("ar", "centerToCamera")
        app.call("ar", "resetPhotocardTransformNative")
        app.drawFrames(1)
        // Reset brings the scale back to the default 0.6 and the offset to 0, even after
        // centerToCamera.
        assertEquals(0.6f, view.modelMatrix[0], 1e-5f)
        assertEquals(0f, view.modelMatrix[12], 1e-5f)
    }

    @Test
    fun anchoredCardStandsOnAnUpwardPlaneHit() {
        val half = Math.toRadians(-15.0)
        // A rotation of −30° about x, from a half-angle of −15°, so the camera at the origin looks
        // 30° down.
        session.cameraPose = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(sin(half).toFloat(), 0f, 0f, cos(half).toFloat()))
        session.planes += Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(0f, -1f, 0f), floatArrayOf(0f, 0f, 0f, 1f)), 4f, 4f)
        app.drawFrames(1)
        assertEquals(-1f, view.anchor.pose.ty(), 1e-5f)
        // Looking 30° down from height 0 to the plane at y = −1, the ray meets it 1 / tan 30° ≈
        // 1.732 ahead.
        assertEquals(-1.732f, view.anchor.pose.tz(), 1e-3f)
        assertEquals(-0.997f, view.modelMatrix[13], 1e-5f)
        app.call("ar", "setAnchorMode", mapOf("anchored" to true))
        // Switching to anchored mode drops the current anchor.
        assertNull(view.anchor)
    }

    @Test
    fun withoutAPlaneAFallbackAnchorComesAfter45Frames() {
        app.drawFrames(45)
        assertNull(view.anchor)
        // The 46th frame makes an anchor, at the same z of −0.48 that the unanchored card used.
        app.drawFrames(1)
        assertNotNull(view.anchor)
        assertEquals(-0.48f, view.anchor.pose.tz(), 1e-5f)
    }

    @Test
    fun validLightIsSentAtMostEvery200Ms() {
        session.lightEstimate.state = LightEstimate.State.VALID
        session.lightEstimate.pixelIntensity = 0.5f
        session.lightEstimate.colorCorrection = floatArrayOf(1.2f, 1f, 1f, 1f)
        // Two frames drawn within 200 ms send only one estimate.
        app.drawFrames(2)
        val first = app.sentArguments("onLightEstimate").single() as Map<*, *>
        // A pixel intensity of 0.5 arrives as 500, and a red correction of 1.2 as 4200.
        assertEquals(500.0, first["ambientIntensity"])
        assertEquals(4200.0, first["colorTemperature"])
        assertEquals(false, first["reflectionProbeAvailable"])

        session.lightEstimate.mainLightDirection = floatArrayOf(0f, 1f, 0f)
        session.lightEstimate.mainLightIntensity = floatArrayOf(1f, 2f, 3f)
        session.lightEstimate.sphericalHarmonics = FloatArray(27) { it.toFloat() }
        Thread.sleep(200)
        app.drawFrames(1)
        val hdr = app.sentArguments("onLightEstimate").last() as Map<*, *>
        // A main light intensity of (1, 2, 3) is sent as 2.
        assertEquals(2.0, hdr["mainLightIntensity"])
        assertEquals(1.0, hdr["mainLightDirectionY"])
        // The 27 values are 9 coefficients × RGB. Green is every third value from index 1: 1, 4,
        // …, 25.
        assertEquals((0 until 9).map { it * 3 + 1.0 }, hdr["sphericalHarmonicsG"])

        session.lightEstimate.state = LightEstimate.State.NOT_VALID
        Thread.sleep(200)
        app.drawFrames(1)
        // A NOT_VALID estimate sends nothing, even after the wait.
        assertEquals(2, app.sentArguments("onLightEstimate").size)
    }

    @Test
    fun clampsAndShaderProgramsDoTheirWork() {
        assertEquals(4f, MathUtils.clamp(9f, 0.25f, 4f), 0f)
        assertEquals(0.25f, MathUtils.clamp(0.1f, 0.25f, 4f), 0f)
        assertEquals(3, MathUtils.clampInt(1, 3, 16))
        assertEquals(7, MathUtils.clampInt(7, 3, 16))
        assertTrue(view.photocardProgram > 0)
        assertNotEquals(view.backgroundProgram, view.photocardProgram)
    }
}
