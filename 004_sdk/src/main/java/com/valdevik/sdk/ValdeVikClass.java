/*
 * Sets up the push client and registers the device with the push service. getInstance stores the
 * callbacks and notification icon, reads the API key from the manifest meta-data, and collects
 * build and device details into a DeviceInfo that it saves as JSON in the CredentialsStore. On
 * first use it then looks up the advertising ID on a background task before calling fetchSenderId
 * and updateVisit. initSubscriber later reads the saved DeviceInfo back, builds a nested JSON body
 * and passes it to ApiRequest. The tag and visit methods all forward to the same static
 * PushApiManager, so getInstance must run first or serviceCalls is still null.
 */
package com.valdevik.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.valdevik.sdk.helpers.Utils;
import com.valdevik.sdk.push.ApiRequest;
import com.valdevik.sdk.push.CredentialsStore;
import com.valdevik.sdk.push.DeviceInfo;
import com.valdevik.sdk.push.DeviceUtils;
import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.PushApiManager;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdeVikClass {

    /**
     * Public and static so other classes, such as the push receiver, can reach the app's
     * callbacks; each getInstance call replaces it with the latest callbacks.
     */
    public static ValdeVikCallBacks valdeVikCallbacksInstance = null;
    /**
     * Created on the first getInstance call only; every later call returns this same object.
     */
    private static ValdeVikClass valdeVikInstance = null;
    /**
     * Replaced by a new PushApiManager on every getInstance call; every instance method delegates
     * through it.
     */
    private static PushApiManager serviceCalls = null;

    ///Advertising ID
    private static String advertiserId = null;

    /**
     * Steps run in a fixed order: store the icon, store the API key, build and save the device
     * info, then resolve the ad ID. While the "isAdIdAvailable" flag is false, the lookup, sender
     * ID fetch and visit update run on the AsyncTask pool, so this method returns before they
     * finish; otherwise the two calls run synchronously on the caller's thread.
     */
    public static ValdeVikClass getInstance(final Context context, ValdeVikCallBacks callbacks, int drawableIcon) {
        Logger.debug("In getInstance()");
        valdeVikCallbacksInstance = callbacks;
        if (valdeVikInstance == null) {
            valdeVikInstance = new ValdeVikClass();
            Logger.debug("New ValdeVik Instance Created...");
        }

        final CredentialsStore preferences = new CredentialsStore(context);
        // The icon resource id is persisted so notification code can later read it from
        // preferences instead of needing it passed in.
        preferences.editor.putInt("notificationDrawableIcon",drawableIcon).commit();

        serviceCalls = new PushApiManager();
        Logger.info("Initializing...");

        try {
            Logger.info("Package Name : " + context.getPackageName());
            // GET_META_DATA is needed for app.metaData to be filled; an unknown package throws
            // NameNotFoundException, which is only logged, and no API key is written.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Logger.info("Application Info : " + app);
            Bundle bundle = app.metaData;
            Logger.info("Package Bundle : " + bundle);
            // No meta-data at all leaves the bundle null, and the key is taken as missing.
            String apiKey = bundle == null ? null : bundle.getString("true_push_api_key");
            // The key itself is not written to the log
            Logger.info("Initializing with API Key : " + (apiKey == null ? "null" : "****"));
            preferences.editor.putString("valdeVikApiKey",apiKey).commit();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }

        // Device details are logged here first; the same getters are called again below to fill
        // DeviceInfo, so each DeviceUtils method runs twice per call.
        DeviceUtils deviceUtils = new DeviceUtils();
        Logger.info("Android Secure ID : " + deviceUtils.getAndroidSecureId(context));
        Logger.info("Serial : " + Build.SERIAL);
        Logger.info("Model : " + Build.MODEL);
        Logger.info("ID : " + Build.ID);
        Logger.info("Product : " + Build.PRODUCT);
        Logger.info("Manufacturer : " + Build.MANUFACTURER);
        Logger.info("Brand : " + Build.BRAND);
        Logger.info("Type : " + Build.TYPE);
        Logger.info("User : " + Build.USER);
        Logger.info("Base : 1");
        Logger.info("Incremental : " + Build.VERSION.INCREMENTAL);
        Logger.info("SDK : " + Build.VERSION.SDK);
        Logger.info("OSApiLevel : " + Build.VERSION.SDK_INT);
        Logger.info("ProcessorVendor : " + Build.BOARD);
        Logger.info("Host : " + Build.HOST);
        Logger.info("FingerPrint : " + Build.FINGERPRINT);
        Logger.info("OSVersion : " + Build.VERSION.RELEASE);
        Logger.info("PackageName : " + context.getPackageName());
        Logger.info("PackageVersion : " + deviceUtils.getPackageVersion(context, context.getPackageName()));
        Logger.info("ScreenResolution : " + deviceUtils.getScreenResolution(context));
        Logger.info("InternalMemory : " + deviceUtils.getInternalMemory());
        Logger.info("ExternalMemory : " + deviceUtils.getExternalMemory());
        Logger.info("NetworkType : " + deviceUtils.getNetworkType(context));
        Logger.info("RamMemory : " + deviceUtils.getRamMemory());
        Logger.info("TimeZone : " + deviceUtils.getTimeZone());
        Logger.info("SDKVersion : 1.0.5");
        Logger.info("MobileCarrier : " + deviceUtils.getMobileCarrier(context));
        Logger.info("PrimaryEmail : " + deviceUtils.getPrimaryEmail(context));

        CredentialsStore pref = new CredentialsStore(context);
        // All values are captured at this moment from Build constants and DeviceUtils, plus the
        // FCM token already stored; initSubscriber later reads this saved copy rather than
        // querying the device again.
        DeviceInfo deviceInfoObject = new DeviceInfo();
        deviceInfoObject.deviceId = deviceUtils.getAndroidSecureId(context);
        deviceInfoObject.deviceSerial = Build.SERIAL;
        deviceInfoObject.deviceModel = Build.MODEL;
        deviceInfoObject.product = Build.PRODUCT;
        deviceInfoObject.manufacturer = Build.MANUFACTURER;
        deviceInfoObject.brand = Build.BRAND;
        deviceInfoObject.incrementalVersion = Build.VERSION.INCREMENTAL;
        deviceInfoObject.sdk = Build.VERSION.SDK;
        deviceInfoObject.osApiLevel = String.valueOf(Build.VERSION.SDK_INT);
        deviceInfoObject.processorVendor = Build.BOARD;
        deviceInfoObject.osVersion = Build.VERSION.RELEASE;
        deviceInfoObject.clientPackageName = context.getPackageName();
        deviceInfoObject.clientPackageVersion = deviceUtils.getPackageVersion(context, context.getPackageName());
        deviceInfoObject.screenResolution = deviceUtils.getScreenResolution(context);
        deviceInfoObject.internalMemory = deviceUtils.getInternalMemory();
        deviceInfoObject.externalMemory = deviceUtils.getExternalMemory();
        deviceInfoObject.networkType = deviceUtils.getNetworkType(context);
        deviceInfoObject.ramSize = deviceUtils.getRamMemory();
        deviceInfoObject.timeZone = deviceUtils.getTimeZone();
        deviceInfoObject.sdkVersion = "1.0.5";
        deviceInfoObject.networkOperator = deviceUtils.getMobileCarrier(context);
        deviceInfoObject.primaryEmail = deviceUtils.getPrimaryEmail(context);
        deviceInfoObject.fcmToken = pref.getFcmToken();
        // getDisplayLanguage gives the language name in the default locale, e.g. "English" for
        // en_US, not the code "en".
        deviceInfoObject.language = java.util.Locale.getDefault().getDisplayLanguage();

        // Gson writes the DeviceInfo fields as JSON under "deviceInfoObject"; initSubscriber
        // copies fields out one by one, so a field added to DeviceInfo here must also be put into
        // the JSON there to reach the server.
        pref.editor.putString("deviceInfoObject", new Gson().toJson(deviceInfoObject)).commit();

        // The flag is set only after a non-empty ad ID has been stored, so until then every
        // getInstance call retries the lookup.
        if (!preferences.prefs.getBoolean("isAdIdAvailable", false)) {

            // getAdvertisingIdInfo blocks, so it is run off the calling thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);  //Get Ad Information.
                        if (adInfo != null) {
                            advertiserId = adInfo.getId();  //Retrieve the advertising id
                        }else {
                            // Second attempt only when Play Services reports SUCCESS; if neither
                            // attempt returns info, advertiserId keeps any value from an earlier
                            // call because it is static.
                            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
                                AdvertisingIdClient.Info adInfo2 = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                if (adInfo2 != null) {
                                    advertiserId = adInfo2.getId();
                                }
                            }
                        }
                        // A null or empty ID skips the server calls and leaves the flag false, so
                        // the next getInstance tries again.
                        if (advertiserId != null && !advertiserId.equalsIgnoreCase("")) {
                            Logger.debug(" GOOGLE AD ID : " + advertiserId);
                            preferences.editor.putString("adId", advertiserId).commit();
                            // In this branch the sender ID fetch and visit update run only after
                            // "adId" has been stored.
                            serviceCalls.fetchSenderId(context);
                            serviceCalls.updateVisit(context);
                            // Set last, so if either call above throws, the catch below leaves the
                            // flag false and the whole sequence is retried on the next
                            // getInstance.
                            preferences.editor.putBoolean("isAdIdAvailable", true).commit();
                        }
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The ad ID is known from an earlier run, so both calls run at once on the calling
            // thread.
            serviceCalls.fetchSenderId(context);
            serviceCalls.updateVisit(context);
        }
        return valdeVikInstance;
    }

    /**
     * Registers PushApiManager.callbacks, then builds identity fields at the top level and device
     * details under a nested "deviceInfo" object, and sends them. deviceInfoObject is used without
     * a null check, so the "deviceInfoObject" entry saved by getInstance must already exist.
     */
    public void initSubscriber(Context ctx){
        serviceCalls.context = ctx;
        CredentialsStore credentialsStore = new CredentialsStore(ctx);
        PushApiManager.ClientRegistrar.registerClient(PushApiManager.callbacks);
        DeviceInfo deviceInfoObject = credentialsStore.getDeviceInfo();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("deviceId", deviceInfoObject.deviceId);
            jsonParams.put("clientPackageName", deviceInfoObject.clientPackageName);
            // The FCM token is read from the store at send time rather than from the saved
            // DeviceInfo, so a token stored after getInstance is still sent.
            jsonParams.put("fcmToken", credentialsStore.getFcmToken());
            jsonParams.put("primaryEmail", deviceInfoObject.primaryEmail);
            jsonParams.put("valdeVikApiKey", credentialsStore.getApiKey());
            jsonParams.put("sdkVersion",deviceInfoObject.sdkVersion);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("clientPackageVersion", deviceInfoObject.clientPackageVersion);
            deviceInfo.put("networkType", deviceInfoObject.networkType);
            deviceInfo.put("brand", deviceInfoObject.brand);
            deviceInfo.put("deviceModel", deviceInfoObject.deviceModel);
            deviceInfo.put("deviceSerial", deviceInfoObject.deviceSerial);
            deviceInfo.put("internalMemory", deviceInfoObject.internalMemory);
            deviceInfo.put("externalMemory", deviceInfoObject.externalMemory);
            deviceInfo.put("incrementalVersion", deviceInfoObject.incrementalVersion);
            deviceInfo.put("manufacturer", deviceInfoObject.manufacturer);
            deviceInfo.put("networkOperator", deviceInfoObject.networkOperator);
            deviceInfo.put("osApiLevel", deviceInfoObject.osApiLevel);
            deviceInfo.put("osVersion", deviceInfoObject.osVersion);
            deviceInfo.put("processorVendor", deviceInfoObject.processorVendor);
            deviceInfo.put("product", deviceInfoObject.product);
            deviceInfo.put("ramSize", deviceInfoObject.ramSize);
            deviceInfo.put("screenResolution", deviceInfoObject.screenResolution);
            deviceInfo.put("sdk", deviceInfoObject.sdk);
            deviceInfo.put("timeZone", deviceInfoObject.timeZone);
            deviceInfo.put("language", deviceInfoObject.language);
            deviceInfo.put("sdkVersion",deviceInfoObject.sdkVersion);
            // Falls back to "" when the background lookup has not finished or found no ad ID.
            deviceInfo.put("adId",credentialsStore.prefs.getString("adId", ""));
            deviceInfo.put("serviceVersion", "v1");
            jsonParams.put("deviceInfo", deviceInfo);
        } catch (JSONException e) {
            Logger.error(e);
        }

        Logger.debug("jsonParams======>" + jsonParams);
        ApiRequest apiRequest = new ApiRequest(ctx);
        // The body is passed to ApiRequest.send together with the "DeviceInfo" label and
        // serviceCalls.
        apiRequest.send(" https://lab.push-service.example/android/api/v1/addSubscriber", "DeviceInfo", serviceCalls, jsonParams);

    }

    /**
     * The four tag methods differ only in the Utils operation constant passed to manageTags;
     * getTags passes null because it sends no payload.
     */
    public void addTags(Context context, ValdeVikCallBacks callbacks,Object tagsJsonObject){
        serviceCalls.manageTags(context, callbacks,Utils.ADD_TAGS,tagsJsonObject);
    }

    public void addUserIds(Context context, ValdeVikCallBacks callbacks,Object userIds){
        serviceCalls.manageTags(context, callbacks,Utils.ADD_USER_ID,userIds);
    }

    public void removeTags(Context context, ValdeVikCallBacks callbacks,Object tagsJsonObject){
        serviceCalls.manageTags(context, callbacks,Utils.REMOVE_TAGS,tagsJsonObject);
    }

    public void getTags(Context context,ValdeVikCallBacks callbacks){
        serviceCalls.manageTags(context, callbacks,Utils.GET_TAGS,null);
    }

    /**
     * Records a visit through the shared manager, the same call getInstance makes at start-up.
     */
    public void appVisit(Context ctx){
        serviceCalls.updateVisit(ctx);
    }
}
