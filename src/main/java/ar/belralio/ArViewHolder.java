/*
 * Owns the GL view and moves ARCore sessions in and out of it; the view draws with whatever
 * session it holds. startSession always calls stopSession first, so at most one session is
 * attached at a time.
 */
package ar.belralio;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.ar.core.Config;
import com.google.ar.core.Session;

import events.ErrorEvent;

/** The AR view on screen, and the ARCore session that runs in it. */
public final class ArViewHolder {
    public final Handler mainHandler = ArConfig.handler;
    public final ArPhotocardView glSurfaceView;

    public ArViewHolder(Context context) {
        glSurfaceView = new ArPhotocardView(context);
    }

    /** Starts a new session in the view, closing the one it replaces. */
    public void startSession() {
        stopSession();
        try {
            Session started = new Session(glSurfaceView.getContext());
            Config config = new Config(started);
            config.setLightEstimationMode(Config.LightEstimationMode.ENVIRONMENTAL_HDR);
            started.configure(config);
            started.setDisplayGeometry(Surface.ROTATION_0, glSurfaceView.viewWidth, glSurfaceView.viewHeight);
            started.resume();
            glSurfaceView.setArSession(started);
            ArConfig.sessionActive = true;
        } catch (Exception e) {
            // A failure is reported once, on the calling thread, as fatal with no code.
            // sessionActive stays false, as stopSession left it.
            new ErrorEvent(null, e.toString(), true).run();
        }
    }

    /** Takes the session out of the view, then pauses and closes it on the GL thread, between frames. */
    public void stopSession() {
        Session stopped = glSurfaceView.arSession;
        if (stopped != null) {
            glSurfaceView.setArSession(null);
            // The local is captured because the view's field is already null when the queued block
            // runs. Frames queued earlier still finish first.
            glSurfaceView.queueEvent(() -> {
                stopped.pause();
                stopped.close();
            });
        }
        ArConfig.sessionActive = false;
    }
}
