/*
 * Lets the native OMA code throw a licence failure under a type of its own, while still being
 * caught as java.lang.SecurityException.
 */
package com.branovex.sdk.oma;

/**
 * Thrown by the native OMA code when the licence does not permit the operation, e.g. "License
 * Expired" or "DeviceTimeError: ..." while decrypting. Unchecked, as it comes from native code.
 */
public class SecurityException extends java.lang.SecurityException {

    /**
     * Only a message is kept; there is no cause.
     */
    public SecurityException(String message) {
        super(message);
    }
}
