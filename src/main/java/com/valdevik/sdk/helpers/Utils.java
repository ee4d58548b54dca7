/*
 * Holds SDK-wide constants, a lazily created process-wide Volley request queue, and runtime checks
 * for whether the Firebase Messaging or GCM library is present.
 */
package com.valdevik.sdk.helpers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.messaging.FirebaseMessaging;

public class Utils {
    public static final String SDK_VERSION = "0.0.05";
    public static final String PUSH_NOTIFICATION = "pushNotification";

    // Request types
    public static final int ADD_TAGS = 1;
    public static final int REMOVE_TAGS = 2;
    public static final int GET_TAGS = 3;
    public static final int ADD_USER_ID = 4;

    private static RequestQueue requestQueue;

    /**
     * The one request queue of the process: its dispatcher threads start with the first request and
     * serve every later one.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is used so that the queue, which lives as long as the
            // process, keeps no reference to the Activity or Service that first asked for it.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static boolean hasFCMLibrary() {
        try {
            // Loading the class literal throws NoClassDefFoundError when the library is absent at
            // runtime. Catching Throwable turns that into false, which the null comparison alone
            // could never produce.
            return FirebaseMessaging.class != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean hasGCMLibrary() {
        try {
            return GoogleCloudMessaging.class != null;
        } catch (Throwable e) {
            return false;
        }
    }
}
