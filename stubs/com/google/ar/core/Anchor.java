// Stand-in for ARCore's Anchor (the ARCore SDK is not served here): a fixed pose in the simulated
// world, tracked while its session's camera tracks, until it is detached.
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;
    private boolean detached;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    /**
     * The pose here never changes, whereas ARCore may refine an anchor's pose each frame.
     */
    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return detached ? TrackingState.STOPPED : session.trackingState;
    }

    public void detach() {
        detached = true;
    }
}
