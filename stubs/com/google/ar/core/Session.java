// Stand-in for ARCore's Session (a camera device and its tracking service, not served here): a
// simulated device. What the camera sees is held in public fields that a run may set; frames, hit
// tests and matrices are computed from them.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public Pose cameraPose = Pose.IDENTITY;
    public TrackingState trackingState = TrackingState.TRACKING;
    public final List<Plane> planes = new ArrayList<>();
    public final LightEstimate lightEstimate = new LightEstimate();
    public float verticalFovDegrees = 60f;
    public int displayWidth = 480;
    public int displayHeight = 640;
    public boolean resumed;
    public boolean closed;
    private Config config = new Config(this);
    private long timestamp;

    /** A device without AR has no session to give. */
    public Session(Context context) throws UnavailableDeviceNotCompatibleException {
        if (ArCoreApk.getInstance().checkAvailability(context) == ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            throw new UnavailableDeviceNotCompatibleException();
        }
    }

    public void configure(Config config) {
        this.config = config;
        lightEstimate.hdr = config.getLightEstimationMode() == Config.LightEstimationMode.ENVIRONMENTAL_HDR;
    }

    public Config getConfig() {
        return config;
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
        closed = true;
    }

    /**
     * The rotation is ignored here, whereas ARCore uses it to orient frames to the display.
     */
    public void setDisplayGeometry(int rotation, int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * Empty here, so no camera image reaches the texture; ARCore writes each frame's image to it.
     */
    public void setCameraTextureName(int textureId) {
    }

    /** The next camera frame, about 30 a second; none while paused. */
    public Frame update() throws CameraNotAvailableException {
        // A paused session gives CameraNotAvailableException here, where ARCore throws
        // SessionPausedException.
        if (!resumed) {
            throw new CameraNotAvailableException();
        }
        timestamp += 33_333_333L;
        return new Frame(this, timestamp);
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(this, pose);
    }
}
