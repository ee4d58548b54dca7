/*
 * Stand-in for Firebase's FirebaseInstanceIdService (Google's servers and the Play services app are
 * not here): the service base class whose onTokenRefresh runs when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
