/*
 * Reads and writes the SDK's saved state (token, api key, notification icon, device info JSON,
 * data id and campaign fields) in one private SharedPreferences file. PushApiManager and
 * PushNotifier make a new instance each time they need a value, and they write through its editor
 * field with commit.
 */
package com.valdevik.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Reads and writes SDK state in the "credentialsPref" file opened in private mode. Getters
 * return "" or 0 when a key was never stored.
 */
public final class CredentialsStore {

    public final SharedPreferences.Editor editor;
    public final SharedPreferences prefs;

    public CredentialsStore(Context context) {

        this.prefs = context.getSharedPreferences("credentialsPref", Context.MODE_PRIVATE);

        this.editor = this.prefs.edit();
    }

    public final String getFcmToken() {
        return this.prefs.getString("fcmToken", "");
    }

    public final String getApiKey() {
        return this.prefs.getString("valdeVikApiKey", "");
    }

    public final int getNotificationIcon() {
        return this.prefs.getInt("notificationDrawableIcon", 0);
    }

    public final DeviceInfo getDeviceInfo() {
        // Parses the JSON text stored under deviceInfoObject with a new Gson on every call, so
        // each caller gets its own DeviceInfo object.
        return new Gson().fromJson(this.prefs.getString("deviceInfoObject", ""), DeviceInfo.class);
    }

    public final String getDataId() {
        return this.prefs.getString("dataId", "");
    }

    public final String getCampaignId() {
        return this.prefs.getString("campaignId", "");
    }

    public final void setCampaignId(String campaignId) {
        // Uses commit rather than apply, so the value is on disk before this returns.
        this.editor.putString("campaignId", campaignId).commit();
    }

    public final int getCampaignCount() {
        return this.prefs.getInt("campaignCount", 0);
    }

}
