/*
 * After startSdk has registered, a call to onTokenRefresh on the service built by Robolectric must
 * store a new token, read through Session here, and send that token in a second addSubscriber.
 */
package com.valdevik.sdk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valdevik.sdk.SdkTestCase;
import com.valdevik.sdk.helpers.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest extends SdkTestCase {

    @Test
    public void aRefreshedTokenIsStoredAndSentToAddSubscriber() {
        startSdk();
        String token = store().getFcmToken();

        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // Two exchanges: the first from startup registration, the second from the refresh.
        await(() -> service.exchanges("addSubscriber").size() == 2);

        String refreshed = new Session(context).getFcmToken();
        assertNotEquals(token, refreshed);
        assertEquals(refreshed, service.exchanges("addSubscriber").get(1).body.get("fcmToken").getAsString());
    }
}
