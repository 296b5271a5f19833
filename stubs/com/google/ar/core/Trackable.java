// Stand-in for ARCore's Trackable (the ARCore SDK is not served here).
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
