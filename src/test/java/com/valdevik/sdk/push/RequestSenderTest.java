/*
 * Tests RequestSender.sendRequest, which posts a JSON body to a full URL and passes the reply on,
 * together with the caller's request name, to onResponse. When the request fails it is sent one
 * more time, and each of the two failures reaches onError with that name. The assertions on
 * NetworkDispatcher threads check that the sender uses a single request queue.
 */
package com.valdevik.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.valdevik.sdk.SdkTestCase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest extends SdkTestCase {

    @Test
    public void sendRequestPostsJsonAndHandsOnTheReplyWithTheRequestName() throws Exception {
        List<String[]> replies = new CopyOnWriteArrayList<>();
        JSONObject params = new JSONObject().put("clientPackageName", context.getPackageName()).put("valdeVikApiKey", API_KEY);
        // The request name given here must come back unchanged with the reply.
        new RequestSender(context).sendRequest("https://sdk.notifyvendor.example/android/api/v1/getSenderId", "SenderId",
                new ResponseCallback() {
                    @Override
                    public void onResponse(String jsonResponse, String requestName) {
                        replies.add(new String[]{jsonResponse, requestName});
                    }

                    @Override
                    public void onError(String requestName, VolleyError volleyError) {
                    }
                }, params);
        await(() -> replies.size() == 1);

        assertEquals("SenderId", replies.get(0)[1]);
        assertEquals(SENDER_ID, data(replies.get(0)[0]).getAsJsonObject().getAsJsonObject("fcmDetails")
                .get("senderId").getAsString());
        // The exchange recorded by the service shows that the params went out as the JSON body.
        assertEquals(API_KEY, service.exchanges("getSenderId").get(0).body.get("valdeVikApiKey").getAsString());
    }

    @Test
    public void aFailedRequestIsSentOnceMoreAndEachFailureReachesOnError() throws Exception {
        // Counting threads before the call lets the assert below check that at most one queue's
        // four threads were added.
        long dispatchers = networkDispatchers();
        List<String> failures = new CopyOnWriteArrayList<>();
        new RequestSender(context).sendRequest("https://sdk.notifyvendor.example/android/api/v1/noSuchPath", "noSuchPath",
                new ResponseCallback() {
                    @Override
                    public void onResponse(String jsonResponse, String requestName) {
                    }

                    @Override
                    public void onError(String requestName, VolleyError volleyError) {
                        failures.add(requestName);
                    }
                }, new JSONObject());
        await(() -> failures.size() == 2);
        // settle gives a possible third attempt time to appear before the count is checked.
        settle();

        assertEquals("[noSuchPath, noSuchPath]", failures.toString());
        // Two exchanges show that the re-send actually reached the service, not just the callback.
        assertEquals(2, service.exchanges("noSuchPath").size());
        assertTrue("one request queue serves all requests", networkDispatchers() - dispatchers <= 4);
    }
}
