/*
 * Drives the SDK end to end from inside Robolectric, the way an app would, against a local
 * PushService that the JVM reaches as its HTTPS proxy. The single test first puts the API key into
 * the app's meta-data, then calls getInstance and blocks until registration has sent two
 * updateVisit exchanges. It then calls addTags and getTags, fakes an FCM broadcast for one push,
 * waits for the notification to be posted and fires its content intent. Each step is gated by
 * runUntil, which polls a condition while draining the main looper.
 */
package com.valdevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valdevik.sdk.R;
import com.valdevik.sdk.ValdeVikCallBacks;
import com.valdevik.sdk.ValdeVikClass;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushservice.PushService;

/**
 * An app that uses the SDK, hosted by Robolectric, against the push service stand-in: it starts
 * the SDK, adds and reads its tags, then FCM delivers one push and the user taps it. It prints
 * what the SDK hands it; the stand-in prints what it receives. Run: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Has to be both a key in the map given to PushService and the meta-data value, or getSenderId
     * gets no sender id and registration stops.
     */
    private static final String API_KEY = "example-api-key";
    /**
     * Counts onSuccess calls, so the waits after addTags and getTags each see exactly one more
     * reply before the next call is made.
     */
    private int replies;

    @Test
    public void run() throws Exception {
        try (PushService service = new PushService(0, Collections.singletonMap(API_KEY, "example-sender-id"))) {
            // The port is read back from the service, so every HTTPS request the SDK makes goes to
            // this service as its proxy.
            System.setProperty("https.proxyPort", String.valueOf(service.port()));
            Context app = RuntimeEnvironment.getApplication();
            // The app's manifest: <meta-data android:name="true_push_api_key" android:value="example-api-key"/>
            Bundle metaData = new Bundle();
            metaData.putString("true_push_api_key", API_KEY);
            // Replaces the meta-data in Robolectric's package info, so the SDK reads the key as if
            // it came from the manifest.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

            ValdeVikCallBacks callbacks = new ValdeVikCallBacks() {
                @Override
                public void onSuccess(String result) {
                    replies++;
                    System.out.println("app: onSuccess " + result);
                }

                @Override
                public void onNotificationRecived(String title, String body) {
                    System.out.println("app: onNotificationRecived " + title + " " + body);
                }

                @Override
                public void onFailure(String error) {
                    System.out.println("app: onFailure " + error);
                }
            };
            ValdeVikClass sdk = ValdeVikClass.getInstance(app, callbacks, R.drawable.action_icon);
            // until the device is registered: the SDK sends its first visit once addSubscriber succeeded
            runUntil(() -> service.exchanges("updateVisit").size() == 2);

            sdk.addTags(app, callbacks, new JSONArray().put("news").put("sport"));
            // getTags is issued only after the addTags reply, so the second reply is the one for
            // getTags and shows the tags just added.
            runUntil(() -> replies == 1);
            sdk.getTags(app, callbacks);
            runUntil(() -> replies == 2);

            // FCM delivers a push
            JSONObject notificationInfo = new JSONObject().put("title", "Weekend sale").put("body", "Half price on Saturday")
                    .put("icon", "").put("image", "").put("link", "https://shop.example/sale")
                    .put("notificationActions", new JSONArray().put(new JSONObject().put("action", "open_cart")
                            .put("title", "Cart").put("link", "https://shop.example/cart").put("type", "deeplink")));
            // Uses the broadcast action that FCM delivery uses, with notificationInfo and
            // campaignInfo packed as a JSON string in the notificationData extra.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notificationData",
                    new JSONObject().put("notificationInfo", notificationInfo)
                            .put("campaignInfo", new JSONObject().put("campaignId", "weekend-sale")).toString()));
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            runUntil(() -> notificationManager.getActiveNotifications().length == 1);
            Notification notification = notificationManager.getActiveNotifications()[0].getNotification();
            System.out.println("app: notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            // The user taps it
            notification.contentIntent.send();
            // Two exchanges are expected: the view report sent when the notification was posted,
            // then the click report from the tap.
            runUntil(() -> service.exchanges("updateCampaignStats").size() == 2);
        }
    }

    /**
     * Polls the condition at most 2000 times, about 20 seconds, and simply returns when the limit
     * is reached without failing.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the tasks queued on the main looper, where Volley delivers replies, so
            // callbacks and notification posting advance between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
