/*
 * Responds to an FCM token refresh by fetching tokens for two sender IDs, saving the primary one
 * through Session, and then starting subscriber setup. The primary token is written to shared
 * preferences before initSubscriber runs, and a new Session is built on every refresh instead of
 * being kept from earlier calls.
 */
package com.valdevik.sdk.firebase;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valdevik.sdk.ValdeVikCallBacks;
import com.valdevik.sdk.ValdeVikClass;
import com.valdevik.sdk.helpers.MessagesOrLogs;
import com.valdevik.sdk.helpers.Session;

import java.io.IOException;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static ValdeVikCallBacks valdeVikCallbacks;
    private boolean isTokenGeneratedOnRequest;
    private Session session;


    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = null, secondaryRefreshedToken = null;
        // getToken is a blocking call that can throw IOException. If the primary fetch throws,
        // both tokens stay null; if only the secondary fetch throws, the primary token is kept.
        try {
            refreshedToken = FirebaseInstanceId.getInstance().getToken("YOUR_PRIMARY_SENDER_ID", "FCM");
            secondaryRefreshedToken = FirebaseInstanceId.getInstance().getToken("YOUR_SECONDARY_SENDER_ID", "FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }
        session = new Session(this);
        MessagesOrLogs.showDebugLog("refreshedToken789======>" + refreshedToken);
        MessagesOrLogs.showDebugLog("refreshedToken789======>" + secondaryRefreshedToken);

        // Only the first sender's token is stored
        if (!TextUtils.isEmpty(refreshedToken)) {
            session.setFcmToken(refreshedToken);
            sendRegistrationToServer(refreshedToken);
        }
        // After a failed or empty fetch, this logs the token saved by an earlier refresh, or an
        // empty string if none was ever saved.
        MessagesOrLogs.showDebugLog("FCM_TOKEN======>" + session.getFcmToken());
        // Runs on every refresh, including one where no new token was obtained.
        new ValdeVikClass().initSubscriber(this);
    }

    private void sendRegistrationToServer(String token) {

    }
}
