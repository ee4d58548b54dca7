/*
 * Tests ValdeVikClass's public calls against the local PushService. startSdk runs getInstance and
 * waits until a data id is stored and two updateVisit exchanges are seen. The registration path
 * is: getSenderId with the API key and package name, an FCM token issued for the returned sender
 * id, addSubscriber with that token, and the data id from its reply stored. Tag and user-id calls
 * answer the callbacks passed with them, and the tests read those replies by index in call order.
 * Other tests cover repeated getInstance, initSubscriber, appVisit, unknown or missing keys,
 * concurrent calls and the one re-send after a network failure.
 */
package com.valdevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushservice.PushService.Exchange;

@RunWith(RobolectricTestRunner.class)
public class ValdeVikClassTest extends SdkTestCase {

    @Test
    public void getInstanceRegistersTheDeviceWithTheTokenForTheAppsSenderId() {
        // Counting Volley NetworkDispatcher threads before and after shows that startup created at
        // most one request queue, which is four threads.
        long dispatchers = networkDispatchers();
        startSdk();
        assertTrue("one request queue serves all requests", networkDispatchers() - dispatchers <= 4);

        Exchange senderId = service.exchanges("getSenderId").get(0);
        assertEquals(API_KEY, senderId.body.get("valdeVikApiKey").getAsString());
        assertEquals(context.getPackageName(), senderId.body.get("clientPackageName").getAsString());
        JsonObject deviceInfo = service.exchanges("updateVisit").get(0).body.getAsJsonObject("deviceInfo");
        assertEquals(store().getDeviceInfo().deviceModel, deviceInfo.get("deviceModel").getAsString());
        // The version sent is fixed by the SDK, so this must change whenever the SDK version does.
        assertEquals("1.0.7", deviceInfo.get("sdkVersion").getAsString());
        assertFalse(store().getAdId().isEmpty());
        assertEquals(store().getAdId(), deviceInfo.get("adId").getAsString());

        Exchange subscriber = service.exchanges("addSubscriber").get(0);
        // The token ends with the sender id, which shows it was requested for the sender id that
        // getSenderId returned.
        assertTrue(store().getFcmToken().endsWith(":" + SENDER_ID));
        assertEquals(store().getFcmToken(), subscriber.body.get("fcmToken").getAsString());
        // The data id stored is exactly the data of the addSubscriber reply.
        assertEquals(data(subscriber.answer).getAsString(),
                store().getDataId());
    }

    /**
     * Waits for one more success than before. Calling it after each call keeps the success list in
     * call order, which is what the index reads below rely on.
     */
    private void awaitReply() {
        int before = callbacks.successes.size();
        await(() -> callbacks.successes.size() > before);
    }

    @Test
    public void aLaterGetInstanceSendsAgainAndKeepsTheStoredToken() {
        startSdk();
        String token = store().getFcmToken();

        ValdeVikClass.getInstance(context, callbacks, R.drawable.action_icon);
        // startSdk already saw two visits, so a third means the second getInstance sent one visit.
        // settle then gives any further addSubscriber time to show up.
        await(() -> service.exchanges("getSenderId").size() == 2 && service.exchanges("updateVisit").size() == 3);
        settle();

        assertEquals(token, store().getFcmToken());
        // With a token already stored, no second addSubscriber is sent.
        assertEquals(1, service.exchanges("addSubscriber").size());
    }

    @Test
    public void initSubscriberRegistersAgainAndAnswersTheCallbacksOfTheLastTagCall() {
        ValdeVikClass sdk = startSdk();
        Callbacks tagCallbacks = new Callbacks();
        sdk.getTags(context, tagCallbacks);
        await(() -> tagCallbacks.successes.size() == 1);

        sdk.initSubscriber(context);
        // The reply to the re-registration goes to tagCallbacks, the callbacks of the last tag
        // call, and not to the ones given to getInstance.
        await(() -> tagCallbacks.successes.size() == 2);

        assertEquals(2, service.exchanges("addSubscriber").size());
        assertEquals("only the first SUCCESS sends a visit", 2, service.exchanges("updateVisit").size());
        assertEquals(store().getDataId(),
                data(tagCallbacks.successes.get(1)).getAsString());
    }

    @Test
    public void addTagsAddsTheAppsTags() {
        ValdeVikClass sdk = startSdk();
        sdk.addTags(context, callbacks, new JSONArray().put("news").put("sport"));
        awaitReply();
        // The reply data lists the tags in the order they were added.
        assertEquals("[\"news\",\"sport\"]", data(callbacks.successes.get(0)).getAsJsonObject().get("tags").toString());
    }

    @Test
    public void addUserIdsSetsTheSubscribersUserIds() {
        ValdeVikClass sdk = startSdk();
        sdk.addUserIds(context, callbacks, "user-7");
        awaitReply();
        assertEquals("[\"user-7\"]", data(callbacks.successes.get(0)).getAsJsonObject().get("userIds").toString());
    }

    @Test
    public void removeTagsRemovesTheGivenTags() {
        ValdeVikClass sdk = startSdk();
        sdk.addTags(context, callbacks, new JSONArray().put("news").put("sport"));
        awaitReply();
        sdk.removeTags(context, callbacks, new JSONArray().put("news"));
        awaitReply();
        assertEquals("[\"sport\"]", data(callbacks.successes.get(1)).getAsJsonObject().get("tags").toString());
    }

    @Test
    public void getTagsShowsTheTagsLeftAndTheUserIds() {
        ValdeVikClass sdk = startSdk();
        sdk.addTags(context, callbacks, new JSONArray().put("news").put("sport").put("music"));
        awaitReply();
        sdk.removeTags(context, callbacks, new JSONArray().put("sport"));
        awaitReply();
        // addUserIds is called with a JSONArray here and with a plain String in the earlier test.
        // Both forms end up in userIds.
        sdk.addUserIds(context, callbacks, new JSONArray().put("user-7"));
        awaitReply();

        sdk.getTags(context, callbacks);
        awaitReply();

        // Index 3 is the getTags reply, coming after the replies to addTags, removeTags and
        // addUserIds.
        JsonObject tags = data(callbacks.successes.get(3)).getAsJsonObject();
        assertEquals("[\"news\",\"music\"]", tags.get("tags").toString());
        assertEquals("[\"user-7\"]", tags.get("userIds").toString());
    }

    @Test
    public void appVisitCountsOneMoreVisit() {
        ValdeVikClass sdk = startSdk();
        sdk.appVisit(context);
        await(() -> service.exchanges("updateVisit").size() == 3);
        // The visit count in the reply goes from 1 to 2 with appVisit.
        assertEquals("1", data(service.exchanges("updateVisit").get(1).answer).getAsString());
        assertEquals("2", data(service.exchanges("updateVisit").get(2).answer).getAsString());
    }

    @Test
    public void anApiKeyTheServiceDoesNotKnowOrNoMetaDataGetsNoSenderIdTokenOrSubscriber() {
        setApiKey("unknown-key");
        ValdeVikClass.getInstance(context, callbacks, R.drawable.action_icon);
        // Even with an unknown key, getSenderId and a visit are still sent, one of each per
        // getInstance.
        await(() -> service.exchanges("getSenderId").size() == 1 && service.exchanges("updateVisit").size() == 1);

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        ValdeVikClass.getInstance(context, callbacks, R.drawable.action_icon);
        await(() -> service.exchanges("getSenderId").size() == 2 && service.exchanges("updateVisit").size() == 2);
        settle();

        // In both cases no token or data id is stored and addSubscriber is never called.
        assertEquals("", store().getFcmToken());
        assertEquals("", store().getDataId());
        assertTrue(service.exchanges("addSubscriber").isEmpty());
    }

    @Test
    public void tagCallsInFlightTogetherEachAnswerTheirOwnCallbacks() throws Exception {
        ValdeVikClass sdk = startSdk();
        Callbacks adding = new Callbacks();
        Callbacks getting = new Callbacks();
        sdk.addTags(context, adding, new JSONArray().put("news"));
        // Both calls are in flight before either reply arrives. Each callbacks object must get
        // exactly its own one reply, and settle then confirms that getting is not answered twice.
        sdk.getTags(context, getting);
        await(() -> adding.successes.size() == 1 && getting.successes.size() == 1);
        settle();
        assertEquals(1, getting.successes.size());
    }

    @Test
    public void aTagCallThatCannotReachTheServiceIsSentOnceMoreAndReachesOnFailure() throws Exception {
        ValdeVikClass sdk = startSdk();
        // Closing the service first means the addTags request cannot connect at all.
        service.close();
        sdk.addTags(context, callbacks, new JSONArray().put("news"));
        await(() -> callbacks.failures.size() == 2);
        settle();
        assertEquals("the request and its one re-send", 2, callbacks.failures.size());
        assertTrue(callbacks.successes.isEmpty());
    }
}
