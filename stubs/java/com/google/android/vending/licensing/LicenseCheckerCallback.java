/*
 * Stand-in for the Play licensing library's callback interface (licence server, not served by any
 * registry here). See LicenseChecker: the stand-in never allows.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
