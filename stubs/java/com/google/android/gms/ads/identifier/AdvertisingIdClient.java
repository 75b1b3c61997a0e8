/*
 * Stand-in for Play services' AdvertisingIdClient (ad service, not served by any registry here):
 * there is no advertising id on this host, so the look-up fails as it does on a device without
 * Play services; the caller keeps a null id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Throws on any thread, while the real client throws IllegalStateException on the main
        // thread.
        throw new IOException("no advertising id service on this host");
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
