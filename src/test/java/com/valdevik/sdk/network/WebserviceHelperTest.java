/*
 * Tests WebserviceHelper's two request forms against the local PushService. postDataInBody sends
 * the fields as a JSON body, and postData sends them in the URL's query string. Both hand the raw
 * reply and the caller's type string to onJSONResponse. A failed request hands that type to
 * onFailure. The helper routes every request through one request queue, and the failure test shows
 * the body post is sent once more while the query form is not.
 */
package com.valdevik.sdk.network;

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
public class WebserviceHelperTest extends SdkTestCase {
    private final List<String[]> replies = new CopyOnWriteArrayList<>();
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final WebServiceCallBack callBack = new WebServiceCallBack() {
        @Override
        public void onJSONResponse(String response, String type) {
            replies.add(new String[]{response, type});
        }

        @Override
        public void onFailure(String type, VolleyError error) {
            failures.add(type);
        }
    };

    /**
     * Takes data.fcmDetails.senderId from a getSenderId reply, which must equal the SENDER_ID
     * mapped to API_KEY.
     */
    private static String senderId(String reply) {
        return data(reply).getAsJsonObject().getAsJsonObject("fcmDetails").get("senderId").getAsString();
    }

    @Test
    public void postDataInBodyPostsJsonAndHandsOnTheReplyWithItsType() throws Exception {
        JSONObject params = new JSONObject().put("clientPackageName", context.getPackageName()).put("valdeVikApiKey", API_KEY);
        new WebserviceHelper(context).postDataInBody(Services.GET_SENDER_ID, "senderId", callBack, params);
        await(() -> replies.size() == 1);

        assertEquals("senderId", replies.get(0)[1]);
        assertEquals(SENDER_ID, senderId(replies.get(0)[0]));
        // The host the service saw shows that the request went to the SDK's API host through the
        // proxy.
        assertEquals("api.pushsdk.example", service.exchanges("getSenderId").get(0).host);
    }

    @Test
    public void postDataGetsTheUrlWithItsFieldsInTheQueryString() {
        new WebserviceHelper(context).postData(Services.GET_SENDER_ID + "?clientPackageName=" + context.getPackageName()
                + "&valdeVikApiKey=" + API_KEY, "senderId", callBack);
        await(() -> replies.size() == 1);

        assertEquals("senderId", replies.get(0)[1]);
        assertEquals(SENDER_ID, senderId(replies.get(0)[0]));
    }

    @Test
    public void aGetOrPostOfAPathTheServiceDoesNotHaveReachesOnFailureAndThePostIsSentOnceMore() throws Exception {
        long dispatchers = networkDispatchers();
        // Reusing the GET_TAGS URL with another last segment keeps the same host and path prefix,
        // so only the path is unknown to the service.
        String noSuchPath = Services.GET_TAGS.replace("getTags", "noSuchPath");
        new WebserviceHelper(context).postData(noSuchPath, "noSuchPath", callBack);
        // The query-string form fails once and is not sent again.
        await(() -> failures.size() == 1);
        assertEquals("noSuchPath", failures.get(0));

        new WebserviceHelper(context).postDataInBody(noSuchPath, "noSuchPath", callBack, new JSONObject());
        // The body form adds two failures, the request and its re-send, so the total is 3.
        await(() -> failures.size() == 3);
        settle();
        assertEquals(3, failures.size());
        // Three exchanges show that each failure was a real round trip to the service.
        assertEquals(3, service.exchanges("noSuchPath").size());
        assertTrue(replies.isEmpty());
        assertTrue("one request queue serves all requests", networkDispatchers() - dispatchers <= 4);
    }
}
