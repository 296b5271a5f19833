// Stand-in for ARCore's Config (the ARCore SDK is not served here): the session settings this app
// uses.
package com.google.ar.core;

public class Config {
    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }

    private LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;

    public Config(Session session) {
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }

    public LightEstimationMode getLightEstimationMode() {
        return lightEstimationMode;
    }
}
