// Stand-in for ARCore's Frame (the ARCore SDK is not served here): one frame of the simulated
// camera in Session, with real hit tests and coordinate mapping.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Frame {
    private final Session session;
    private final long timestamp;
    private final Camera camera;

    Frame(Session session, long timestamp) {
        this.session = session;
        this.timestamp = timestamp;
        this.camera = new Camera(session, session.cameraPose, session.trackingState);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public LightEstimate getLightEstimate() {
        return session.lightEstimate;
    }

    /**
     * Maps view NDC to camera texture coordinates. The camera image fills the view as it is, so
     * NDC -1..1 becomes 0..1, with y turned downward as texture rows go.
     */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType, float[] output) {
        // Both type arguments are ignored, so any pair maps as view NDC to texture; ARCore
        // converts according to the given types.
        for (int i = 0; i + 1 < input.length; i += 2) {
            output[i] = (input[i] + 1f) / 2f;
            output[i + 1] = (1f - input[i + 1]) / 2f;
        }
    }

    /** The scene's planes that the ray through view pixel (x, y) meets in front of the camera, nearest first. */
    public List<HitResult> hitTest(float x, float y) {
        float tanHalf = (float) Math.tan(Math.toRadians(session.verticalFovDegrees / 2f));
        float aspect = (float) session.displayWidth / session.displayHeight;
        float ndcX = 2f * x / session.displayWidth - 1f;
        float ndcY = 1f - 2f * y / session.displayHeight;
        Pose cameraPose = camera.getPose();
        float[] origin = cameraPose.getTranslation();
        float[] direction = cameraPose.rotateVector(new float[]{ndcX * tanHalf * aspect, ndcY * tanHalf, -1f});
        List<HitResult> hits = new ArrayList<>();
        for (Plane plane : session.planes) {
            float[] normal = new float[3];
            plane.centerPose.getTransformedAxis(1, 1f, normal, 0);
            float[] center = plane.centerPose.getTranslation();
            float facing = direction[0] * normal[0] + direction[1] * normal[1] + direction[2] * normal[2];
            if (Math.abs(facing) < 1e-6f) {
                continue;
            }
            float distance = ((center[0] - origin[0]) * normal[0] + (center[1] - origin[1]) * normal[1]
                    + (center[2] - origin[2]) * normal[2]) / facing;
            if (distance > 0f) {
                float[] point = {origin[0] + direction[0] * distance, origin[1] + direction[1] * distance,
                        origin[2] + direction[2] * distance};
                hits.add(new HitResult(session, plane, new Pose(point, plane.centerPose.getRotationQuaternion()), distance));
            }
        }
        hits.sort(Comparator.comparingDouble(hit -> hit.distance));
        return hits;
    }
}
