// Stand-in for ARCore's ArCoreApk (the ARCore service is not served here): a device can run AR
// when it has the android.hardware.camera.ar feature.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    public enum Availability { SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * Never returns UNKNOWN_CHECKING or SUPPORTED_NOT_INSTALLED, which ARCore's own check can.
     */
    public Availability checkAvailability(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.ar")
                ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
