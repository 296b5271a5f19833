/*
 * Reads the holder through the weak reference on each run. When the holder is gone, 12, 13 and 15
 * do nothing beyond applyTransform, while 14 still messages the Dart side. GL work goes through
 * queueEvent so that it runs between frames.
 */
package tasks

import ar.belralio.AnchorResetTask
import ar.belralio.ArConfig

/**
 * The AR channel's work on the main looper, picked by [id]: 12 clears the card's anchor, 13 starts
 * the session if none is active and reloads the card, 14 tells the Dart side that the session is
 * ready, 15 stops the session.
 */
class ActionRunnable(private val id: Int) : Runnable {
    override fun run() {
        val holder = ArConfig.viewHolderRef?.get()
        when (id) {
            12 -> holder?.glSurfaceView?.let { view -> view.queueEvent(AnchorResetTask(view, 0)) }
            13 -> {
                ArConfig.applyTransform()
                if (holder != null) {
                    if (!ArConfig.sessionActive) holder.startSession()
                    // Queued after startSession, so the texture loads after any pause and close of
                    // an old session already queued.
                    holder.glSurfaceView.queueEvent(holder.glSurfaceView::loadPhotocardTexture)
                }
            }
            14 -> ArConfig.channel.invokeMethod("onArSessionReady", null)
            15 -> {
                ArConfig.applyTransform()
                holder?.stopSession()
            }
        }
    }
}
