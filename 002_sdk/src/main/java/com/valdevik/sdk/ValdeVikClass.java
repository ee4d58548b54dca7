/*
 * Sets up the push SDK and exposes its calls to the host app. getInstance keeps one shared
 * instance and the latest callback object in static fields. It stores the notification icon
 * resource and the API key from manifest meta-data in preferences, gathers device details into a
 * DeviceInfo that is saved as JSON, then posts a sender-id request and records an app visit.
 * initSubscriber reads that saved DeviceInfo back and posts it, with the token, key and email, as
 * a subscriber record. The tag, user-id and appVisit methods all go through the static
 * ServiceCalls, which is assigned only in getInstance, so getInstance must run first.
 */
package com.valdevik.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.valdevik.sdk.helpers.Utils;
import com.valdevik.sdk.push.ApiRequest;
import com.valdevik.sdk.push.DeviceInfo;
import com.valdevik.sdk.push.DeviceUtils;
import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.PreferenceStore;
import com.valdevik.sdk.push.ServiceCalls;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdeVikClass {
    private static ValdeVikClass valdeVikInstance;
    /**
     * Public and static so FirebaseDataReceiver can forward incoming notification payloads to the
     * host app; each getInstance call replaces it with the newest callbacks, even when the
     * instance already exists.
     */
    public static ValdeVikCallBacks valdeVikCallbacksInstance;
    /**
     * Shared by every method here; null until the first getInstance call and replaced with a fresh
     * object on every later one.
     */
    private static ServiceCalls serviceCalls;

    /**
     * Returns the same instance on every call but reruns the whole setup each time, so the icon,
     * key and device snapshot are rewritten and both network calls are made again. intDrawable is
     * a drawable resource id stored under notificationDrawableIcon.
     */
    public static ValdeVikClass getInstance(Context context, ValdeVikCallBacks valdeVikCallBacks, int intDrawable) {

        Logger.logEntry();
        valdeVikCallbacksInstance = valdeVikCallBacks;

        if (valdeVikInstance == null) {
            valdeVikInstance = new ValdeVikClass();    // initialize the instance if it is null
            Logger.logEntry();
        }

        PreferenceStore preferenceStore = new PreferenceStore(context);

        // commit() writes synchronously, so the value is saved before the requests below start.
        preferenceStore.editor.putInt("notificationDrawableIcon", intDrawable).commit();

        serviceCalls = new ServiceCalls();
        Logger.logInfo();

        String apiKey = "";
        try {
            Logger.logInfo();
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in. A
            // NameNotFoundException skips the putString below, leaving any earlier valdeVikApiKey
            // in place.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Logger.logInfo();
            Bundle bundle = applicationInfo.metaData;

            Logger.logInfo();

            // Read from a meta-data entry in the host app's manifest. If that entry, or all
            // meta-data, is absent, null is what gets stored.
            apiKey = bundle == null ? null : bundle.getString("true_push_api_key");

            Logger.logInfo();

            preferenceStore.editor.putString("valdeVikApiKey", apiKey).commit();

        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError();
        }

        DeviceUtils deviceUtils = new DeviceUtils();

        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();
        Logger.logInfo();

        // Snapshot of hardware, OS, package, storage, network and account details; fcmToken is
        // whatever the preference store holds at this moment.
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.deviceId = deviceUtils.getAndroidId(context);
        deviceInfo.deviceSerial = Build.SERIAL;
        deviceInfo.deviceModel = Build.MODEL;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.brand = Build.BRAND;
        deviceInfo.incrementalVersion = Build.VERSION.INCREMENTAL;
        deviceInfo.sdk = Build.VERSION.SDK;
        deviceInfo.osApiLevel = String.valueOf(Build.VERSION.SDK_INT);
        deviceInfo.processorVendor = Build.BOARD;
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.clientPackageName = context.getPackageName();
        deviceInfo.clientPackageVersion = deviceUtils.getPackageVersion(context, context.getPackageName());
        deviceInfo.screenResolution = deviceUtils.getScreenResolution(context);
        deviceInfo.internalMemory = DeviceUtils.getInternalMemory();
        deviceInfo.externalMemory = DeviceUtils.getExternalMemory();
        deviceInfo.networkType = deviceUtils.getNetworkType(context);
        deviceInfo.ramSize = DeviceUtils.getRamMemory();
        deviceInfo.timeZone = DeviceUtils.getTimeZone();
        deviceInfo.sdkVersion = "1.0.4";
        deviceInfo.networkOperator = deviceUtils.getMobileCarrier(context);
        deviceInfo.primaryEmail = deviceUtils.getPrimaryEmail(context);
        deviceInfo.fcmToken = preferenceStore.getFcmToken();
        String language = Locale.getDefault().getDisplayLanguage();
        deviceInfo.language = language;
        Gson gson = new Gson();
        // Serialized with Gson and stored as deviceInfoObject; the code below and initSubscriber
        // read the stored copy through getDeviceInfo rather than this local object.
        String json = gson.toJson(deviceInfo);
        preferenceStore.editor.putString("deviceInfoObject", json).commit();

        // The request below is handed serviceCalls, so it is given this context first.
        serviceCalls.context = context;

        Logger.logEntry();

        DeviceInfo deviceInfoObject = preferenceStore.getDeviceInfo();
        JSONObject jsonobj = new JSONObject();

        try {
            // A JSONException here leaves jsonobj partly filled, and the request below is still
            // sent with whatever keys were added.
            jsonobj.put("clientPackageName", deviceInfoObject.clientPackageName);

            jsonobj.put("valdeVikApiKey", preferenceStore.getApiKey());

        } catch (JSONException e) {
            Logger.logError();
        }

        Logger.logEntry();
        ApiRequest apiRequest = new ApiRequest(context);

        // The second argument labels the request kind; serviceCalls is passed along with the JSON
        // body.
        apiRequest.post(" https://push-api.example/android/api/v1/getSenderId", "SenderId", serviceCalls, jsonobj);

        // Runs straight after the post is started, without waiting for its result.
        serviceCalls.recordAppVisit(context);

        return valdeVikInstance;
    }

    /**
     * Posts the stored DeviceInfo as a subscriber record: identity fields at the top level plus a
     * nested deviceInfo object. It relies on getInstance having saved deviceInfoObject and set
     * serviceCalls, and it points serviceCalls at this context, replacing the one getInstance set.
     */
    public void initSubscriber(Context context) {

        serviceCalls.context = context;

        PreferenceStore preferenceStore = new PreferenceStore(context);
        Logger.logEntry();

        DeviceInfo deviceInfoObject = preferenceStore.getDeviceInfo();
        JSONObject jsonobj = new JSONObject();

        try {
            jsonobj.put("deviceId", deviceInfoObject.deviceId);

            jsonobj.put("clientPackageName", deviceInfoObject.clientPackageName);
            // Read fresh from preferences rather than from the snapshot, so a token saved after
            // getInstance ran is still sent.
            jsonobj.put("fcmToken", preferenceStore.getFcmToken());
            jsonobj.put("primaryEmail", deviceInfoObject.primaryEmail);
            jsonobj.put("valdeVikApiKey", preferenceStore.getApiKey());
            jsonobj.put("sdkVersion", deviceInfoObject.sdkVersion);

            // The nested object holds the hardware and environment fields, while deviceId, package
            // name, token, email, key and sdkVersion stay at the top level.
            JSONObject jsonobjDeviceInfoObject = new JSONObject();
            jsonobjDeviceInfoObject.put("clientPackageVersion", deviceInfoObject.clientPackageVersion);
            jsonobjDeviceInfoObject.put("networkType", deviceInfoObject.networkType);
            jsonobjDeviceInfoObject.put("brand", deviceInfoObject.brand);
            jsonobjDeviceInfoObject.put("deviceModel", deviceInfoObject.deviceModel);

            jsonobjDeviceInfoObject.put("deviceSerial", deviceInfoObject.deviceSerial);
            jsonobjDeviceInfoObject.put("internalMemory", deviceInfoObject.internalMemory);
            jsonobjDeviceInfoObject.put("externalMemory", deviceInfoObject.externalMemory);
            jsonobjDeviceInfoObject.put("incrementalVersion", deviceInfoObject.incrementalVersion);
            jsonobjDeviceInfoObject.put("manufacturer", deviceInfoObject.manufacturer);
            jsonobjDeviceInfoObject.put("networkOperator", deviceInfoObject.networkOperator);
            jsonobjDeviceInfoObject.put("osApiLevel", deviceInfoObject.osApiLevel);
            jsonobjDeviceInfoObject.put("osVersion", deviceInfoObject.osVersion);
            jsonobjDeviceInfoObject.put("processorVendor", deviceInfoObject.processorVendor);
            jsonobjDeviceInfoObject.put("product", deviceInfoObject.product);
            jsonobjDeviceInfoObject.put("ramSize", deviceInfoObject.ramSize);
            jsonobjDeviceInfoObject.put("screenResolution", deviceInfoObject.screenResolution);
            jsonobjDeviceInfoObject.put("sdk", deviceInfoObject.sdk);
            jsonobjDeviceInfoObject.put("timeZone", deviceInfoObject.timeZone);
            jsonobjDeviceInfoObject.put("language", deviceInfoObject.language);

            jsonobj.put("deviceInfo", jsonobjDeviceInfoObject);

        } catch (JSONException e) {
            // As in getInstance, the partly built body is still posted below after a
            // JSONException.
            Logger.logError();
        }


        Logger.logEntry();
        ApiRequest apiRequest = new ApiRequest(context);

        // Unlike the sender-id request in getInstance, this one is labelled DeviceInfo.
        apiRequest.post(" https://push-api.example/android/api/v1/addSubscriber", "DeviceInfo", serviceCalls, jsonobj);

    }

    /**
     * The request type from Utils selects the request kind: ADD_TAGS, REMOVE_TAGS, GET_TAGS or
     * ADD_USER_ID. These four wrappers differ only in that type.
     */
    public void addTags(Context context, ValdeVikCallBacks valdeVikCallBacks, Object data) {
        serviceCalls.sendTagRequest(context, valdeVikCallBacks, Utils.ADD_TAGS, data);
    }

    public void addUserIds(Context context, ValdeVikCallBacks valdeVikCallBacks, Object data) {
        serviceCalls.sendTagRequest(context, valdeVikCallBacks, Utils.ADD_USER_ID, data);
    }

    public void removeTags(Context context, ValdeVikCallBacks valdeVikCallBacks, Object data) {
        serviceCalls.sendTagRequest(context, valdeVikCallBacks, Utils.REMOVE_TAGS, data);
    }

    public void getTags(Context context, ValdeVikCallBacks valdeVikCallBacks) {
        // GET_TAGS carries no payload, so null is passed as the data.
        serviceCalls.sendTagRequest(context, valdeVikCallBacks, Utils.GET_TAGS, null);
    }

    /**
     * Records a visit without repeating the rest of the setup; it needs serviceCalls from an
     * earlier getInstance.
     */
    public void appVisit(Context context) {
        serviceCalls.recordAppVisit(context);
    }

}
