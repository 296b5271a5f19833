// Stand-in for ARCore's TrackingState (the ARCore SDK is not served here).
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
