/*
 * Static state for the whole process, shared by the channel's handlers, the tasks posted to the
 * main looper and the GL view. MainActivity sets channel and viewHolderRef in onCreate. Every task
 * that calls channel.invokeMethod needs onCreate to have run first.
 */
package ar.belralio;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import methodchannel.MethodChannel;

/** What the AR channel sets and the photo card view reads, with the defaults that init and dispose restore. */
public final class ArConfig {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so this static alone never keeps the holder alive. MainActivity holds the strong
     * reference.
     */
    public static WeakReference<ArViewHolder> viewHolderRef;
    public static MethodChannel channel;
    public static String texturePath;
    public static float aspectRatio = 0.7f;
    public static String surfaceStyle = "flat";
    public static int curveSegmentCount = 5;
    public static float curveArcDegrees = 32f;
    public static float scale = 0.6f;
    public static float rotation;
    public static float offsetX;
    public static float offsetY;
    public static float tiltX;
    public static float tiltZ;
    public static boolean anchored = true;
    public static boolean sessionActive;
    // The angles the view draws the card with, in radians.
    public static float yaw;
    public static float pitch;
    public static float roll;

    private ArConfig() {
    }

    /**
     * ActionRunnable calls this before it starts the session (13) and before it stops it (15).
     */
    public static void applyTransform() {
        yaw = rotation;
        pitch = tiltX;
        roll = tiltZ;
    }
}
