/*
 * Stand-in for Firebase's FirebaseApp (Google's servers are not reachable here): only what this
 * SDK calls. Apps are kept by name for each application, as one app process keeps them.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseApp {
    private static final Map<Context, Map<String, FirebaseApp>> APPS = new WeakHashMap<>();

    private FirebaseApp() {
    }

    /**
     * Throws IllegalStateException when this application already has an app of that name.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            Map<String, FirebaseApp> apps = APPS.get(context.getApplicationContext());
            if (apps == null) {
                apps = new HashMap<>();
                APPS.put(context.getApplicationContext(), apps);
            }
            if (apps.containsKey(name)) {
                throw new IllegalStateException("An app named " + name + " is already initialized");
            }
            FirebaseApp app = new FirebaseApp();
            apps.put(name, app);
            return app;
        }
    }
}
