// Stand-in for ARCore's UnavailableDeviceNotCompatibleException (the ARCore SDK is not served here).
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {
}
