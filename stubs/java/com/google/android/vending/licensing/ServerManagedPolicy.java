/*
 * Stand-in for the Play licensing library's ServerManagedPolicy (licence server, not served by any
 * registry here). It keeps no licence: see LicenseChecker, which always refuses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Unlike the library's class, this implements no Policy and stores no responses.
 */
public class ServerManagedPolicy {
    private final Context context;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
