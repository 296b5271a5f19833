// Stand-in for ARCore's Camera (the ARCore SDK is not served here): the simulated camera's pose in
// one frame, with real view and projection matrices.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    private final Session session;
    private final Pose pose;
    private final TrackingState trackingState;

    Camera(Session session, Pose pose, TrackingState trackingState) {
        this.session = session;
        this.pose = pose;
        this.trackingState = trackingState;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * The pose inverse gives the view matrix here. ARCore returns the same kind of matrix.
     */
    public void getViewMatrix(float[] dest, int offset) {
        pose.inverse().toMatrix(dest, offset);
    }

    /**
     * Built from the session's set field of view and display aspect, not from the device camera's
     * intrinsics as in ARCore.
     */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, session.verticalFovDegrees,
                (float) session.displayWidth / session.displayHeight, near, far);
    }
}
