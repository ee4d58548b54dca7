package com.valdevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushservice.PushService.Exchange;

@RunWith(RobolectricTestRunner.class)
public class ValdeVikClassTest extends SdkTestCase {

    @Test
    public void getInstanceRegistersTheDeviceWithTheTokenForTheAppsSenderId() {
        startSdk();

        Exchange senderId = service.exchanges("getSenderId").get(0);
        assertEquals(API_KEY, senderId.body.get("valdeVikApiKey").getAsString());
        assertEquals(context.getPackageName(), senderId.body.get("clientPackageName").getAsString());
        JsonObject deviceInfo = service.exchanges("updateVisit").get(0).body.getAsJsonObject("deviceInfo");
        assertEquals("1.0.7", deviceInfo.get("sdkVersion").getAsString());
        assertEquals(store().getAdId(), deviceInfo.get("adId").getAsString());

        Exchange subscriber = service.exchanges("addSubscriber").get(0);
        assertTrue(store().getFcmToken().endsWith(":" + SENDER_ID));
        assertEquals(store().getFcmToken(), subscriber.body.get("fcmToken").getAsString());
        assertEquals(JsonParser.parseString(subscriber.answer).getAsJsonObject().get("data").getAsString(),
                store().getDataId());
    }
}
