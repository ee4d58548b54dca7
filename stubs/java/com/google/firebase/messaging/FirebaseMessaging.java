/*
 * Stand-in for Firebase's FirebaseMessaging (Google's servers are not reachable here): the SDK
 * only checks that the class is present.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
}
