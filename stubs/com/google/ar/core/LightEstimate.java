// Stand-in for ARCore's LightEstimate (the ARCore SDK is not served here): the simulated scene's
// light, set by a run. The environmental HDR values exist only in ENVIRONMENTAL_HDR mode.
package com.google.ar.core;

public class LightEstimate {
    public enum State { NOT_VALID, VALID }

    public State state = State.NOT_VALID;
    public float pixelIntensity;
    public float[] colorCorrection = {1f, 1f, 1f, 1f};
    public float[] mainLightDirection;
    public float[] mainLightIntensity;
    public float[] sphericalHarmonics;
    boolean hdr;

    public State getState() {
        return state;
    }

    public float getPixelIntensity() {
        return pixelIntensity;
    }

    public void getColorCorrection(float[] dest, int offset) {
        System.arraycopy(colorCorrection, 0, dest, offset, 4);
    }

    public float[] getEnvironmentalHdrMainLightDirection() {
        return hdr ? mainLightDirection : null;
    }

    public float[] getEnvironmentalHdrMainLightIntensity() {
        return hdr ? mainLightIntensity : null;
    }

    public float[] getEnvironmentalHdrAmbientSphericalHarmonics() {
        return hdr ? sphericalHarmonics : null;
    }
}
