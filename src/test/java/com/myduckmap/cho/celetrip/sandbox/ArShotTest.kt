/*
 * Captures through the AR channel and checks where the file lands and its size. It also checks for
 * the null reply when no view can be reached.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.graphics.BitmapFactory
import ar.belralio.ArConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArShotTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own app.
     */
    private val app = AppHarness()

    @Test
    fun captureWritesAPngOfTheViewSizeInTheCacheDir() {
        app.call("ar", "initArSession")
        app.drawFrames(2)
        val shot = File(app.call("ar", "captureArShot") as String)
        assertEquals(app.activity.cacheDir, shot.parentFile)
        val image = BitmapFactory.decodeFile(shot.path)
        // The size the harness gave onSurfaceChanged.
        assertEquals(720 to 1280, image.width to image.height)
    }

    @Test
    fun captureWithoutAViewRepliesNull() {
        ArConfig.viewHolderRef = null
        assertNull(app.call("ar", "captureArShot"))
    }
}
