// Stand-in for ARCore's Plane (the ARCore SDK is not served here): a rectangle the simulated
// camera sees, centred on centerPose, whose local y axis is the plane's normal.
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    public Type type;
    public Pose centerPose;
    public float extentX;
    public float extentZ;
    public TrackingState trackingState = TrackingState.TRACKING;

    public Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    @Override
    public TrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * This tests against the full extent rectangle rather than the plane's boundary polygon as
     * ARCore does.
     */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2f && Math.abs(local[2]) <= extentZ / 2f;
    }
}
