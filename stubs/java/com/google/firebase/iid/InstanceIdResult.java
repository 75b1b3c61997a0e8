/*
 * Stand-in for Firebase's InstanceIdResult (push service, not served by any registry here).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
