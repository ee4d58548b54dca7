/*
 * Builds JSON payloads from stored preferences and device details, posts them through
 * RequestSender, and turns the replies, matched by request name, into calls on the statically
 * registered ValdeVikCallBacks. Tag and user-id calls go through manageTags, which wraps its own
 * callbacks so each reply registers them again before the shared onResponse or onError runs. A
 * SenderId reply starts FcmTokenTask, which fetches a token from a named FirebaseApp, stores it
 * and then initializes the subscriber. appContext has to be set before a DeviceInfo or SenderId
 * reply arrives, since those branches and the token task build Preferences from it.
 */
package com.valdevik.sdk.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valdevik.sdk.ValdeVikCallBacks;
import com.valdevik.sdk.ValdeVikClass;
import com.valdevik.sdk.helpers.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own ResponseCallback for campaign-stats and visit posts, and as the target that
 * the manageTags wrapper delegates to.
 */
public final class ValdeVikApi implements ResponseCallback {
    /**
     * Read only by reply handling and the token task; the request builders take a Context argument
     * instead.
     */
    public Context appContext;


    /**
     * This is static, so it is shared by every instance. The last registration wins; a tag reply
     * or error registers its own call's callbacks again before it is handled.
     */
    public static ValdeVikCallBacks callbacks;


    /** One app of its name per process: initialized by the first token fetch, reused by later ones. */
    static FirebaseApp firebaseApp;

    /**
     * Only the request types in Utils send anything. Any other value registers the callbacks and
     * builds the payload, then returns silently. GET_TAGS carries neither tags nor userId.
     */
    public final void manageTags(Context context, ValdeVikCallBacks
            valdeVikCallBacks, Integer requestType, Object object) {
        // Until another call replaces them, these also receive errors from requests that use this
        // object itself as callback, such as campaign stats and visits.
        CallbackRegistry.registerCallbacks(valdeVikCallBacks);
        // A reply to this request reaches these callbacks, even when a later call has registered
        // others.
        final ValdeVikCallBacks requestCallbacks = valdeVikCallBacks;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(String jsonResponse, String requestName) {
                CallbackRegistry.registerCallbacks(requestCallbacks);
                ValdeVikApi.this.onResponse(jsonResponse, requestName);
            }

            @Override
            public void onError(String requestName, VolleyError volleyError) {
                CallbackRegistry.registerCallbacks(requestCallbacks);
                ValdeVikApi.this.onError(requestName, volleyError);
            }
        };
        // Every payload carries the same four identifying fields; Android's JSONObject removes a
        // key when put is given null, so a missing stored token, key or device id simply leaves
        // that field out.
        Preferences preferences = new Preferences(context);
        DeviceInfo deviceInfo = preferences.getDeviceInfo();
        JSONObject json = new JSONObject();

        try {
            json.put("deviceId", deviceInfo.deviceId);
            json.put("clientPackageName", context.getPackageName());
            json.put("fcmToken", preferences.getFcmToken());
            json.put("valdeVikApiKey", preferences.getApiKey());

            if (requestType == Utils.ADD_TAGS || requestType == Utils.REMOVE_TAGS) {
                json.put("tags", object);
            }

            if (requestType == Utils.ADD_USER_ID) {
                json.put("userId", object);
            }

        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with whatever fields
            // were added before it.
            Logger.error(e);
        }

        // requestType must not be null, since the switch unboxes it. Each case uses a fresh
        // RequestSender, so each request gets its own single resend.
        switch (requestType) {
            case Utils.ADD_TAGS:

                new RequestSender(context).sendRequest(" https://api.pushsdk.example/android/api/v1/addTags",
                        "addTags", callback, json);
                break;
            case Utils.REMOVE_TAGS:

                new RequestSender(context).sendRequest(" https://api.pushsdk.example/android/api/v1/removeTags",
                        "removeTags", callback, json);
                break;
            case Utils.GET_TAGS:

                new RequestSender(context).sendRequest(" https://api.pushsdk.example/android/api/v1/getTags",
                        "getTags", callback, json);
                break;
            case Utils.ADD_USER_ID:

                // ADD_USER_ID posts under the name "addTags", so its reply goes through the same
                // onResponse branch as ADD_TAGS.
                new RequestSender(context).sendRequest(" https://api.pushsdk.example/android/api/v1/addTags",
                        "addTags", callback, json);
                break;
        }
    }


    /**
     * Reports a campaign event: the caller's campaign JSON goes under campaignData, flag under
     * event and callType under eventType, next to the subscriber id and a nested deviceInfo block.
     * This object is the callback, so onResponse drops the reply and only a failure reaches the
     * registered callbacks.
     */
    public final void updateCampaignStats(Context context, JSONObject json, String flag, String
            callType) {
        Preferences preferences = new Preferences(context);
        DeviceInfo deviceInfo = preferences.getDeviceInfo();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("deviceId", deviceInfo.deviceId);
            jsonObj.put("clientPackageName", context.getPackageName());
            jsonObj.put("fcmToken", preferences.getFcmToken());
            jsonObj.put("valdeVikApiKey", preferences.getApiKey());
            jsonObj.put("campaignData", json);
            jsonObj.put("event", flag);
            jsonObj.put("eventType", callType);
            jsonObj.put("subscriberId", preferences.getSubscriberId());
        } catch (JSONException e) {
            Logger.error(e);
        }
        // Kept in a separate try so a failure among the top-level fields still lets the device
        // block be attached, and the other way round.
        try {
            JSONObject jsonDeviceInfo = new JSONObject();
            jsonDeviceInfo.put("primaryEmail", deviceInfo.primaryEmail);
            jsonDeviceInfo.put("sdkVersion", deviceInfo.sdkVersion);
            jsonDeviceInfo.put("clientPackageVersion", deviceInfo.clientPackageVersion);
            jsonDeviceInfo.put("networkType", deviceInfo.networkType);
            jsonDeviceInfo.put("brand", deviceInfo.brand);
            jsonDeviceInfo.put("deviceModel", deviceInfo.deviceModel);
            jsonDeviceInfo.put("deviceSerial", deviceInfo.deviceSerial);
            jsonDeviceInfo.put("internalMemory", deviceInfo.internalMemory);
            jsonDeviceInfo.put("externalMemory", deviceInfo.externalMemory);
            jsonDeviceInfo.put("incrementalVersion", deviceInfo.incrementalVersion);
            jsonDeviceInfo.put("manufacturer", deviceInfo.manufacturer);
            jsonDeviceInfo.put("networkOperator", deviceInfo.networkOperator);
            jsonDeviceInfo.put("osApiLevel", deviceInfo.osApiLevel);
            jsonDeviceInfo.put("osVersion", deviceInfo.osVersion);
            jsonDeviceInfo.put("processorVendor", deviceInfo.processorVendor);
            jsonDeviceInfo.put("product", deviceInfo.product);
            jsonDeviceInfo.put("ramSize", deviceInfo.ramSize);
            jsonDeviceInfo.put("screenResolution", deviceInfo.screenResolution);
            jsonDeviceInfo.put("sdk", deviceInfo.sdk);
            jsonDeviceInfo.put("timeZone", deviceInfo.timeZone);
            jsonDeviceInfo.put("language", deviceInfo.language);
            jsonObj.put("deviceInfo", jsonDeviceInfo);
        } catch (JSONException e) {
            Logger.error(e);
        }

        new RequestSender(context).sendRequest(" https://api.pushsdk.example/android/api/v1/updateCampaignStats",
                "updateCampaignStats", this, jsonObj);
    }

    /**
     * Same shape as the campaign report without the campaign fields, with visit set to true; the
     * stored API key goes under platformId here, not valdeVikApiKey.
     */
    public final void updateVisit(Context context) {
        Preferences preferences = new Preferences(context);
        DeviceInfo deviceInfo = preferences.getDeviceInfo();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("deviceId", deviceInfo.deviceId);
            jsonObj.put("clientPackageName", context.getPackageName());
            jsonObj.put("fcmToken", preferences.getFcmToken());
            jsonObj.put("platformId", preferences.getApiKey());
            jsonObj.put("visit", true);

        } catch (JSONException e) {
            Logger.error(e);
        }
        try {
            JSONObject jsonDeviceInfo = new JSONObject();
            jsonDeviceInfo.put("primaryEmail", deviceInfo.primaryEmail);
            jsonDeviceInfo.put("sdkVersion", deviceInfo.sdkVersion);
            jsonDeviceInfo.put("clientPackageVersion", deviceInfo.clientPackageVersion);
            jsonDeviceInfo.put("networkType", deviceInfo.networkType);
            jsonDeviceInfo.put("brand", deviceInfo.brand);
            jsonDeviceInfo.put("deviceModel", deviceInfo.deviceModel);
            jsonDeviceInfo.put("deviceSerial", deviceInfo.deviceSerial);
            jsonDeviceInfo.put("internalMemory", deviceInfo.internalMemory);
            jsonDeviceInfo.put("externalMemory", deviceInfo.externalMemory);
            jsonDeviceInfo.put("incrementalVersion", deviceInfo.incrementalVersion);
            jsonDeviceInfo.put("manufacturer", deviceInfo.manufacturer);
            jsonDeviceInfo.put("networkOperator", deviceInfo.networkOperator);
            jsonDeviceInfo.put("osApiLevel", deviceInfo.osApiLevel);
            jsonDeviceInfo.put("osVersion", deviceInfo.osVersion);
            jsonDeviceInfo.put("processorVendor", deviceInfo.processorVendor);
            jsonDeviceInfo.put("product", deviceInfo.product);
            jsonDeviceInfo.put("ramSize", deviceInfo.ramSize);
            jsonDeviceInfo.put("screenResolution", deviceInfo.screenResolution);
            jsonDeviceInfo.put("sdk", deviceInfo.sdk);
            jsonDeviceInfo.put("timeZone", deviceInfo.timeZone);
            jsonDeviceInfo.put("language", deviceInfo.language);
            jsonObj.put("deviceInfo", jsonDeviceInfo);
        } catch (JSONException e) {
            Logger.error(e);
        }

        new RequestSender(context).sendRequest(" https://api.pushsdk.example/android/api/v1/updateVisit",
                "updateVisit", this, jsonObj);
    }


    /**
     * Dispatches in two steps: the request name is mapped to a code, then the code picks a branch.
     * For example "removeTags" maps to 2 and shares the tag branch, while an unknown name stays at
     * -1 and falls to default, doing nothing.
     */
    @Override
    public final void onResponse(String jsonResponse, String requestName) {
        Logger.info("jsonResponse======>" + jsonResponse);
        int i = -1;
        switch(requestName) {
            case "DeviceInfo":
                i = 0;
                break;
            case "addTags":
                i = 1;
                break;
            case "updateVisit":
                i = 5;
                break;
            case "getTags":
                i = 3;
                break;
            case "updateCampaignStats":
                i = 4;
                break;
            case "removeTags":
                i = 2;
                break;
            case "SenderId":
                i = 6;
                break;
            default:
                break;
        }
        switch(i) {
            // Stores the reply's data field under dataId, then forwards the whole reply text; a
            // parse failure is only logged, so the success callback still runs.
            case 0: try {
                if(jsonResponse != null) {
                    JSONObject rootJSON = new JSONObject(jsonResponse);
                    if(rootJSON.has("data")) {
                        String dataId = rootJSON.getString("data");

                        Logger.info("dataId======>" + dataId);
                        Preferences p = new Preferences(
                                appContext);
                        p.editor.putString("dataId",
                                dataId).commit();
                    }
                }
            } catch(Throwable t) {
                Logger.debug("RSACould not parse malformed JSON: \"" + jsonResponse + "\"");
            }
                Logger.info("jsonResponse======>" + jsonResponse);
                Logger.debug(jsonResponse);
                Logger.separator();
                if(callbacks !=null){
                    callbacks.onSuccess(jsonResponse);
                    return;
                }
                break;

            // All three tag replies pass the raw response text through unparsed.
            case 1:
            case 2:
            case 3:
                if(callbacks !=null){
                    callbacks.onSuccess(jsonResponse);
                    return;
                }
                break;

            // Campaign-stats and visit replies are ignored.
            case 4:
            case 5:
                return;

            case 6:
                if(jsonResponse != null) {
                    try {
                        JSONObject sendIDJSON = new JSONObject(jsonResponse);

                        // Expects a shape such as {"data":{"fcmDetails":{"senderId":"123"}}},
                        // which yields 123; any missing level throws into the catch below, so no
                        // token fetch starts.
                        String senderId = sendIDJSON.getJSONObject("data").getJSONObject("fcmDetails").getString("senderId");
                        Logger.info("senderId======>" + senderId);
                        // Fetch a token only if none is stored yet
                        if(new Preferences(appContext).getFcmToken() == null || new Preferences(appContext).getFcmToken().length() == 0) {
                            // The task runs in the background and ends by calling initSubscriber;
                            // when a token is already stored, neither happens here.
                            new FcmTokenTask().execute(senderId);
                        }
                        return;

                    } catch(Throwable t) {
                        Logger.debug("RSACould not parse malformed JSON: \"" + jsonResponse + "\"");
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * String.valueOf gives the error's text form, or "null" for a null error. With no callbacks
     * registered, only the warning is logged.
     */
    @Override
    public final void onError(String requestName, VolleyError volleyError) {

        if(callbacks !=null){
            callbacks.onFailure(String.valueOf(volleyError));
        }
        Logger.warn("onFailure : " + requestName);

    }

    /**
     * Holds the one setter of the shared callbacks field; a null argument clears it.
     */
    public final static class CallbackRegistry {

        public static void registerCallbacks(ValdeVikCallBacks valdeVikCallBacks) {
            Logger.info("In registerClient()");
            ValdeVikApi.callbacks = valdeVikCallBacks;
        }

    }


    /**
     * An inner, non-static class, so it reads appContext from the ValdeVikApi that started it.
     */
    final class FcmTokenTask extends AsyncTask<String, String, String> {

        /**
         * Takes the sender id as its only argument. The token call blocks on network I/O, which is
         * why it runs here off the main thread; any failure is logged and the empty string is
         * returned.
         */
        @Override
        protected String doInBackground(String... strings) {
            String fcmToken = "";

            try {

                FirebaseOptions gcmSenderOptions = new FirebaseOptions.Builder()
                        .setGcmSenderId(strings[0])
                        .setApplicationId("YOUR_APPLICATION_ID")
                        .setApiKey("YOUR_API_KEY")
                        .build();

                // Uses a named app so it does not collide with the default FirebaseApp.
                // Initializing the same name a second time throws IllegalStateException, so a
                // later run reuses the app.
                if (firebaseApp == null) {
                    firebaseApp = FirebaseApp.initializeApp(appContext,
                            gcmSenderOptions, "VALDEVIK_APP_NAME");
                }

                // The sender id is passed as the authorized entity and "FCM" as the scope.
                fcmToken = FirebaseInstanceId.getInstance(firebaseApp).getToken(strings[0], "FCM");

                Logger.info("FCM token value : " + fcmToken);

            } catch (IOException e) {
                Logger.error(e);
            } catch (Exception e) {
                Logger.error(e);
            }
            return fcmToken;
        }

        /**
         * Runs on the main thread. Only a non-empty token overwrites the stored one, so a failed
         * fetch keeps any earlier value, and initSubscriber runs in either case.
         */
        @Override
        protected void onPostExecute(String s) {

            Preferences preferences =
                    new Preferences(appContext);

            if (!TextUtils.isEmpty(s))
                preferences.editor.putString("fcmToken", s).commit();

            Logger.info("FCM_TOKEN======>" + preferences.getFcmToken());

            ValdeVikClass valdeVikClass = new ValdeVikClass();

            valdeVikClass.initSubscriber(appContext);
        }
    }
}
