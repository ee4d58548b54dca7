/*
 * Keeps the SDK's per-install state in a private SharedPreferences file named credentialsPref,
 * with one key per value. Simple values are stored directly, while DeviceInfo and the
 * title-to-notification-id map are serialized to JSON with Gson and decoded again on every read.
 * Each setter writes through the one editor created in the constructor and commits at once. Each
 * getter falls back to an empty string, zero or false when its key was never written, so a caller
 * cannot tell an unset value from one stored as that default.
 */
package com.valdevik.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdevik.sdk.push.DeviceInfo;

import java.lang.reflect.Type;
import java.util.HashMap;

public class Session {
    /**
     * The editor is made once in the constructor and reused by every setter; each put is followed
     * by its own commit, so no edit is left pending between calls.
     */
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor sharedPreferencesEditor;

    public Session(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app. Every Session built from any of
        // the app's Contexts opens the same file, so separate instances share state.
        sharedPreferences = context.getSharedPreferences("credentialsPref", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
    }

    /**
     * The strings below are the stored preference keys; renaming one would orphan values already
     * saved under the old name.
     */
    private static final String FCM_TOKEN = "fcmToken";
    private static final String DEVICE_ID= "deviceId";
    private static final String APP_OPENED_TIME= "appOpenedTime";
    private static final String TRUE_PUSH_API_KEY = "valdeVikApiKey";
    private static final String CLASS_NAME_WITH_PACKAGE = "className";
    private static final String NOTIFICATION_DRAWABLE_ICON = "notificationDrawableIcon";

    private static final String DEVICE_INFO_OBJECT = "deviceInfoObject";

    private static final String TITLE_TO_NOTIFICATION_IDS = "titleToNotificationIds";

    private static final String IS_FCM_TOKEN_GENERATED_ON_REQUEST = "isFCMTokenGeneratedOnRequest";

    private static final String INTERNAL_NOTIFICATION_SERIAL_NUMBER = "internalNotificationSerialNumber";
    private static final String NOTIFICATION_MAIN_LINK = "notificationMainLink";

    private static final String NOTIFICATION_C_INFO = "notificationCInfo";

    private static final String UNIQUE_INT = "uniqueInt";
    private static final String DATA_ID = "dataId";

    public String getFcmToken() {
        // An empty string means no token has been stored yet, because MyFirebaseInstanceIdService
        // only writes a non-empty token.
        return sharedPreferences.getString(FCM_TOKEN, "");
    }

    public void setFcmToken(final String fcmToken) {
        // commit() writes to disk synchronously on the calling thread and returns only after the
        // write completes; every setter here follows the same pattern.
        sharedPreferencesEditor.putString(FCM_TOKEN, fcmToken).commit();
    }

    public String getDeviceId() {
        return sharedPreferences.getString(DEVICE_ID, "");
    }

    public void setDeviceId(final String deviceId) {
        sharedPreferencesEditor.putString(DEVICE_ID, deviceId).commit();
    }

    public long getAppOpenedTime() {
        // Zero means no time was ever recorded.
        return sharedPreferences.getLong(APP_OPENED_TIME, 0);
    }

    public void setAppOpenedTime(final long appOpenedTime) {
        sharedPreferencesEditor.putLong(APP_OPENED_TIME, appOpenedTime).commit();
    }

    public String getValdeVikApiKey() {
        return sharedPreferences.getString(TRUE_PUSH_API_KEY, "");
    }

    public void setValdeVikApiKey(final String valdeVikApiKey) {
        sharedPreferencesEditor.putString(TRUE_PUSH_API_KEY, valdeVikApiKey).commit();
    }

    public String getClassNameWithPackage() {
        return sharedPreferences.getString(CLASS_NAME_WITH_PACKAGE, "");
    }

    public void setClassNameWithPackage(final String classNameWithPackage) {
        sharedPreferencesEditor.putString(CLASS_NAME_WITH_PACKAGE, classNameWithPackage).commit();
    }

    public int getNotificationDrawableIcon() {
        // Zero is returned when no icon was set, and zero is never a valid Android resource id.
        return sharedPreferences.getInt(NOTIFICATION_DRAWABLE_ICON, 0);
    }

    public void setNotificationDrawableIcon(final int notificationDrawableIcon) {
        sharedPreferencesEditor.putInt(NOTIFICATION_DRAWABLE_ICON, notificationDrawableIcon).commit();
    }

    public boolean isFcmTokenGeneratedOnRequest() {
        return sharedPreferences.getBoolean(IS_FCM_TOKEN_GENERATED_ON_REQUEST, false);
    }

    public void setIsFcmTokenGeneratedOnRequest(final boolean isFcmTokenGeneratedOnRequest) {
        sharedPreferencesEditor.putBoolean(IS_FCM_TOKEN_GENERATED_ON_REQUEST, isFcmTokenGeneratedOnRequest).commit();
    }


    public DeviceInfo getDeviceInfoObject() {
        Gson gson = new Gson();
        String json = sharedPreferences.getString(DEVICE_INFO_OBJECT, "");
        // Gson returns null for the empty default, so callers get null until setDeviceInfoObject
        // has run once.
        DeviceInfo deviceInfo = gson.fromJson(json, DeviceInfo.class);
        return deviceInfo;
    }

    public void setDeviceInfoObject(final DeviceInfo deviceInfo) {
        Gson gson = new Gson();
        String json = gson.toJson(deviceInfo);
        sharedPreferencesEditor.putString(DEVICE_INFO_OBJECT, json).commit();
    }

    public HashMap<String, Integer> getTitleToNotificationIds() {
        Gson gson = new Gson();
        String json = sharedPreferences.getString(TITLE_TO_NOTIFICATION_IDS, "");
        if (!TextUtils.isEmpty(json)) {
            // The TypeToken keeps the generic type at runtime. Decoding with a plain HashMap class
            // would give Gson no value type, and the integers would come back as Double.
            Type type = new TypeToken<HashMap<String, Integer>>() {
            }.getType();
            // Each call decodes a fresh map, so changes to it are not saved until the map is
            // passed back to setTitleToNotificationIds.
            HashMap<String, Integer> titleToNotificationIds = gson.fromJson(json, type);
            return titleToNotificationIds;
        }
        return new HashMap<String, Integer>();
    }

    public void setTitleToNotificationIds(final HashMap<String, Integer> titleToNotificationIds) {
        Gson gson = new Gson();
        String json = gson.toJson(titleToNotificationIds);
        // The whole map is rewritten on every call. A null map is stored as the JSON text null,
        // which the getter then decodes to null rather than to an empty map.
        sharedPreferencesEditor.putString(TITLE_TO_NOTIFICATION_IDS, json).commit();
    }

    public long getInternalNotificationSerialNumber() {
        return sharedPreferences.getLong(INTERNAL_NOTIFICATION_SERIAL_NUMBER, 0);
    }

    public void setInternalNotificationSerialNumber(final long internalNotificationSerialNumber) {
        sharedPreferencesEditor.putLong(INTERNAL_NOTIFICATION_SERIAL_NUMBER, internalNotificationSerialNumber).commit();
    }

    public String getNotificationMainLink() {
        return sharedPreferences.getString(NOTIFICATION_MAIN_LINK, "");
    }

    public void setNotificationMainLink(final String notificationMainLink) {
        sharedPreferencesEditor.putString(NOTIFICATION_MAIN_LINK, notificationMainLink).commit();
    }

    public String getNotificationCInfo() {
        return sharedPreferences.getString(NOTIFICATION_C_INFO, "");
    }

    public void setNotificationCInfo(final String cInfo) {
        sharedPreferencesEditor.putString(NOTIFICATION_C_INFO, cInfo).commit();
    }

    public int getUniqueInt() {
        return sharedPreferences.getInt(UNIQUE_INT, 0);
    }

    public void setUniqueInt(final int uniqueInt) {
        sharedPreferencesEditor.putInt(UNIQUE_INT, uniqueInt).commit();
    }

    public String getDataId() {
        return sharedPreferences.getString(DATA_ID, "");
    }

    public void setDataId(final String dataID) {
        sharedPreferencesEditor.putString(DATA_ID, dataID).commit();
    }

}
