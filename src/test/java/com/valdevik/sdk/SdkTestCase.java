package com.valdevik.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valdevik.sdk.push.CredentialsStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import pushservice.PushService;

/**
 * Plays the app for the tests: its manifest key, its callbacks and its calls, against the push
 * service stand-in, which the JVM reaches as its HTTPS proxy.
 */
public abstract class SdkTestCase {
    protected static final String API_KEY = "app-api-key";
    protected static final String SENDER_ID = "sender-4711";

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final Callbacks callbacks = new Callbacks();
    protected PushService service;

    @Before
    public void startPushService() throws Exception {
        service = new PushService(0, Collections.singletonMap(API_KEY, SENDER_ID));
        System.setProperty("https.proxyPort", String.valueOf(service.port()));
        setApiKey(API_KEY);
    }

    @After
    public void stopPushService() throws IOException {
        // Replies still on their way are handled here, not in the next test.
        settle();
        service.close();
    }

    /** The app's manifest meta-data true_push_api_key. */
    protected void setApiKey(String apiKey) {
        Bundle metaData = new Bundle();
        metaData.putString("true_push_api_key", apiKey);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** getInstance as the app calls it, until the subscriber is registered and its visit sent. */
    protected ValdeVikClass startSdk() {
        ValdeVikClass sdk = ValdeVikClass.getInstance(context, callbacks, R.drawable.action_icon);
        await(() -> !store().getDataId().isEmpty() && service.exchanges("updateVisit").size() == 2);
        return sdk;
    }

    protected CredentialsStore store() {
        return new CredentialsStore(context);
    }

    /** The "data" of a push service reply. */
    protected static JsonElement data(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().get("data");
    }

    /** The live network threads of Volley's request queues: each queue starts four. */
    protected static long networkDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper for a while, for a check that nothing more comes. */
    protected static void settle() {
        for (int i = 0; i < 30; i++) {
            pause(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the SDK handed to the app. */
    protected static final class Callbacks implements ValdeVikCallBacks {
        final List<String> successes = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        final List<String[]> notifications = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(String result) {
            successes.add(result);
        }

        @Override
        public void onNotificationRecived(String title, String body) {
            notifications.add(new String[]{title, body});
        }

        @Override
        public void onFailure(String error) {
            failures.add(error);
        }
    }
}
