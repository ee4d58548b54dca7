/*
 * Sends the SDK's JSON requests through JsonRequestSender and handles their replies in onResponse,
 * which switches on the tag each request was sent under. fetchSenderId starts the token flow: the
 * SenderId reply gives a sender id, and when no token is stored, FcmTokenTask gets a Firebase
 * token for it, saves it and calls initSubscriber. A DeviceInfo reply stores the returned data id
 * and, on the first success, sends one visit request. Tag replies are passed to the static
 * callbacks, while stats and visit replies are only logged. Request bodies are read from
 * CredentialsStore, so its device info and keys must be stored before any of these calls.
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

public final class PushApiClient implements ResponseListener {
    /**
     * Static, so the callbacks from the most recent caller receive every later reply and error,
     * from any instance; a tag reply or error sets them back to its own call's callbacks first.
     */
    public static ValdeVikCallBacks callbacks;
    /**
     * Set by fetchSenderId in this code; onResponse reads it for the SenderId and DeviceInfo
     * replies, and FcmTokenTask reads it too, so it must be set on the instance that gets those
     * replies.
     */
    public Context context;
    /** One app of its name per process: initialized by the first token fetch, reused by later ones. */
    static FirebaseApp firebaseApp;
    
    public final void fetchSenderId(Context context) {
        this.context = context;
        CredentialsStore credentialsStore = new CredentialsStore(context);
        Logger.debug();
        
        // The body sends the package name stored in DeviceInfo and the stored API key; a JSON
        // failure is logged and the partial body is still sent.
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("clientPackageName", deviceInfo.clientPackageName);
            jsonParams.put("valdeVikApiKey", credentialsStore.getApiKey());
        }
        catch (JSONException e) {
            Logger.error();
        }
        Logger.debug();
        // The reply arrives tagged SenderId, which onResponse maps to case 6.
        new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/getSenderId", "SenderId", this, jsonParams);
    }
    
    /**
     * reqtype is a request type from Utils: ADD_TAGS, REMOVE_TAGS, GET_TAGS, or ADD_USER_ID, which
     * sends tag as userId. Any other value builds the body but sends nothing. reqtype must not be
     * null, because comparing it with int constants unboxes it.
     */
    public final void sendTagRequest(Context context, ValdeVikCallBacks valdeVikCallBacks, Integer reqtype, Object tag) {
        Logger.debug();
        callbacks = valdeVikCallBacks;
        // A reply to this request reaches these callbacks, even when a later call has replaced the
        // shared ones.
        final ValdeVikCallBacks requestCallbacks = valdeVikCallBacks;
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponse(String response, String method) {
                callbacks = requestCallbacks;
                PushApiClient.this.onResponse(response, method);
            }

            @Override
            public void onError(VolleyError error) {
                callbacks = requestCallbacks;
                PushApiClient.this.onError(error);
            }
        };
        
        CredentialsStore credentialsStore = new CredentialsStore(context);
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();
        // Every tag body carries the identity fields; a null deviceId is left out, since
        // JSONObject.put drops a key whose value is null.
        JSONObject tagJsonObject = new JSONObject();
        try {
            tagJsonObject.put("deviceId", deviceInfo.deviceId);
            tagJsonObject.put("clientPackageName", context.getPackageName());
            tagJsonObject.put("fcmToken", credentialsStore.getFcmToken());
            tagJsonObject.put("valdeVikApiKey", credentialsStore.getApiKey());
            // For GET_TAGS the body carries only the identity fields.
            if (reqtype == Utils.ADD_TAGS || reqtype == Utils.REMOVE_TAGS) {
                tagJsonObject.put("tags", tag);
            }
            if (reqtype == Utils.ADD_USER_ID) {
                tagJsonObject.put("userId", tag);
            }
        }
        catch (JSONException e) {
            Logger.error();
        }
        // Unboxes reqtype; each case builds its own sender, and the reply goes to the wrapper
        // listener rather than to this instance.
        switch (reqtype) {
            case Utils.ADD_TAGS: {
                new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/addTags", "addTags", listener, tagJsonObject);
                break;
            }
            
            case Utils.REMOVE_TAGS: {
                new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/removeTags", "removeTags", listener, tagJsonObject);
                break;
            }
            
            case Utils.GET_TAGS: {
                new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/getTags", "getTags", listener, tagJsonObject);
                break;
            }
            
            // A user id goes to the add-tags endpoint under the addTags tag, so its reply is
            // handled like an add-tags reply and reaches onSuccess.
            case Utils.ADD_USER_ID: {
                new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/addTags", "addTags", listener, tagJsonObject);
            }
        }
    }
    
    /**
     * Posts a campaign event, such as event view with eventType default from NotificationDisplay,
     * along with identity fields and a snapshot of the device.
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
            // The data id saved from a DeviceInfo reply; it is empty until such a reply has
            // arrived.
            jsonParams.put("subscriberId", credentialsStore.getDataId());
            
        }
        catch (JSONException e) {
            Logger.error();
        }
        // A separate try block, so a failure while building the device snapshot still sends the
        // identity and event fields, and the reverse.
        try {
            JSONObject deviceInfoParams = new JSONObject();
            deviceInfoParams.put("primaryEmail", deviceInfo.primaryEmail);
            deviceInfoParams.put("sdkVersion", deviceInfo.sdkVersion);
            deviceInfoParams.put("clientPackageVersion", deviceInfo.clientPackageVersion);
            deviceInfoParams.put("networkType", deviceInfo.networkType);
            deviceInfoParams.put("brand", deviceInfo.brand);
            deviceInfoParams.put("deviceModel", deviceInfo.deviceModel);
            deviceInfoParams.put("deviceSerial", deviceInfo.deviceSerial);
            deviceInfoParams.put("internalMemory", deviceInfo.internalMemory);
            deviceInfoParams.put("externalMemory", deviceInfo.externalMemory);
            deviceInfoParams.put("incrementalVersion", deviceInfo.incrementalVersion);
            deviceInfoParams.put("manufacturer", deviceInfo.manufacturer);
            deviceInfoParams.put("networkOperator", deviceInfo.networkOperator);
            deviceInfoParams.put("osApiLevel", deviceInfo.osApiLevel);
            deviceInfoParams.put("osVersion", deviceInfo.osVersion);
            deviceInfoParams.put("processorVendor", deviceInfo.processorVendor);
            deviceInfoParams.put("product", deviceInfo.product);
            deviceInfoParams.put("ramSize", deviceInfo.ramSize);
            deviceInfoParams.put("screenResolution", deviceInfo.screenResolution);
            deviceInfoParams.put("sdk", deviceInfo.sdk);
            deviceInfoParams.put("timeZone", deviceInfo.timeZone);
            deviceInfoParams.put("language", deviceInfo.language);
            deviceInfoParams.put("sdkVersion", deviceInfo.sdkVersion);
            // The ad id is read from preferences, not from DeviceInfo.
            deviceInfoParams.put("adId", credentialsStore.getAdId());
            deviceInfoParams.put("serviceVersion", "v1");
            jsonParams.put("deviceInfo", deviceInfoParams);
        }
        catch (JSONException e) {
            Logger.error();
        }
        // The reply maps to case 4, which only breaks, so a stats request reaches the callbacks
        // only through onError.
        new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/updateCampaignStats", "updateCampaignStats", this, jsonParams);
    }
    
    /**
     * Posts a visit marker with the same device snapshot as updateCampaignStats; here the API key
     * is sent under platformId instead of valdeVikApiKey.
     */
    public final void updateVisit(Context context) {
        CredentialsStore credentialsStore = new CredentialsStore(context);
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceInfo.deviceId);
            jsonObject.put("clientPackageName", context.getPackageName());
            jsonObject.put("fcmToken", credentialsStore.getFcmToken());
            jsonObject.put("platformId", credentialsStore.getApiKey());
            jsonObject.put("visit", true);
        }
        catch (JSONException e) {
            Logger.error();
        }
        try {
            JSONObject deviceInfoParams = new JSONObject();
            deviceInfoParams.put("primaryEmail", deviceInfo.primaryEmail);
            deviceInfoParams.put("sdkVersion", deviceInfo.sdkVersion);
            deviceInfoParams.put("clientPackageVersion", deviceInfo.clientPackageVersion);
            deviceInfoParams.put("networkType", deviceInfo.networkType);
            deviceInfoParams.put("brand", deviceInfo.brand);
            deviceInfoParams.put("deviceModel", deviceInfo.deviceModel);
            deviceInfoParams.put("deviceSerial", deviceInfo.deviceSerial);
            deviceInfoParams.put("internalMemory", deviceInfo.internalMemory);
            deviceInfoParams.put("externalMemory", deviceInfo.externalMemory);
            deviceInfoParams.put("incrementalVersion", deviceInfo.incrementalVersion);
            deviceInfoParams.put("manufacturer", deviceInfo.manufacturer);
            deviceInfoParams.put("networkOperator", deviceInfo.networkOperator);
            deviceInfoParams.put("osApiLevel", deviceInfo.osApiLevel);
            deviceInfoParams.put("osVersion", deviceInfo.osVersion);
            deviceInfoParams.put("processorVendor", deviceInfo.processorVendor);
            deviceInfoParams.put("product", deviceInfo.product);
            deviceInfoParams.put("ramSize", deviceInfo.ramSize);
            deviceInfoParams.put("screenResolution", deviceInfo.screenResolution);
            deviceInfoParams.put("sdk", deviceInfo.sdk);
            deviceInfoParams.put("timeZone", deviceInfo.timeZone);
            deviceInfoParams.put("language", deviceInfo.language);
            deviceInfoParams.put("sdkVersion", deviceInfo.sdkVersion);
            deviceInfoParams.put("adId", credentialsStore.getAdId());
            deviceInfoParams.put("serviceVersion", "v1");
            jsonObject.put("deviceInfo", deviceInfoParams);
        }
        catch (JSONException e) {
            Logger.error();
        }
        // Tagged updateVisit, which onResponse maps to case 5 and ignores.
        new JsonRequestSender(context).sendJsonRequest("https://sdk.notifyvendor.example/android/api/v1/updateVisit", "updateVisit", this, jsonObject);
    }
    
    @Override
    public final void onResponse(String response, String method) {
        Logger.debug();
        String fcmSenderId = null;
        int responseType = -1;
        // Maps the tag to a number first; an unknown tag leaves -1, which matches no case, so the
        // reply is dropped without any callback.
        switch (method) {
            case "DeviceInfo": {
                responseType = 0;
                break;
            }
            case "addTags": {
                responseType = 1;
                break;
            }
            case "updateVisit": {
                responseType = 5;
                break;
            }
            case "getTags": {
                responseType = 3;
                break;
            }
            case "updateCampaignStats": {
                responseType = 4;
                break;
            }
            case "removeTags": {
                responseType = 2;
                break;
            }
            case "SenderId": {
                responseType = 6;
                break;
            }
        }
        switch (responseType) {
            case 6: {
                if (response != null) {
                    try {
                        // Expects data.fcmDetails.senderId in the reply; if any level is missing,
                        // the throw is caught and logged, and no token fetch starts.
                        fcmSenderId = new JSONObject(response).getJSONObject("data").getJSONObject("fcmDetails").getString("senderId");
                        Logger.debug();
                        // A token is fetched only when none is stored, so a stored token is kept
                        // and this reply ends here.
                        if (new CredentialsStore(context).getFcmToken() == null || new CredentialsStore(context).getFcmToken().length() == 0) {
                            // The token call blocks, so it runs on an AsyncTask, and its result is
                            // handled in onPostExecute on the main thread.
                            new FcmTokenTask().execute(fcmSenderId);
                        }
                    }
                    catch (Throwable ex) {
                        Logger.info();
                    }
                }
                break;
            }
            
            case 5:
            case 4: {
                break;
            }
            
            case 0: {
                if (response != null) {
                    try {
                        // Processing Json Response
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("data")) {
                            // Stored as dataId and later sent as subscriberId with campaign stats.
                            String dataId = jsonObject.getString("data");
                            Logger.debug();
                            new CredentialsStore(context).editor.putString("dataId", dataId).commit();
                        }
                        // A missing status_code throws and skips the visit step, but the callback
                        // below still runs.
                        String statusCode = jsonObject.getString("status_code");
                        if (statusCode.equalsIgnoreCase("SUCCESS")) {
                            // The flag is kept in preferences, so the first SUCCESS sends
                            // updateVisit and later successes skip it until the preferences are
                            // cleared.
                            boolean isUpdateVisitCalled = new CredentialsStore(context).prefs.getBoolean("isUpdateVisitCalled", false);
                            if (!isUpdateVisitCalled) {
                                Logger.debug();
                                updateVisit(context);
                                // The flag is set once the request is queued, without waiting for
                                // its reply, so a failed visit request is not sent again.
                                new CredentialsStore(context).editor.putBoolean("isUpdateVisitCalled", true).commit();
                            }
                        }
                    }
                    catch (Throwable ex) {
                        Logger.info();
                        
                    }
                }
                Logger.debug();
                Logger.info();
                Logger.verbose();
                // The raw reply text is passed on, whether or not it parsed.
                if (callbacks != null) {
                    callbacks.onSuccess(response);
                }
                break;
            }
            
            case 3:
            case 2:
            case 1: {
                if (callbacks != null) {
                    callbacks.onSuccess(response);
                }
                break;
            }
            
        }
        
    }
    
    @Override
    public final void onError(VolleyError error) {
        // Failures of stats, visit and sender-id requests reach the callbacks as well, although
        // their replies never do; the error is passed as its string form.
        if (callbacks != null) {
            callbacks.onFailure(String.valueOf(error));
        }
        Logger.warn();
    }
    
    /**
     * Gets a Firebase token for a sender id off the main thread, then saves it and continues
     * subscriber setup on the main thread.
     */
    final class FcmTokenTask extends AsyncTask<String, String, String> {
        @Override
        protected final String doInBackground(String... params) {
            String fcmToken = "";
            try {
                // params[0] is the sender id from the SenderId reply; the application id and API
                // key are fixed strings.
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setGcmSenderId(params[0])
                        .setApplicationId("YOUR_APPLICATION_ID")
                        .setApiKey("YOUR_API_KEY")
                        .build();
                // initializeApp throws when an app with this name already exists in the process,
                // so a later run reuses the app.
                if (firebaseApp == null) {
                    firebaseApp = FirebaseApp.initializeApp(context, options, "VALDEVIK_APP_NAME");
                }
                // getToken blocks on the network; on any exception, the empty string is returned
                // and nothing is saved.
                fcmToken = FirebaseInstanceId.getInstance(firebaseApp).getToken(params[0], "FCM");
                Logger.debug();
                
            }
            catch (IOException e) {
                Logger.error();
            }
            catch (Exception e) {
                Logger.error();
            }
            return fcmToken;
        }
        
        @Override
        protected final void onPostExecute(String s) {
            CredentialsStore credentialsStore = new CredentialsStore(context);
            
            // An empty result leaves the stored token unchanged, yet initSubscriber below still
            // runs, so subscriber setup continues without a token.
            if (!TextUtils.isEmpty(s)) {
                credentialsStore.editor.putString("fcmToken", s).commit();
            }
            Logger.debug();
            new ValdeVikClass().initSubscriber(context);
        }
    }
}
