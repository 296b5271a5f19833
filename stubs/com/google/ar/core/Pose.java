// Stand-in for ARCore's Pose (the ARCore SDK is not served here): a rigid transform, a translation
// and a unit rotation quaternion (x, y, z, w), with the real maths.
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[]{0f, 0f, 0f}, new float[]{0f, 0f, 0f, 1f});

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public float[] getTranslation() {
        return translation.clone();
    }

    public float[] getRotationQuaternion() {
        return rotation.clone();
    }

    /** Writes this pose's local axis (0 x, 1 y, 2 z) in world space, times scale. */
    public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
        float[] unit = new float[3];
        unit[axis] = 1f;
        float[] turned = rotateVector(unit);
        for (int i = 0; i < 3; i++) {
            dest[offset + i] = turned[i] * scale;
        }
    }

    /** The vector turned by this pose's rotation: v + w·t + q×t, with t = 2·q×v. */
    public float[] rotateVector(float[] v) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float tx = 2f * (y * v[2] - z * v[1]);
        float ty = 2f * (z * v[0] - x * v[2]);
        float tz = 2f * (x * v[1] - y * v[0]);
        return new float[]{
                v[0] + w * tx + (y * tz - z * ty),
                v[1] + w * ty + (z * tx - x * tz),
                v[2] + w * tz + (x * ty - y * tx)};
    }

    /** A point given in this pose's frame, in world space. */
    public float[] transformPoint(float[] point) {
        float[] turned = rotateVector(point);
        return new float[]{turned[0] + translation[0], turned[1] + translation[1], turned[2] + translation[2]};
    }

    public Pose inverse() {
        Pose turnBack = new Pose(new float[3], new float[]{-rotation[0], -rotation[1], -rotation[2], rotation[3]});
        float[] back = turnBack.rotateVector(translation);
        return new Pose(new float[]{-back[0], -back[1], -back[2]}, turnBack.rotation);
    }

    /** The column-major 4x4 matrix of this pose. */
    public void toMatrix(float[] dest, int offset) {
        for (int axis = 0; axis < 3; axis++) {
            getTransformedAxis(axis, 1f, dest, offset + 4 * axis);
            dest[offset + 4 * axis + 3] = 0f;
        }
        System.arraycopy(translation, 0, dest, offset + 12, 3);
        dest[offset + 15] = 1f;
    }
}
