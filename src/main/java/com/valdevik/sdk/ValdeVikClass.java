/*
 * Entry point of the SDK. getInstance records the caller's callbacks and settings, builds a
 * snapshot of the device, stores it as JSON, and starts visit reporting through PushApiClient. The
 * first successful run looks up the advertising ID on a background task before it reports. Later
 * runs report at once. The static serviceCalls is set only inside getInstance, so getInstance must
 * run before initSubscriber, the tag methods or appVisit. initSubscriber packs the stored profile
 * into a nested JSON body and posts it to the subscriber endpoint.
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
import com.valdevik.sdk.push.CredentialsStore;
import com.valdevik.sdk.push.DeviceInfo;
import com.valdevik.sdk.push.DeviceUtils;
import com.valdevik.sdk.push.JsonRequestSender;
import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.PushApiClient;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdeVikClass {
    /**
     * Written from the background task in getInstance. Because it is static, a value found on an
     * earlier call stays here across later calls.
     */
    private static String advertiserId;
    /**
     * Holds the delegate from the latest getInstance call, so each call replaces the previous one.
     */
    public static ValdeVikCallBacks valdeVikCallbacksInstance = null;
    /**
     * Created lazily on the first getInstance call and then returned unchanged on every call.
     */
    private static ValdeVikClass valdeVikInstance = null;
    /**
     * Shared by all instance methods, which dereference it without a null check. Calling them
     * before getInstance has run would throw.
     */
    private static PushApiClient serviceCalls;

    /**
     * Every call re-stores the delegate, icon and API key, rebuilds the device profile and creates
     * a new PushApiClient. Only the ValdeVikClass object itself is reused.
     */
    public static ValdeVikClass getInstance(final Context context, ValdeVikCallBacks delegate, int notificationIcon) {
        Logger.debug();
        valdeVikCallbacksInstance = delegate;
        if (valdeVikInstance == null) {
            valdeVikInstance = new ValdeVikClass();
            Logger.debug();
        }
        // Every value below is written with its own commit. The ad-ID task later reads and writes
        // through this same store.
        final CredentialsStore credentialsStore = new CredentialsStore(context);
        credentialsStore.editor.putInt("notificationDrawableIcon", notificationIcon).commit();
        serviceCalls = new PushApiClient();
        Logger.info();
        try {
            Logger.info();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Logger.info();
            // With no meta-data at all, metaData is null, and the key is taken as missing.
            Bundle aBundle = ai.metaData;
            Logger.info();

            // A missing key or missing meta-data stores null under valdeVikApiKey, so a stale key
            // from an earlier run does not survive.
            String apiKey = aBundle == null ? null : aBundle.getString("true_push_api_key");
            Logger.info();
            credentialsStore.editor.putString("valdeVikApiKey", apiKey).commit();


        } catch (PackageManager.NameNotFoundException e) {
            Logger.error();
        }
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();

        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();
        Logger.info();

        // Each call fills the profile afresh from Build constants, DeviceUtils helpers and the
        // stored FCM token, so the stored copy always reflects the latest call.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceId = DeviceUtils.getAndroidId(context);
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
        deviceInfo.clientPackageVersion = DeviceUtils.getPackageVersion(context, context.getPackageName());
        deviceInfo.screenResolution = DeviceUtils.getScreenResolution(context);
        deviceInfo.internalMemory = DeviceUtils.getInternalMemory();
        deviceInfo.externalMemory = DeviceUtils.getExternalMemory();
        deviceInfo.networkType = DeviceUtils.getNetworkType(context);
        deviceInfo.ramSize = DeviceUtils.getRamMemory();
        deviceInfo.timeZone = DeviceUtils.getTimeZone();
        deviceInfo.sdkVersion = "1.0.7";
        deviceInfo.networkOperator = DeviceUtils.getMobileCarrier(context);
        deviceInfo.primaryEmail = DeviceUtils.getPrimaryEmail(context);
        deviceInfo.fcmToken = credentialsStore.getFcmToken();
        // Returns the language name shown in the default locale itself, for example English for an
        // English locale, not a code.
        deviceInfo.language = Locale.getDefault().getDisplayLanguage();


        Gson gson = new Gson();
        // Gson turns the DeviceInfo fields into one JSON string. initSubscriber later obtains the
        // profile through CredentialsStore.getDeviceInfo.
        String deviceInfoAsAString = gson.toJson(deviceInfo);
        credentialsStore.editor.putString("deviceInfoObject", deviceInfoAsAString).commit();


        // The flag stays false until an advertising ID has been stored. Until then, every
        // getInstance call repeats the lookup and holds back the visit reporting.
        if (!credentialsStore.prefs.getBoolean("isAdIdAvailable", false)) {
            // to get Google AD id
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                        // If the first lookup gives nothing, the lookup is retried once, and only
                        // when Play Services reports SUCCESS.
                        if (adInfo != null) {
                            advertiserId = adInfo.getId();

                        } else {
                            int resultCode = GoogleApiAvailability.getInstance()
                                    .isGooglePlayServicesAvailable(context);
                            if (resultCode == ConnectionResult.SUCCESS) {
                                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                if (adInfo != null) {
                                    advertiserId = adInfo.getId();
                                }
                            }

                        }


                        // Only a non-empty ID triggers registration. The order is: store adId,
                        // fetch the sender ID, report the visit, then set the flag. If anything
                        // before the flag throws, the flag stays false, and the next getInstance
                        // call tries again.
                        if (advertiserId != null && !advertiserId.equalsIgnoreCase("")) {
                            Logger.debug();
                            credentialsStore.editor.putString("adId", advertiserId).commit();
                            serviceCalls.fetchSenderId(context);
                            serviceCalls.updateVisit(context);
                            credentialsStore.editor.putBoolean("isAdIdAvailable", true).commit();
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

            // Once the ID is known, these run directly on the calling thread, without a new
            // lookup.
            serviceCalls.fetchSenderId(context);
            serviceCalls.updateVisit(context);


        }


        return valdeVikInstance;
    }

    /**
     * Points the shared client at this context before sending, then builds the body from the
     * stored profile. The FCM token and API key come from the store.
     */
    public void initSubscriber(Context context) {
        serviceCalls.context = context;
        CredentialsStore credentialsStore = new CredentialsStore(context);
        Logger.debug();
        DeviceInfo deviceInfo = credentialsStore.getDeviceInfo();
        JSONObject params = new JSONObject();
        // Under org.json, putting a null value removes the key. For example, a null API key or
        // adId is simply absent from the body.
        try {
            params.put("deviceId", deviceInfo.deviceId);
            params.put("clientPackageName", deviceInfo.clientPackageName);
            params.put("fcmToken", credentialsStore.getFcmToken());
            params.put("primaryEmail", deviceInfo.primaryEmail);
            params.put("valdeVikApiKey", credentialsStore.getApiKey());
            params.put("sdkVersion", deviceInfo.sdkVersion);
            JSONObject deviceInfoParams = new JSONObject();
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
            // Nested under deviceInfo next to the hardware fields. The top level carries identity
            // fields such as deviceId, fcmToken and the API key.
            deviceInfoParams.put("serviceVersion", "v1");
            params.put("deviceInfo", deviceInfoParams);
        } catch (JSONException e) {
            Logger.error();
        }
        Logger.debug();
        // The body goes out through JsonRequestSender, with the label DeviceInfo and the shared
        // PushApiClient passed along.
        new JsonRequestSender(context).sendJsonRequest("https://sdk.push-provider.example/android/api/v1/addSubscriber", "DeviceInfo", serviceCalls, params);
    }

    /**
     * All four tag methods call sendTagRequest and differ only in the request type: ADD_TAGS here,
     * ADD_USER_ID for user IDs, REMOVE_TAGS for removal, GET_TAGS for reading.
     */
    public void addTags(final Context context, ValdeVikCallBacks delegate, Object tagList) {

        serviceCalls.sendTagRequest(context, delegate, Utils.ADD_TAGS, tagList);

    }

    /**
     * Same route as addTags with Utils.ADD_USER_ID. The list object is passed through unchanged.
     */
    public void addUserIds(final Context context, final ValdeVikCallBacks delegate, Object userIdsList) {

        serviceCalls.sendTagRequest(context, delegate, Utils.ADD_USER_ID, userIdsList);

    }


    /**
     * Same route with Utils.REMOVE_TAGS. The list object is passed through unchanged.
     */
    public void removeTags(Context context, ValdeVikCallBacks delegate, Object tagList) {
        serviceCalls.sendTagRequest(context, delegate, Utils.REMOVE_TAGS, tagList);

    }


    /**
     * GET_TAGS carries no list, so null is passed as the payload.
     */
    public void getTags(Context context, ValdeVikCallBacks delegate) {
        serviceCalls.sendTagRequest(context, delegate, Utils.GET_TAGS, null);
    }


    /**
     * Reports a visit directly. It needs getInstance to have set serviceCalls, but unlike
     * getInstance it does not wait for an advertising ID.
     */
    public void appVisit(Context context) {
        serviceCalls.updateVisit(context);
    }

}
