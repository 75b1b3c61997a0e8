/*
 * Stand-in for Firebase's RemoteMessage (push service, not served by any registry here): an empty
 * message; no push message ever arrives here.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
