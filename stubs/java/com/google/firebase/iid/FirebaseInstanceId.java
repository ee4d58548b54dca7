/*
 * Stand-in for Firebase's FirebaseInstanceId (Google's servers are not reachable here): one
 * instance for the default app and one for each app, each with its own random id. A token is made
 * from that id and the sender id.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId DEFAULT = new FirebaseInstanceId();
    private static final Map<FirebaseApp, FirebaseInstanceId> INSTANCES = new WeakHashMap<>();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return DEFAULT;
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = INSTANCES.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            INSTANCES.put(app, instance);
        }
        return instance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        return id + ":" + senderId;
    }
}
