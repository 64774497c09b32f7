package com.branovex;

/**
 * Source of the SDK licence key that the player sends with its registration.
 */
public interface LicenseLoader {

    /**
     * @return the licence key bytes
     * @throws Exception when no licence can be read
     */
    byte[] getLicenseData() throws Exception;
}
