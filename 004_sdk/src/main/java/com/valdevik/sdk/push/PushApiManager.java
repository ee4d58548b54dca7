/*
 * Sends the SDK's push-service requests through ApiRequest and handles their replies by tag.
 * fetchSenderId asks for a sender id. If its reply arrives and no FCM token is stored yet,
 * FcmTokenTask fetches one through a separately named FirebaseApp, saves it in CredentialsStore
 * and then calls ValdeVikClass.initSubscriber. manageTags, updateCampaignStats and updateVisit
 * build their parameters from the stored device info, token and api key. Replies and errors pass
 * through onResponse and onError, which report to the static callbacks field set by
 * ClientRegistrar. A reply tagged DeviceInfo also stores the data id and calls updateVisit, but
 * only while the isUpdateVisitCalled flag is not yet set.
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

public final class PushApiManager implements ApiResponseListener {

    /**
     * Base for every endpoint; each request appends its endpoint name to this string, for example
     * PUSH_REQUEST_URL + "addTags".
     */
    private static final String PUSH_REQUEST_URL = " https://lab.pushservice.example/android/api/v1/";

    /** One app of its name per process: initialized by the first token fetch, reused by later ones. */
    static FirebaseApp firebaseApp;
    /**
     * Set only by fetchSenderId. onResponse and FcmTokenTask read it to open CredentialsStore, so
     * the DeviceInfo and SenderId branches rely on fetchSenderId having run on this same instance.
     */
    public Context context;
    /**
     * Static, so every instance shares it: the last registered callbacks receive responses and
     * errors for all requests, whichever instance sent them; a tag reply or error registers its own
     * call's callbacks again before it is handled.
     */
    public static ValdeVikCallBacks callbacks = null;

    /**
     * Posts the package name and api key to getSenderId under the tag SenderId, with this instance
     * as the listener, so the reply is handled in the SenderId branch of onResponse.
     */
    public final void fetchSenderId(Context context) {
        this.context = context;
        CredentialsStore credentialsStore = new CredentialsStore(context);
        // Passes the static callbacks field back to registerClient, which assigns it to itself and
        // only logs, so the field keeps its current value.
        ClientRegistrar.registerClient(callbacks);
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();
        JSONObject jsonParams = new JSONObject();

        try {
            // Here the package name comes from the stored DeviceInfo; the other requests use
            // context.getPackageName().
            jsonParams.put("clientPackageName", deviceInfo.clientPackageName);
            jsonParams.put("valdeVikApiKey", credentialsStore.getApiKey());

        } catch (JSONException e) {
            // A JSON failure is only logged, and the request still goes out with whatever keys
            // were added before the failure.
            Logger.logException(e);
        }
        Logger.log("jsonParams======>" + jsonParams.optString("clientPackageName"));
        // The listener is this instance, not a wrapper, so no callbacks are registered again when
        // the reply arrives.
        new ApiRequest(context).send(PUSH_REQUEST_URL + "getSenderId", "SenderId", this, jsonParams);
    }

    // requestType: Utils.ADD_TAGS, REMOVE_TAGS, GET_TAGS or ADD_USER_ID
    public final void manageTags(Context context, ValdeVikCallBacks callbacks, Integer requestType, Object value) {

        // Sets the shared field now, so this call's callbacks hold it from the moment the request
        // is built until another call replaces them.
        ClientRegistrar.registerClient(callbacks);
        // A reply to this request reaches these callbacks, even when a later call has registered
        // others.
        final ValdeVikCallBacks requestCallbacks = callbacks;
        // Each reply or error first puts requestCallbacks back into the static field and then runs
        // the common onResponse or onError with the same tag, so addTags, removeTags and getTags
        // replies end in callbacks.onSuccess.
        ApiResponseListener listener = new ApiResponseListener() {
            @Override
            public void onResponse(String jsonResponce, String tag) {
                ClientRegistrar.registerClient(requestCallbacks);
                PushApiManager.this.onResponse(jsonResponce, tag);
            }

            @Override
            public void onError(String errorMsg, VolleyError error) {
                ClientRegistrar.registerClient(requestCallbacks);
                PushApiManager.this.onError(errorMsg, error);
            }
        };

        // The token, api key and device id are read fresh from preferences on every call, so
        // values saved after this manager was created are used.
        CredentialsStore credentialsStore = new CredentialsStore(context);
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("deviceId", deviceInfo.deviceId);
            jsonParams.put("clientPackageName", context.getPackageName());
            jsonParams.put("fcmToken", credentialsStore.getFcmToken());
            jsonParams.put("valdeVikApiKey", credentialsStore.getApiKey());
            // ADD_USER_ID sends userId to the addTags endpoint with the addTags tag, so its reply
            // reaches callbacks as an addTags result. Other types build the parameters but send
            // nothing.
            if (requestType == Utils.ADD_TAGS || requestType == Utils.REMOVE_TAGS) {
                // The value is put as given; a null value removes the key instead of storing JSON
                // null.
                jsonParams.put("tags", value);
            }
            if (requestType == Utils.ADD_USER_ID) {
                jsonParams.put("userId", value);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }

        // requestType is unboxed here, as it was in the comparisons above, so a null requestType
        // throws NullPointerException before any request is sent.
        switch (requestType) {
            case Utils.ADD_TAGS:
                new ApiRequest(context).send(PUSH_REQUEST_URL + "addTags", "addTags", listener, jsonParams);
                break;

            case Utils.REMOVE_TAGS:
                new ApiRequest(context).send(PUSH_REQUEST_URL + "removeTags", "removeTags", listener, jsonParams);
                break;

            case Utils.GET_TAGS:
                new ApiRequest(context).send(PUSH_REQUEST_URL + "getTags", "getTags", listener, jsonParams);
                break;
            case Utils.ADD_USER_ID:
                new ApiRequest(context).send(PUSH_REQUEST_URL + "addTags", "addTags", listener, jsonParams);
                break;

            default:
                break;
        }
    }


    /**
     * Posts a campaign event tagged updateCampaignStats with this instance as the listener.
     * onResponse takes no action for that tag, so only a failure reaches the callbacks, through
     * onError.
     */
    public final void updateCampaignStats(Context context, JSONObject campaignData, String event, String eventType) {
        CredentialsStore credentialsStore = new CredentialsStore(context);
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("deviceId", deviceInfo.deviceId);
            jsonParams.put("clientPackageName", context.getPackageName());
            jsonParams.put("fcmToken", credentialsStore.getFcmToken());
            jsonParams.put("valdeVikApiKey", credentialsStore.getApiKey());
            jsonParams.put("campaignData", campaignData);
            jsonParams.put("event", event);
            jsonParams.put("eventType", eventType);
            // subscriberId is the dataId saved from a DeviceInfo reply, or empty if none has been
            // stored yet.
            jsonParams.put("subscriberId", credentialsStore.getDataId());
        } catch (JSONException e) {
            Logger.logException(e);
        }
        // This is a separate try block, so a failure while building deviceInfo still leaves the
        // top-level keys above in the request.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("primaryEmail", deviceInfo.primaryEmail);
            jsonObject.put("sdkVersion", deviceInfo.sdkVersion);
            jsonObject.put("clientPackageVersion", deviceInfo.clientPackageVersion);
            jsonObject.put("networkType", deviceInfo.networkType);
            jsonObject.put("brand", deviceInfo.brand);
            jsonObject.put("deviceModel", deviceInfo.deviceModel);
            jsonObject.put("deviceSerial", deviceInfo.deviceSerial);
            jsonObject.put("internalMemory", deviceInfo.internalMemory);
            jsonObject.put("externalMemory", deviceInfo.externalMemory);
            jsonObject.put("incrementalVersion", deviceInfo.incrementalVersion);
            jsonObject.put("manufacturer", deviceInfo.manufacturer);
            jsonObject.put("networkOperator", deviceInfo.networkOperator);
            jsonObject.put("osApiLevel", deviceInfo.osApiLevel);
            jsonObject.put("osVersion", deviceInfo.osVersion);
            jsonObject.put("processorVendor", deviceInfo.processorVendor);
            jsonObject.put("product", deviceInfo.product);
            jsonObject.put("ramSize", deviceInfo.ramSize);
            jsonObject.put("screenResolution", deviceInfo.screenResolution);
            jsonObject.put("sdk", deviceInfo.sdk);
            jsonObject.put("timeZone", deviceInfo.timeZone);
            jsonObject.put("language", deviceInfo.language);

            // The nested object is attached only after every field was put; a failure partway
            // drops the whole deviceInfo object.
            jsonParams.put("deviceInfo", jsonObject);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        new ApiRequest(context).send(PUSH_REQUEST_URL + "updateCampaignStats", "updateCampaignStats", this, jsonParams);
    }


    /**
     * Reports a visit with visit=true and the same nested deviceInfo object as
     * updateCampaignStats. onResponse takes no action on the updateVisit tag, so only onError
     * reaches the callbacks.
     */
    public final void updateVisit(Context context) {
        CredentialsStore credentialsStore = new CredentialsStore(context);

        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("deviceId", deviceInfo.deviceId);
            jsonParams.put("clientPackageName", context.getPackageName());
            jsonParams.put("fcmToken", credentialsStore.getFcmToken());
            // Here the api key is sent under "platformId", not "valdeVikApiKey".
            jsonParams.put("platformId", credentialsStore.getApiKey());
            jsonParams.put("visit", true);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("primaryEmail", deviceInfo.primaryEmail);
            jsonObject.put("sdkVersion", deviceInfo.sdkVersion);
            jsonObject.put("clientPackageVersion", deviceInfo.clientPackageVersion);
            jsonObject.put("networkType", deviceInfo.networkType);
            jsonObject.put("brand", deviceInfo.brand);
            jsonObject.put("deviceModel", deviceInfo.deviceModel);
            jsonObject.put("deviceSerial", deviceInfo.deviceSerial);
            jsonObject.put("internalMemory", deviceInfo.internalMemory);
            jsonObject.put("externalMemory", deviceInfo.externalMemory);
            jsonObject.put("incrementalVersion", deviceInfo.incrementalVersion);
            jsonObject.put("manufacturer", deviceInfo.manufacturer);
            jsonObject.put("networkOperator", deviceInfo.networkOperator);
            jsonObject.put("osApiLevel", deviceInfo.osApiLevel);
            jsonObject.put("osVersion", deviceInfo.osVersion);
            jsonObject.put("processorVendor", deviceInfo.processorVendor);
            jsonObject.put("product", deviceInfo.product);
            jsonObject.put("ramSize", deviceInfo.ramSize);
            jsonObject.put("screenResolution", deviceInfo.screenResolution);
            jsonObject.put("sdk", deviceInfo.sdk);
            jsonObject.put("timeZone", deviceInfo.timeZone);
            jsonObject.put("language", deviceInfo.language);
            // As in updateCampaignStats, any failure while filling the nested object leaves
            // deviceInfo out of the request.
            jsonParams.put("deviceInfo", jsonObject);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        new ApiRequest(context).send(PUSH_REQUEST_URL + "updateVisit", "updateVisit", this, jsonParams);
    }

    /**
     * Handles a reply according to the tag that was passed to ApiRequest.send; a tag with no case
     * does nothing. Every branch that reports success passes the raw response string, not parsed
     * JSON.
     */
    @Override
    public final void onResponse(String jsonResponce, String tag) {
        Logger.log("jsonResponse======>" + jsonResponce);

        switch (tag) {

            case "DeviceInfo":
                // A null reply skips parsing but still reaches callbacks.onSuccess(null) below.
                if (jsonResponce != null) {
                    try {
                        JSONObject response = new JSONObject(jsonResponce);
                        // The data key is optional; without it the stored dataId keeps its
                        // previous value.
                        if (response.has("data")) {

                            String dataId = response.getString("data");
                            Logger.log("dataId======>" + dataId);
                            CredentialsStore credentialsStore = new CredentialsStore(context);
                            credentialsStore.editor.putString("dataId", dataId).commit();

                        }
                        // getString throws JSONException when status_code is absent, and the catch
                        // below swallows it; by then the dataId write above has already been
                        // committed.
                        if (response.getString("status_code").equalsIgnoreCase("SUCCESS") &&
                                !new CredentialsStore(context).prefs.getBoolean("isUpdateVisitCalled", false)) {
                            Logger.log("jsonResponse123======>  UpdateVisit call");
                            // The flag is written only after updateVisit returns, so an exception
                            // from updateVisit leaves the flag unset and a later successful
                            // DeviceInfo reply tries again.
                            updateVisit(context);
                            new CredentialsStore(context).editor.putBoolean("isUpdateVisitCalled", true).commit();
                        }
                    } catch (Throwable ex) {
                        // Any failure in this block ends here and is only logged; the callbacks
                        // are still told of success below.
                        Logger.logDebug("RSACould not parse malformed JSON: \"" + jsonResponce + "\"");
                    }
                }
                Logger.log("jsonResponse123======>" + jsonResponce);
                Logger.logDebug(jsonResponce);
                Logger.logSeparator();
                if (callbacks != null) {
                    callbacks.onSuccess(jsonResponce);
                }
                break;

            case "removeTags":
                if (callbacks != null) {
                    callbacks.onSuccess(jsonResponce);
                }
                break;
            case "addTags":
                if (callbacks != null) {
                    callbacks.onSuccess(jsonResponce);
                }
                break;
            case "getTags":
                if (callbacks != null) {
                    callbacks.onSuccess(jsonResponce);
                }
                break;
            // Replies to stats and visit updates are only logged at the top of this method and are
            // not passed on.
            case "updateCampaignStats":

                break;
            case "updateVisit":

                break;
            case "SenderId":
                // Expects the path data.fcmDetails.senderId; if any level is missing,
                // getJSONObject or getString throws, the failure is logged, and no token task
                // starts. The callbacks are not told of this reply either way.
                if (jsonResponce != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResponce);
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONObject fcmDetails = dataObject.getJSONObject("fcmDetails");
                        String senderId = fcmDetails.getString("senderId");
                        Logger.log("senderId======>" + senderId);
                        String fcmToken = new CredentialsStore(context).getFcmToken();
                        // A token is fetched only when none is stored, so a later sender id does
                        // not replace a saved token.
                        if (fcmToken == null || fcmToken.length() == 0) {
                            // Runs in the background. It passes exactly one argument, which is the
                            // only one doInBackground reads.
                            new FcmTokenTask().execute(senderId);
                        }
                    } catch (Throwable ex) {
                        Logger.logDebug("RSACould not parse malformed JSON: \"" + jsonResponce + "\"");
                    }
                }
                break;
        }
    }

    /**
     * Callbacks receive String.valueOf(error), which is "null" for a null error; errorMsg goes
     * only to the log.
     */
    @Override
    public final void onError(String errorMsg, VolleyError error) {
        if (callbacks != null) {
            callbacks.onFailure(String.valueOf(error));
        }
        Logger.logError("onFailure : " + errorMsg);
    }

    public static final class ClientRegistrar {

        /**
         * Only writes the static field; passing null clears it, and later replies and errors then
         * reach no callbacks.
         */
        public static void registerClient(ValdeVikCallBacks valdeVikCallBacks) {

            Logger.log("In registerClient()");
            callbacks = valdeVikCallBacks;
        }


    }

    /**
     * An inner class, not static, because both the background step and onPostExecute read the
     * outer context. The manager must therefore have its context set before execute.
     */
    final class FcmTokenTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... senderId) {
            // Starts empty, so any failure returns an empty token, which onPostExecute does not
            // store.
            String fcmToken = "";
            try {
                FirebaseOptions fcmOptions = new FirebaseOptions.Builder()
                        .setGcmSenderId(senderId[0])
                        .setApplicationId("VALDEVIK_ID")
                        .setApiKey("VALDEVIK_KEY")
                        .build();
                // Initializing the same app name twice in one process throws
                // IllegalStateException, so a later run reuses the app.
                if (firebaseApp == null) {
                    firebaseApp = FirebaseApp.initializeApp(context, fcmOptions, "VALDEVIK_APP_NAME");
                }
                // getToken blocks on the network, which is why it runs in doInBackground rather
                // than on the main thread.
                fcmToken = FirebaseInstanceId.getInstance(firebaseApp).getToken(senderId[0], "FCM");

                Logger.log("FCM token value : " + fcmToken);
            } catch (IOException ex) {
                Logger.logException(ex);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return fcmToken;
        }

        @Override
        protected void onPostExecute(String s) {
            CredentialsStore credentialsStore = new CredentialsStore(context);
            // An empty result keeps any token already stored, but initSubscriber below runs in
            // either case.
            if (!TextUtils.isEmpty(s)) {
                credentialsStore.editor.putString("fcmToken", s).commit();
            }
            Logger.log("FCM_TOKEN======>" + credentialsStore.getFcmToken());
            new ValdeVikClass().initSubscriber(context);
        }
    }
}
