/*
 * Stand-in for the Play licensing library's AESObfuscator (licence server, not served by any
 * registry here). It only holds what the caller hands it: no licence data is ever stored here.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    /**
     * Derives no AES key, unlike the library's constructor.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
