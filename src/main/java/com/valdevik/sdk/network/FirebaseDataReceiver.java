/*
 * Turns an incoming broadcast carrying a JSON "notificationData" extra into a shown notification
 * with optional action buttons. onReceive returns early when the user has disabled notifications.
 * It then parses the payload and drops any campaign whose ID is already in an '@'-delimited list
 * kept in CredentialsStore, before handing the string to processPushData. processPushData informs
 * the app's callback, stores the main link and campaign JSON, takes a per-notification ID from a
 * stored counter and builds one button per entry of "notificationActions". It then calls
 * showNotification, which takes the plain or big-picture path depending on whether an image URL is
 * present. mainLink and uniqueNotificationId are fields written in processPushData and read by the
 * show methods, so they must be set before those run.
 */
package com.valdevik.sdk.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.valdevik.sdk.NotificationEventReceiver;
import com.valdevik.sdk.R;
import com.valdevik.sdk.ValdeVikClass;
import com.valdevik.sdk.push.CredentialsStore;
import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.NotificationDisplay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {
    private NotificationDisplay notificationHelper;
    /**
     * Taken from the stored "uniqueInt" counter for each message; used as the PendingIntent
     * request code and put into every intent so the receiver knows which notification was acted
     * on.
     */
    private int uniqueNotificationId;
    private List<NotificationCompat.Action> actionList;
    /**
     * Set per message in processPushData and passed to NotificationDisplay by both show methods.
     */
    private String mainLink;
    private String campaignInfoJson;
    private CredentialsStore preferences;

    /**
     * Any exception, such as a missing extra or malformed JSON, is caught at the end and logged,
     * and the broadcast is dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.debug("TPsdk BroadcastReceiver : BroadcastReceiver");
            Bundle myExtras = intent.getExtras();
            Logger.debug("TPsdk BroadcastReceiver : "+myExtras.getString("notificationData").toString());

            preferences = new CredentialsStore(context);
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // With notifications disabled the message is dropped before the duplicate list is
            // touched, so the campaign is not recorded as seen.
            if (!manager.areNotificationsEnabled()) {
                return;
            }
            String remoteMessage = myExtras.getString("notificationData");
            Logger.debug("remoteMessage======>" + remoteMessage);
            if (remoteMessage == null)
                return;
            // getJSONObject throws when "notificationInfo" or "campaignInfo" is missing, which
            // ends handling through the outer catch.
            JSONObject jsonObject = new JSONObject(remoteMessage);
            JSONObject jsonObjectNotificationInfo = jsonObject.getJSONObject("notificationInfo");
            JSONObject jsonObjectCampaignInfo = jsonObject.getJSONObject("campaignInfo");

            Logger.debug("jsonObjectNotificationInfo======>" + jsonObjectNotificationInfo);
            Logger.debug("jsonObjectCampaignInfo======>" + jsonObjectCampaignInfo);

            Logger.debug("duplicate 1.1 : "+preferences.getCampaignId());
            // The stored list looks like "12@34@"; prefixing "@" gives "@12@34@", so searching for
            // "@id@" matches whole IDs only. Example: new ID "3" gives "@3@", which is not found,
            // so the message is new.
            if (("@" + preferences.getCampaignId()).contains("@" + jsonObjectCampaignInfo.getString("campaignId") + "@")) {
                Logger.debug("duplicate 1 : "+preferences.getCampaignId());
                return;
            } else {
                Logger.debug("duplicate 2 : "+preferences.getCampaignId());
                // At 1000 stored IDs the oldest is cut off before the new one is appended, so the
                // count stays at 1000. Example: "12@34@" gives rest "12@", which leaves "34@", and
                // appending "56" yields "34@56@".
                if (preferences.getCampaignCount() == 1000) {
                    String rest = preferences.getCampaignId().substring(0, preferences.getCampaignId().indexOf('@') + 1);
                    Logger.debug("duplicate 2.1 : "+preferences.getCampaignId());
                    Logger.debug("duplicate 2.2 : "+rest);
                    preferences.setCampaignId(preferences.getCampaignId().substring(rest.length()));
                    preferences.setCampaignId(preferences.getCampaignId() + jsonObjectCampaignInfo.getString("campaignId") + "@");
                    Logger.debug("duplicate 3 : "+preferences.getCampaignId());
                } else {
                    // Below the cap the count rises by one and the ID is appended with a trailing
                    // '@' to keep the delimiter pattern the check above relies on.
                    preferences.editor.putInt("campaignCount", preferences.getCampaignCount() + 1).commit();
                    preferences.setCampaignId(preferences.getCampaignId() + jsonObjectCampaignInfo.getString("campaignId") + "@");
                    Logger.debug("duplicate 4 : "+preferences.getCampaignId());
                }
            }
            Logger.debug("duplicate 5 : "+preferences.getCampaignId());

            if (remoteMessage != null) {
                Logger.debug("Notification Body: " + remoteMessage);
                if (!NotificationDisplay.isAppInForeground(context.getApplicationContext())) {
                    new NotificationDisplay(context.getApplicationContext());
                }
            }

            // A non-empty payload goes on to be displayed; exceptions from processPushData are
            // logged here rather than by the outer handler.
            if (remoteMessage.length() > 0) {
                Logger.debug("Data: " + remoteMessage);
                try {
                    processPushData(context, remoteMessage);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }catch (Exception e){
            Logger.error(e);
        }
    }

    /**
     * The callback is invoked with the notification info before any key is read, so the app hears
     * of the message even if later parsing fails. Every key read with getString or getJSONArray is
     * required: a missing "image", "link" or "notificationActions" throws, and no notification is
     * shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void processPushData(Context context, String message) {
        Logger.debug("push json: " + message.toString());
        try {
            Logger.debug("notificationInfo======>" + message);
            JSONObject jsonObject = new JSONObject(message);
            JSONObject jsonObjectNotificationInfo = jsonObject.getJSONObject("notificationInfo");
            JSONObject jsonObjectCampaignInfo = jsonObject.getJSONObject("campaignInfo");
            Logger.debug("jsonObjectNotificationInfo======>" + jsonObjectNotificationInfo);
            Logger.debug("jsonObjectCampaignInfo======>" + jsonObjectCampaignInfo);

            if(ValdeVikClass.valdeVikCallbacksInstance!=null){
                ValdeVikClass.valdeVikCallbacksInstance.onNotificationRecived(jsonObjectNotificationInfo.toString(),"");
            }


            String title = jsonObjectNotificationInfo.getString("title");
            String body = jsonObjectNotificationInfo.getString("body");
            String icon = jsonObjectNotificationInfo.getString("icon");
            String bigPictureUrl = jsonObjectNotificationInfo.getString("image");
            mainLink = jsonObjectNotificationInfo.getString("link");
            campaignInfoJson = jsonObjectCampaignInfo.toString();
            JSONArray actionJsonArray = jsonObjectNotificationInfo.getJSONArray("notificationActions");
            preferences = new CredentialsStore(context);
            preferences.editor.putString("notificationMainLink",mainLink).commit();
            preferences.editor.putString("notificationCInfo",campaignInfoJson).commit();
            // The value read is used for this notification and the counter is stored one higher.
            // Example: reading 2147483645 stores 2147483646 while this notification uses 0.
            uniqueNotificationId = preferences.prefs.getInt("uniqueInt", 0);
            preferences.editor.putInt("uniqueInt", uniqueNotificationId + 1).commit();
            if (uniqueNotificationId == 2147483645) {
                uniqueNotificationId = 0;
            }

            actionList = new ArrayList<>();

            for (int i = 0; i < actionJsonArray.length(); i++) {
                JSONObject jsonObjectActionData = actionJsonArray.getJSONObject(i);
                String actionTitle = jsonObjectActionData.getString("title");
                String actionLink = jsonObjectActionData.getString("link");
                String actionType = jsonObjectActionData.getString("type");
                String action = jsonObjectActionData.getString("action");
                // Each button gets its own intent to NotificationEventReceiver. All buttons share
                // the request code, so the action string (title plus ID) is what keeps their
                // PendingIntents apart; two buttons with the same title would share one, with
                // FLAG_UPDATE_CURRENT leaving the last one's extras.
                Intent actionIntent = new Intent(context.getApplicationContext(), NotificationEventReceiver.class);
                actionIntent.setAction(actionTitle + uniqueNotificationId);
                actionIntent.putExtra("action", action);
                // The "title#id" form carries both the button title and the notification ID in one
                // extra.
                actionIntent.putExtra("actionTitle", actionTitle + "#" + uniqueNotificationId);
                actionIntent.putExtra("actionLink", actionLink);
                actionIntent.putExtra("actionType", actionType);
                actionIntent.putExtra("campaignData",jsonObjectCampaignInfo.toString());
                actionIntent.putExtra("notificationData",jsonObjectNotificationInfo.toString());
                actionIntent.putExtra("link", mainLink);

                Logger.debug("campaignData 1 : "+jsonObjectCampaignInfo.toString());

                Logger.debug("notificationId in Service======>" + uniqueNotificationId);
                actionIntent.putExtra("notificationId", uniqueNotificationId);
                PendingIntent pendingActionIntent = PendingIntent.getBroadcast(context, uniqueNotificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Lifts StrictMode checks on the receiving thread; setting it again for each
                // action has the same effect each time.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // Icon 0 gives the button no icon; it is shown by title only.
                NotificationCompat.Action addItemAction = new NotificationCompat.Action(
                        0,
                        actionTitle,
                        pendingActionIntent
                );
                Logger.debug("actionTitle======>" + actionTitle);
                actionList.add(addItemAction);
            }

            String timestamp = String.valueOf(System.currentTimeMillis());
            Logger.debug("timestamp: " + timestamp);
            // Both branches show the notification; only when the app is in the background is a
            // local "pushNotification" broadcast with the body sent first.
            if (!NotificationDisplay.isAppInForeground(context.getApplicationContext())) {
                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("message", body);
                LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
                showNotification(context, title, body, icon, bigPictureUrl, timestamp, actionList, jsonObjectNotificationInfo,jsonObjectCampaignInfo);
                new NotificationDisplay(context.getApplicationContext());
            } else {
                showNotification(context, title, body, icon, bigPictureUrl, timestamp, actionList, jsonObjectNotificationInfo,jsonObjectCampaignInfo);
            }

            Logger.debug("campaignData 5 : "+jsonObjectCampaignInfo.toString());
        } catch (JSONException e) {
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showNotification(Context context, String title, String body, String icon, String bigPictureUrl, String timestamp, List<NotificationCompat.Action> actionList, JSONObject jsonObjectNotificationInfo,JSONObject jsonObjectCampaignInfo) {
        // Intent for a tap on the notification itself; its action string is the title, and the
        // action and type extras come from string resources rather than the payload.
        Intent intent = new Intent(context.getApplicationContext(), NotificationEventReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            intent.setAction(title);
            intent.putExtra("message", body);
            intent.putExtra("action", context.getString(R.string.action));
            intent.putExtra("actionTitle", title + "#" + uniqueNotificationId);
            // If "link" is missing, the JSONException is logged and the intent goes on without the
            // extras after this line, including notificationId.
            intent.putExtra("actionLink", jsonObjectNotificationInfo.getString("link"));
            intent.putExtra("actionType", context.getString(R.string.action_type));
            intent.putExtra("campaignData",jsonObjectCampaignInfo.toString());
            intent.putExtra("notificationData",jsonObjectNotificationInfo.toString());

            Logger.debug("notificationId to Intent 222======>" + uniqueNotificationId);

            Logger.debug("campaignData 2 : "+jsonObjectCampaignInfo.toString());

            intent.putExtra("notificationId", uniqueNotificationId);
        } catch (JSONException e) {
            Logger.error(e);
        }

        // If Big Picture Url is not present
        if (TextUtils.isEmpty(bigPictureUrl)) {
            showPlainNotification(context.getApplicationContext(), title, body, icon, timestamp, intent, actionList);
        } else {
            showBigPictureNotification(context.getApplicationContext(), title, body, icon, timestamp, intent, bigPictureUrl, actionList);
        }
    }

    /**
     * Passes an empty image URL to NotificationDisplay; the big-picture path below differs only in
     * passing imageUrl. Both set the same flags that showNotification already set.
     */
    private void showPlainNotification(Context context, String title, String message, String icon,
                                      String timeStamp, Intent intent, List<NotificationCompat.Action> actionList) {
        notificationHelper = new NotificationDisplay(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showNotification(title, message, timeStamp, intent, icon, "",actionList,mainLink);
    }

    private void showBigPictureNotification(Context context, String title, String message, String icon,
                                            String timeStamp, Intent intent, String imageUrl, List<NotificationCompat.Action> actionList) {
        notificationHelper = new NotificationDisplay(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showNotification(title, message, timeStamp, intent, icon, imageUrl,actionList,mainLink);
    }

}
