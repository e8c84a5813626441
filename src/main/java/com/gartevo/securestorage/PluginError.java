/*
 * Fixed error codes and messages for the plugin. Each constant pairs a negative code from -101 to
 * -105 with a text, read through getValue and getMessage.
 */
package com.gartevo.securestorage;

/** Errors the plugin reports to the JavaScript side as {code, message}. */
public enum PluginError {
    BIOMETRIC_HARDWARE_NOT_SUPPORTED(-101, "Biometric authentication is not available on this device"),
    BIOMETRIC_NOT_ENROLLED(-102, "No biometric or device credential is enrolled"),
    BIOMETRIC_DISMISSED(-103, "Authentication was dismissed"),
    BIOMETRIC_ARGS_PARSING_FAILED(-104, "Could not read the arguments"),
    BIOMETRIC_NO_SECRET_FOUND(-105, "No secret found");

    private final int value;
    private final String message;

    PluginError(int value, String message) {
        this.value = value;
        this.message = message;
    }

    /**
     * The numeric code as sent to JavaScript, for example -105 for BIOMETRIC_NO_SECRET_FOUND.
     */
    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
