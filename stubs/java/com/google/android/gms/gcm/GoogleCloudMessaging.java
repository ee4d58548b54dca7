/*
 * Stand-in for GCM's GoogleCloudMessaging (Google's servers are not reachable here): the SDK only
 * checks that the class is present.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
