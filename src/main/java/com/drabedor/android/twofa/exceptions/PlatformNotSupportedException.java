package com.drabedor.android.twofa.exceptions;

/**
 * Drabedor 2FA cannot run here: the OS is too old, the SDK was not set up properly, or a crypto
 * operation failed (kept as the cause).
 */
public class PlatformNotSupportedException extends Exception {

    public PlatformNotSupportedException(String message) {
        super(message);
    }

    public PlatformNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
