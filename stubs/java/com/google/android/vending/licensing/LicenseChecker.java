/*
 * Stand-in for the Play licensing library's LicenseChecker (licence server, not served by any
 * registry here). It always refuses: checkAccess answers dontAllow with the not-licensed code on
 * the main looper, and never allows.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The server's "not licensed" response code. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context context;
    private final ServerManagedPolicy policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /**
     * Ignores the policy, whereas the library's checkAccess first asks it and allows at once on a
     * valid cached licence.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    /** No licensing server answered, so there is no address to follow. */
    public void followLastLicensingUrl(Context context) {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
