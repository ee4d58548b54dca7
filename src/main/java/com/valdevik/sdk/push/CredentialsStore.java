/*
 * Reads and writes the SDK's settings in the private preferences file credentialsPref: tokens,
 * keys, ids, the notification icon and a Gson-encoded DeviceInfo. Getters return an empty string
 * or 0 for a missing key. Other classes create a new store wherever they need one, and all of them
 * share the same file.
 */
package com.valdevik.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class CredentialsStore
{
    public final SharedPreferences prefs;
    /**
     * One editor per store, reused by setCampaignId and by callers that write through it; each
     * write here ends in commit, so it is saved before the call returns.
     */
    public final SharedPreferences.Editor editor;
    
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
        return new Gson().fromJson(this.prefs.getString("deviceInfoObject", ""), DeviceInfo.class);
    }
    
    public final String getDataId() {
        return this.prefs.getString("dataId", "");
    }
    
    public final String getAdId() {
        return this.prefs.getString("adId", "");
    }
    
    public final String getCampaignId() {
        return this.prefs.getString("campaignId", "");
    }
    
    public final void setCampaignId(String campaignId) {
        this.editor.putString("campaignId", campaignId).commit();
    }
    
    public final int getCampaignCount() {
        return this.prefs.getInt("campaignCount", 0);
    }
}
