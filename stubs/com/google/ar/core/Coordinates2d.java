// Stand-in for ARCore's Coordinates2d (the ARCore SDK is not served here): the pair this app maps.
package com.google.ar.core;

public enum Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }
