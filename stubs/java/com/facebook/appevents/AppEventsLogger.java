/*
 * Stand-in for the Facebook SDK's AppEventsLogger (analytics service, not served by any registry
 * here): each event and user property is written to android.util.Log; nothing is sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public interface Callback {
        void onCompleted();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String userID) {
        Log.i(TAG, "user id: " + userID);
    }

    public static void updateUserProperties(Bundle parameters, Callback callback) {
        Log.i(TAG, "user properties: " + parameters);
        // The callback runs at once on the calling thread; the SDK calls back only after its
        // network request completes.
        if (callback != null) callback.onCompleted();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "event: " + eventName + " " + parameters);
    }
}
