/*
 * Reads the current framebuffer with glReadPixels, so it must run on the GL thread with the view's
 * context current. It then flips the rows, writes a PNG and answers through the handler's thread.
 * A failed write answers null through ResultNotifier instead of a path.
 */
package capture

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import ar.belralio.ArPhotocardView
import methodchannel.MethodResult
import results.ResultNotifier
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Runs on the GL thread: saves what the view shows as a PNG in [cacheDir] and answers its path. */
class ShotCaptureTask(
    private val glView: ArPhotocardView,
    private val cacheDir: File,
    private val handler: Handler,
    private val result: MethodResult,
    private val id: Int
) : Runnable {
    override fun run() {
        val width = glView.viewWidth
        val height = glView.viewHeight
        // Four bytes for each RGBA pixel: a 720×1280 view needs 3,686,400 bytes.
        val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        val raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        raw.copyPixelsFromBuffer(pixels)
        // GL's rows start at the bottom, so the image is turned upright.
        val upright = Bitmap.createBitmap(raw, 0, 0, width, height, Matrix().apply { preScale(1f, -1f) }, false)
        try {
            // createTempFile adds a unique part between the prefix and .png, so one shot never
            // overwrites another.
            val file = File.createTempFile("ar_shot_", ".png", cacheDir)
            FileOutputStream(file).use { upright.compress(Bitmap.CompressFormat.PNG, 100, it) }
            handler.post { result.success(file.absolutePath) }
        } catch (e: IOException) {
            handler.post(ResultNotifier(result, id))
        }
    }
}
