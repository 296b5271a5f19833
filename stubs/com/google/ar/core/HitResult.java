// Stand-in for ARCore's HitResult (the ARCore SDK is not served here): where a hit test's ray met
// a plane of the simulated scene.
package com.google.ar.core;

public class HitResult {
    private final Session session;
    private final Trackable trackable;
    private final Pose hitPose;
    final float distance;

    HitResult(Session session, Trackable trackable, Pose hitPose, float distance) {
        this.session = session;
        this.trackable = trackable;
        this.hitPose = hitPose;
        this.distance = distance;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    /**
     * The anchor comes from the pose alone and is not attached to the trackable, as ARCore's would
     * be.
     */
    public Anchor createAnchor() {
        return session.createAnchor(hitPose);
    }
}
