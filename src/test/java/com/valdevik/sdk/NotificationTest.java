/*
 * Checks how the SDK turns an FCM push into a notification and how it reports the notification's
 * views and taps. push sends the RECEIVE broadcast carrying notificationData as JSON. posted
 * starts the SDK, pushes, then waits for the first updateCampaignStats exchange (the view report)
 * before it reads the notification from Robolectric's notification manager. tap fires one of the
 * notification's own PendingIntents and waits for the second exchange (the click or action
 * report). Counting stats exchanges is how each test knows the SDK has finished a step. posted
 * therefore assumes it sends the first push of the test, and tap assumes exactly one report came
 * before it.
 */
package com.valdevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import pushservice.PushService.Exchange;

/** Plays FCM (the RECEIVE broadcast) and the user (the notification's own PendingIntents). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends SdkTestCase {

    /**
     * The shadow records every notification posted. size and getNotification(id) are read from it,
     * and id is the notification id the SDK chose.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Each info has one action button named open_cart, of type deeplink. Callers pass icon and
     * image URLs from a local HTTP server, a non-URL, or nothing at all.
     */
    private static JSONObject notificationInfo(String title, String icon, String image) throws JSONException {
        JSONObject action = new JSONObject().put("action", "open_cart").put("title", "Cart")
                .put("link", "https://shop.example/cart").put("type", "deeplink");
        return new JSONObject().put("title", title).put("body", "Half price today").put("icon", icon)
                .put("image", image).put("link", "https://shop.example/sale")
                .put("notificationActions", new JSONArray().put(action));
    }

    /**
     * Plays FCM. The payload travels as one JSON string in the notificationData extra, not as
     * separate extras.
     */
    private void push(JSONObject notificationData) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("notificationData", notificationData.toString()));
    }

    private static JSONObject notificationData(JSONObject notificationInfo, String campaignId) throws JSONException {
        return new JSONObject().put("notificationInfo", notificationInfo)
                .put("campaignInfo", new JSONObject().put("campaignId", campaignId));
    }

    /**
     * Shortcut for the plain case: a title, and no icon or image.
     */
    private static JSONObject notificationData(String campaignId, String title) throws JSONException {
        return notificationData(notificationInfo(title, "", ""), campaignId);
    }

    /**
     * One exchange is added for each view and each tap. The tests wait on this count rather than
     * sleeping.
     */
    private List<Exchange> stats() {
        return service.exchanges("updateCampaignStats");
    }

    /** Starts the SDK, pushes one notification and returns it once posted and reported as viewed. */
    private Notification posted(JSONObject notificationData) {
        startSdk();
        push(notificationData);
        // The view report comes after the post, so the notification exists when it is read at
        // index 0. The wait expects size 1, so this must be the first push of the test.
        await(() -> stats().size() == 1);
        return notifications().getAllNotifications().get(0);
    }

    /** Sends a tap's PendingIntent and returns what it reported. */
    private Exchange tap(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        // Waits for size 2, which assumes that only the view report of a single posted
        // notification came before the tap.
        await(() -> stats().size() == 2);
        return stats().get(1);
    }

    /**
     * The reported body carries the campaign id under campaignData, and the event name and event
     * type at top level.
     */
    private static void assertEvent(Exchange stats, String campaignId, String event, String eventType) {
        assertEquals(campaignId, stats.body.getAsJsonObject("campaignData").get("campaignId").getAsString());
        assertEquals(event, stats.body.get("event").getAsString());
        assertEquals(eventType, stats.body.get("eventType").getAsString());
    }

    @Test
    public void aPushIsPostedWithItsActionButtonAndReportedAsViewed() throws Exception {
        Notification notification = posted(notificationData("campaign-1", "Sale"));

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, notification.actions.length);
        assertEquals("Cart", notification.actions[0].title.toString());
        // The small icon is the drawable that startSdk passed to getInstance, not the icon from
        // the push.
        assertEquals(R.drawable.action_icon, notification.getSmallIcon().getResId());
        // The first argument the SDK hands to onNotificationRecived is JSON text, and its title
        // field holds the push title.
        assertEquals("Sale", new JSONObject(callbacks.notifications.get(0)[0]).getString("title"));
        assertEvent(stats().get(0), "campaign-1", "view", "default");
    }

    @Test
    public void aPushWithAnImageShowsItAsBigPictureWithTheIconAsLargeIcon() throws Exception {
        // The same PNG is served for every path, so both the icon URL and the image URL load it.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/action_icon.png"));
        // Binds port 0 on loopback to get a free port, which is read back to build the URLs.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        Notification notification;
        try {
            String base = "http://127.0.0.1:" + images.getAddress().getPort();
            // posted runs while the server is up. The server is stopped in finally, even when
            // posted times out.
            notification = posted(notificationData(notificationInfo("Sale", base + "/icon.png", base + "/image.png"), "campaign-1"));
        } finally {
            images.stop(0);
        }
        // A picture in EXTRA_PICTURE means the big-picture style was used. The downloaded icon is
        // set as the large icon.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void aCampaignPushedTwiceIsPostedOnce() throws Exception {
        posted(notificationData("campaign-12", "Sale"));
        // A second push of the same campaign id must add no notification, no callback and no view
        // report. settle gives it time to appear before the asserts.
        push(notificationData("campaign-12", "Sale"));
        settle();
        assertEquals(1, notifications().size());
        assertEquals(1, callbacks.notifications.size());
        assertEquals(1, stats().size());

        // campaign-1 is a prefix of campaign-12, yet it must still be posted, so duplicates are
        // matched on the whole id.
        push(notificationData("campaign-1", "Part of another campaign's id"));
        await(() -> stats().size() == 2);
        assertEquals(2, notifications().size());
    }

    @Test
    public void aPushWhoseImageOrIconCannotBeHadIsPostedAsText() throws Exception {
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            // A 404 with response length -1 sends no body, so each fetch of this URL fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        images.start();
        try {
            String missing = "http://127.0.0.1:" + images.getAddress().getPort() + "/missing.png";
            // Three pushes: an image that is not a web address, a missing image and a missing
            // icon. Each one must still be posted and reported, and each wait counts one more
            // view.
            posted(notificationData(notificationInfo("Not a web address", "", "banner"), "campaign-1"));
            push(notificationData(notificationInfo("Image missing", "", missing), "campaign-2"));
            await(() -> stats().size() == 2);
            push(notificationData(notificationInfo("Icon missing", missing, ""), "campaign-3"));
            await(() -> stats().size() == 3);
        } finally {
            images.stop(0);
        }
        // Ids 0 to 2 are the three pushes in order. A big text on each means it fell back to the
        // text style.
        for (int id = 0; id < 3; id++) {
            Notification notification = notifications().getNotification(id);
            assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
    }

    @Test
    public void aPushWithoutCampaignInfoOrBodyPostsNothing() throws Exception {
        startSdk();
        // Without campaignInfo nothing is posted and the app gets no callback.
        push(new JSONObject().put("notificationInfo", notificationInfo("Sale", "", "")));
        settle();
        assertEquals(0, notifications().size());
        assertTrue(callbacks.notifications.isEmpty());

        // With an empty body nothing is posted and no view is reported either.
        push(notificationData(notificationInfo("Sale", "", "").put("body", ""), "campaign-1"));
        settle();
        assertEquals(0, notifications().size());
        assertTrue(stats().isEmpty());
    }

    @Test
    public void eachNewPushGetsTheNextNotificationId() throws Exception {
        posted(notificationData("campaign-1", "First"));
        push(notificationData("campaign-2", "Second"));
        await(() -> stats().size() == 2);
        // Notification ids count up from 0 in the order the pushes arrive.
        assertEquals("First", notifications().getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aTapOnTheNotificationReportsAClick() throws Exception {
        Notification notification = posted(notificationData("campaign-1", "Sale"));

        assertEvent(tap(notification.contentIntent), "campaign-1", "click", "default");
        // The tap hands the app a second notification callback, again with JSON carrying the title
        // as its first argument.
        assertEquals("Sale", new JSONObject(callbacks.notifications.get(1)[0]).getString("title"));
    }

    @Test
    public void aTapOnAnActionButtonReportsItsActionAndCancelsTheNotification() throws Exception {
        Notification notification = posted(notificationData("campaign-1", "Sale"));

        // An action button reports its own action name as the event, with eventType action. The
        // app gets that name as the callback's second argument, and the notification is cancelled,
        // which leaves the shadow's count at 0.
        assertEvent(tap(notification.actions[0].actionIntent), "campaign-1", "open_cart", "action");
        assertEquals("open_cart", callbacks.notifications.get(1)[1]);
        assertEquals(0, notifications().size());
    }

    @Test
    public void anActionButtonWhoseActionIsClickReportsADefaultClick() throws Exception {
        JSONObject info = notificationInfo("Sale", "", "");
        // An action named click is reported as a plain content click, event click with type
        // default, and not as an action event.
        info.getJSONArray("notificationActions").getJSONObject(0).put("action", "click");
        Notification notification = posted(notificationData(info, "campaign-1"));

        assertEvent(tap(notification.actions[0].actionIntent), "campaign-1", "click", "default");
    }
}
