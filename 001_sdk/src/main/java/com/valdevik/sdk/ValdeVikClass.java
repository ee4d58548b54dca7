/*
 * Sets up the push SDK and sends its first requests. getInstance keeps a single ValdeVikClass but
 * reruns the full setup on every call: it stores the callback and icon, reads the API key from the
 * manifest, builds a DeviceInfo and saves it as JSON in Preferences, requests a sender id, and
 * records a visit. The instance methods send through the static ValdeVikApi that the latest
 * getInstance created, so getInstance has to run before initSubscriber, appVisit or any tag
 * method. Preferences carries the API key, token and device JSON between these steps and across
 * calls.
 */
package com.valdevik.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.valdevik.sdk.helpers.Utils;
import com.valdevik.sdk.push.DeviceInfo;
import com.valdevik.sdk.push.DeviceUtils;
import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.Preferences;
import com.valdevik.sdk.push.RequestSender;
import com.valdevik.sdk.push.ValdeVikApi;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdeVikClass {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static ValdeVikClass valdeVikInstance = null;
    /**
     * Replaced on every getInstance call and never reset, so the instance methods always use the
     * one from the latest setup.
     */
    private static ValdeVikApi serviceCalls;
    /**
     * Read directly by FirebaseDataReceiver and NotificationEventReceiver, which check it for
     * null. Each getInstance call overwrites it, and a null argument clears it.
     */
    public static ValdeVikCallBacks valdeVikCallbacksInstance;

    /**
     * Only the singleton object survives an earlier call. The icon, API key, device JSON, sender
     * id request and visit update are all redone each time, so calling this repeatedly repeats the
     * network requests.
     */
    public static ValdeVikClass getInstance(Context context, ValdeVikCallBacks valdeVikCallBacks, int customIconDrawable) {
        Logger.log("In getInstance()");
        valdeVikCallbacksInstance = valdeVikCallBacks;
        if(valdeVikInstance == null) {
            valdeVikInstance = new ValdeVikClass();
            Logger.log("New ValdeVik Instance Created...");
        }
        Preferences session = new Preferences(context);
        // commit() writes synchronously, so the icon id is stored before the steps below read from
        // Preferences.
        session.editor.putInt("notificationDrawableIcon", customIconDrawable).commit();

        // A fresh ValdeVikApi on every call; instance methods always use the one from the latest
        // call.
        serviceCalls = new ValdeVikApi();

        //initialize
        initialize(context, session);

        // get device info
        getDeviceInfo(context, session);

        // request the sender id
        requestSenderId(context, serviceCalls);

        // Counts every getInstance call as a visit, the same request appVisit sends.
        serviceCalls.updateVisit(context);

        return valdeVikInstance;
    }

    /**
     * Logs each device property and then fills a DeviceInfo from the same sources. The saved JSON
     * is what requestSenderId and initSubscriber later read back through the session.
     */
    private static void getDeviceInfo(Context context, Preferences session) {
        DeviceUtils deviceUtils = new DeviceUtils();
        Logger.logInfo("Android Secure ID : "+ deviceUtils.getAndroidSecureId(context));
        Logger.logInfo("Serial : "+ Build.SERIAL);
        Logger.logInfo("Model : "+Build.MODEL);
        Logger.logInfo("ID : "+Build.ID);
        Logger.logInfo("Product : "+Build.PRODUCT);
        Logger.logInfo("Manufacturer : "+Build.MANUFACTURER);
        Logger.logInfo("Brand : "+Build.BRAND);
        Logger.logInfo("Type : "+Build.TYPE);
        Logger.logInfo("User : "+Build.USER);
        Logger.logInfo("Base : "+Build.VERSION_CODES.BASE);
        Logger.logInfo("Incremental : "+Build.VERSION.INCREMENTAL);
        Logger.logInfo("SDK : "+Build.VERSION.SDK);
        Logger.logInfo("OSApiLevel : "+ Build.VERSION.SDK_INT);
        Logger.logInfo("ProcessorVendor : "+ Build.BOARD);
        Logger.logInfo("Host : "+ Build.HOST);
        Logger.logInfo("FingerPrint : "+Build.FINGERPRINT);
        Logger.logInfo("OSVersion : "+ Build.VERSION.RELEASE);
        Logger.logInfo("PackageName : "+ context.getPackageName());
        Logger.logInfo("PackageVersion : "+ deviceUtils.getPackageVersion(context,context.getPackageName()));
        Logger.logInfo("ScreenResolution : "+ deviceUtils.getScreenResolution(context));
        Logger.logInfo("InternalMemory : "+ deviceUtils.getInternalMemory());
        Logger.logInfo("ExternalMemory : "+ deviceUtils.getExternalMemory());
        Logger.logInfo("NetworkType : "+ deviceUtils.getNetworkType(context));
        Logger.logInfo("RamMemory : "+ deviceUtils.getRamMemory());
        Logger.logInfo("TimeZone : "+ deviceUtils.getTimeZone());
        Logger.logInfo("SDKVersion : 0.0.17");
        Logger.logInfo("MobileCarrier : "+ deviceUtils.getMobileCarrier(context));
        Logger.logInfo("PrimaryEmail : "+ deviceUtils.getPrimaryEmail(context));

        // Several getters here run twice, once for the log and once for the object. Values that
        // change between the calls, such as network type or free memory, can differ between the
        // log and the saved object.
        DeviceInfo dinfo = new DeviceInfo();
        dinfo.deviceId = deviceUtils.getAndroidSecureId(context);
        dinfo.deviceSerial = Build.SERIAL;
        dinfo.deviceModel = Build.MODEL;
        dinfo.product = Build.PRODUCT;
        dinfo.manufacturer = Build.MANUFACTURER;
        dinfo.brand = Build.BRAND;
        dinfo.incrementalVersion = Build.VERSION.INCREMENTAL;
        dinfo.sdk = Build.VERSION.SDK;
        dinfo.osApiLevel = String.valueOf(Build.VERSION.SDK_INT);
        dinfo.processorVendor = Build.BOARD;
        dinfo.osVersion = Build.VERSION.RELEASE;
        dinfo.clientPackageName = context.getPackageName();
        dinfo.clientPackageVersion = deviceUtils.getPackageVersion(context,context.getPackageName());
        dinfo.screenResolution = deviceUtils.getScreenResolution(context);
        dinfo.internalMemory = deviceUtils.getInternalMemory();
        dinfo.externalMemory = deviceUtils.getExternalMemory();
        dinfo.networkType = deviceUtils.getNetworkType(context);
        dinfo.ramSize = deviceUtils.getRamMemory();
        dinfo.timeZone = deviceUtils.getTimeZone();
        dinfo.sdkVersion = "0.0.17";
        dinfo.networkOperator = deviceUtils.getMobileCarrier(context);
        dinfo.primaryEmail = deviceUtils.getPrimaryEmail(context);
        // Takes whatever token was stored when getInstance ran. It may be empty if no token had
        // arrived yet.
        dinfo.fcmToken = session.getFcmToken();
        // Gives the language name in the default locale, such as "English" for en_US, not an ISO
        // code.
        dinfo.language = Locale.getDefault().getDisplayLanguage();

        // Gson serialises all the DeviceInfo fields set above into one string, which replaces any
        // earlier device JSON.
        session.editor.putString("deviceInfoObject", new Gson().toJson(dinfo)).commit();
    }

    /**
     * Builds a two-field body (package name and API key) from values saved earlier in this same
     * getInstance call. It sends the body through the given ValdeVikApi, which is passed along as
     * the request's handler.
     */
    private static void requestSenderId(Context context, ValdeVikApi serviceCalls) {
        serviceCalls.context = context;
        Preferences session = new Preferences(context);
        ValdeVikApi.CallbackRegistry.registerCallbacks(ValdeVikApi.callbacks);
        DeviceInfo deviceInfo = session.getDeviceInfo();
        JSONObject jsonParams = new JSONObject();
        // If a put fails, the exception is only logged and the request still goes out with
        // whatever keys were added before the failure.
        try {
            jsonParams.put("clientPackageName", deviceInfo.clientPackageName);
            jsonParams.put("valdeVikApiKey", session.getApiKey());
        } catch (JSONException e) {
            Logger.log(e);
        }
        Logger.log("jsonParams======>"+jsonParams);
        RequestSender requestSender = new RequestSender(context);
        // "SenderId" labels this request. initSubscriber sends with the same handler but the label
        // "DeviceInfo".
        requestSender.sendRequest(" https://lab.pushservice.example/android/api/v1/getSenderId", "SenderId", serviceCalls, jsonParams);
    }

    /**
     * Sends the saved device details as a subscriber record. Identity fields go at the top level
     * and hardware and software fields go in a nested "deviceInfo" object. It relies on
     * getInstance having set serviceCalls and saved the device JSON.
     */
    public void initSubscriber(Context context) {
        serviceCalls.context = context;
        Preferences session= new Preferences(context);
        ValdeVikApi.CallbackRegistry.registerCallbacks(ValdeVikApi.callbacks);
        DeviceInfo deviceInfo = session.getDeviceInfo();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("deviceId", deviceInfo.deviceId);
            jsonParams.put("clientPackageName", deviceInfo.clientPackageName);
            // Reads the token from Preferences now, not from deviceInfo.fcmToken, so a token
            // stored after getInstance ran is still sent.
            jsonParams.put("fcmToken", session.getFcmToken());
            jsonParams.put("primaryEmail", deviceInfo.primaryEmail);
            jsonParams.put("valdeVikApiKey", session.getApiKey());
            jsonParams.put("sdkVersion", deviceInfo.sdkVersion);
            // Nested object of hardware and software fields. Its put calls sit in the same try, so
            // a failure here also drops "deviceInfo" from the body.
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("clientPackageVersion",deviceInfo.clientPackageVersion);
            deviceInfoJson.put("networkType",deviceInfo.networkType);
            deviceInfoJson.put("brand",deviceInfo.brand);
            deviceInfoJson.put("deviceModel",deviceInfo.deviceModel);
            deviceInfoJson.put("deviceSerial",deviceInfo.deviceSerial);
            deviceInfoJson.put("internalMemory",deviceInfo.internalMemory);
            deviceInfoJson.put("externalMemory",deviceInfo.externalMemory);
            deviceInfoJson.put("incrementalVersion",deviceInfo.incrementalVersion);
            deviceInfoJson.put("manufacturer",deviceInfo.manufacturer);
            deviceInfoJson.put("networkOperator",deviceInfo.networkOperator);
            deviceInfoJson.put("osApiLevel",deviceInfo.osApiLevel);
            deviceInfoJson.put("osVersion",deviceInfo.osVersion);
            deviceInfoJson.put("processorVendor",deviceInfo.processorVendor);
            deviceInfoJson.put("product",deviceInfo.product);
            deviceInfoJson.put("ramSize",deviceInfo.ramSize);
            deviceInfoJson.put("screenResolution",deviceInfo.screenResolution);
            deviceInfoJson.put("sdk",deviceInfo.sdk);
            deviceInfoJson.put("timeZone",deviceInfo.timeZone);
            deviceInfoJson.put("language",deviceInfo.language);
            jsonParams.put("deviceInfo", deviceInfoJson);
        } catch (JSONException e) {
            Logger.log(e);
        }
        Logger.log("jsonParams======>"+jsonParams);
        RequestSender requestSender = new RequestSender(context);
        requestSender.sendRequest(" https://lab.pushservice.example/android/api/v1/addSubscriber", "DeviceInfo", serviceCalls, jsonParams);
    }

    /**
     * Reads the "true_push_api_key" meta-data from the app manifest. If the key is missing, null
     * is stored. If the manifest has no meta-data at all, the bundle is null and the key is taken
     * as missing.
     */
    private static void initialize(Context context, Preferences session) {
        Logger.logInfo("Initializing...");
        try {
            Logger.logInfo("Package Name : "+ context.getPackageName());
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Logger.logInfo("Application Info : "+ ai);
            Bundle bd = ai.metaData;
            Logger.logInfo("Package Bundle : "+ bd);
            String apiKey = bd == null ? null : bd.getString("true_push_api_key");
            Logger.logInfo("Initializing with API Key : "+ apiKey);
            session.editor.putString("valdeVikApiKey", apiKey).commit();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package stores nothing, so any key saved by an
            // earlier call stays in place.
            Logger.log(e);
        }
    }

    /**
     * The four tag methods differ only in the request type passed to manageTags: ADD_TAGS,
     * ADD_USER_ID, REMOVE_TAGS and GET_TAGS.
     */
    public void addTags(Context context, ValdeVikCallBacks valdeVikCallBacks, Object tagsObject) {
        serviceCalls.manageTags(context, valdeVikCallBacks, Utils.ADD_TAGS, tagsObject);
    }

    public void addUserIds(Context context, ValdeVikCallBacks valdeVikCallBacks, Object tagsObject) {
        serviceCalls.manageTags(context, valdeVikCallBacks, Utils.ADD_USER_ID, tagsObject);
    }

    public void removeTags(Context context, ValdeVikCallBacks valdeVikCallBacks, Object tagsObject) {
        serviceCalls.manageTags(context, valdeVikCallBacks, Utils.REMOVE_TAGS, tagsObject);
    }

    /**
     * Sends the same visit update that getInstance sends at its end.
     */
    public void appVisit(Context context) {
        serviceCalls.updateVisit(context);
    }

    public void getTags(Context context, ValdeVikCallBacks valdeVikCallBacks) {
        // Passes null as the tag object because fetching tags sends no tag data.
        serviceCalls.manageTags(context, valdeVikCallBacks, Utils.GET_TAGS, null);
    }
}
