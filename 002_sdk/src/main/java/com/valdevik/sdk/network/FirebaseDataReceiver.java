/*
 * Turns incoming push broadcasts into system notifications. onReceive stops early when the user
 * has turned notifications off or the intent has no notificationData, and otherwise hands the JSON
 * string to handleNotificationData. That method tells the host app's callback, stores the link and
 * campaign info, draws a notification id from a counter in preferences, and builds one action
 * button per entry in notificationActions, each with its own broadcast PendingIntent to
 * NotificationEventReceiver. sendNotification then builds the tap intent and picks the text-only
 * or image layout by whether the image URL is empty. The fields carry per-message state between
 * these steps, so each message overwrites the previous one's.
 */
package com.valdevik.sdk.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.NotificationHelper;
import com.valdevik.sdk.push.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {
    private PreferenceStore preferenceStore;
    /**
     * Set from each payload's link and passed to NotificationHelper.show as the main link of the
     * notification.
     */
    private String notificationLink;
    private String campaignInfo;
    /**
     * Id of the notification being built; it is also the request code of its PendingIntents and a
     * suffix on intent actions and titles.
     */
    private int notificationId;
    private NotificationHelper notificationHelper;
    /**
     * Rebuilt as a new list for every payload, one entry per action in the JSON.
     */
    private List<NotificationCompat.Action> notificationActions;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.logEntry();
            new StringBuilder("TPsdk BroadcastReceiver : ").append(intent.getExtras().getString("notificationData").toString());
            Logger.logEntry();

            // Checked before any parsing, so nothing is shown or reported to the callback when the
            // user has blocked this app's notifications.
            boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (!areNotificationsEnabled) {
                return;
            }

            String notificationData = intent.getExtras().getString("notificationData");
            Logger.logEntry();

            if (notificationData == null) {
                return;
            }

            if (notificationData != null) {
                Logger.logEntry();
            }
            // An empty string is ignored; the inner catch logs any failure while parsing or
            // showing one payload.
            if (notificationData.length() > 0) {
                Logger.logEntry();
                try {
                    handleNotificationData(context, notificationData);
                } catch (Exception e) {
                    Logger.logError();
                }
            }
        } catch (Exception e) {
            Logger.logError();
        }

    }

    private void showNotification(String notificationData, Context context) {
        if (!NotificationHelper.isAppInForeground(context.getApplicationContext())) {
            Intent pushNotification = new Intent("pushNotification");

            pushNotification.putExtra("message", notificationData);

            LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);

            new NotificationHelper(context.getApplicationContext());
        }
    }


    /**
     * Expects a JSON object with notificationInfo (title, body, icon, image, link and a
     * notificationActions array) and campaignInfo. getString, getJSONObject and getJSONArray throw
     * when a key is absent, ending the method in the catch below, after the callback may already
     * have fired.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void handleNotificationData(Context context, String notificationData) {

        Logger.logEntry();

        try {
            Logger.logEntry();

            JSONObject json = new JSONObject(notificationData);

            JSONObject jsonObjectNotificationInfo = json.getJSONObject("notificationInfo");
            JSONObject jsonObjectCampaignInfo = json.getJSONObject("campaignInfo");
            Logger.logEntry();
            Logger.logEntry();
            // The host app is told before the fields are read, so it hears of the notification
            // even if building it fails later.
            if (ValdeVikClass.valdeVikCallbacksInstance != null) {
                ValdeVikClass.valdeVikCallbacksInstance.onNotificationRecived(jsonObjectNotificationInfo.toString(), "");
            }
            String title = jsonObjectNotificationInfo.getString("title");
            String message = jsonObjectNotificationInfo.getString("body");
            String iconUrl = jsonObjectNotificationInfo.getString("icon");
            String bigImage = jsonObjectNotificationInfo.getString("image");
            notificationLink = jsonObjectNotificationInfo.getString("link");

            campaignInfo = jsonObjectCampaignInfo.toString();
            JSONArray actionArray = jsonObjectNotificationInfo.getJSONArray("notificationActions");

            preferenceStore = new PreferenceStore(context);
            // Only the most recent notification's link and campaign info are kept under these
            // keys.
            preferenceStore.editor.putString("notificationMainLink", notificationLink).commit();
            preferenceStore.editor.putString("notificationCInfo", campaignInfo).commit();

            // The counter starts at 0 when unset and the id is the value before the increment, so
            // the first notification gets 0, the next 1, and so on.
            int uniqueInt = preferenceStore.sharedPreferences.getInt("uniqueInt", 0);
            preferenceStore.editor.putInt("uniqueInt", uniqueInt + 1).commit();
            notificationId = uniqueInt;

            // When the id reaches 2147483645 it is replaced by 0 for this notification, while the
            // stored counter still moves on to 2147483646.
            if (notificationId == 2147483645) {
                notificationId = 0;
            }


            notificationActions = new ArrayList<>();

            // Each action needs action, title, link and type; a missing key throws and stops the
            // whole notification.
            for (int i = 0; i < actionArray.length(); i++) {
                JSONObject actionJsonObject = actionArray.getJSONObject(i);
                String action = actionJsonObject.getString("action");
                String actionTitle = actionJsonObject.getString("title");
                String actionLink = actionJsonObject.getString("link");
                String actionType = actionJsonObject.getString("type");

                Intent actionIntent = new Intent(context.getApplicationContext(),
                        NotificationEventReceiver.class);
                // All buttons of one notification share notificationId as request code, so the
                // action string keeps their PendingIntents apart: titles Open and Later with id 5
                // give Open5 and Later5. Two buttons with the same title would share one
                // PendingIntent, and FLAG_UPDATE_CURRENT would give both the later button's
                // extras.
                actionIntent.setAction(actionTitle + notificationId); //Action- To identify a pending intent for notification
                actionIntent.putExtra("action", action);
                // The title travels with #id appended, for example Open#5, so the receiver gets
                // the notification id inside the title too.
                actionIntent.putExtra("actionTitle", actionTitle + "#" + notificationId);
                actionIntent.putExtra("actionLink", actionLink);
                actionIntent.putExtra("actionType", actionType);
                actionIntent.putExtra("campaignData", jsonObjectCampaignInfo.toString());
                actionIntent.putExtra("notificationData", jsonObjectNotificationInfo.toString());
                actionIntent.putExtra("link", notificationLink);
                Logger.logEntry();
                Logger.logEntry();
                actionIntent.putExtra("notificationId", notificationId);


                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Relaxes every StrictMode check on the current thread; it is set again on each
                // loop pass and stays in effect after this method returns.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);


                // Notification action construction
                NotificationCompat.Action notificationAction = new NotificationCompat.Action(0, actionTitle, actionPendingIntent);
                Logger.logEntry();

                // Add notification(push) action to the list
                notificationActions.add(notificationAction);
            }
            // Capture time in milliseconds as a string, passed through to NotificationHelper.show.
            String timestamp = String.valueOf(System.currentTimeMillis());
            Logger.logEntry();

            // Both branches show the same notification; when the app is not in the foreground, a
            // local pushNotification broadcast carrying the body text goes out first and an extra
            // NotificationHelper is constructed afterwards.
            if (!NotificationHelper.isAppInForeground(context.getApplicationContext())) {
                Intent pushNotification = new Intent("pushNotification");

                pushNotification.putExtra("message", message);

                LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);

                sendNotification(context, title,
                        message, iconUrl,
                        bigImage,
                        timestamp,
                        notificationActions,
                        jsonObjectNotificationInfo,
                        jsonObjectCampaignInfo
                );


                new NotificationHelper(context.getApplicationContext());
            } else {
                sendNotification(context, title,
                        message, iconUrl,
                        bigImage,
                        timestamp,
                        notificationActions,
                        jsonObjectNotificationInfo,
                        jsonObjectCampaignInfo
                );
            }
            Logger.logEntry();


        } catch (JSONException e) {
            Logger.logError();
        } catch (Exception e) {
            Logger.logError();
        }

    }


    /**
     * Builds the tap intent for the notification body with the same extras as an action button,
     * except that action and type come from string resources and the intent action is the bare
     * title. A JSONException while reading the link skips the extras after it, but the
     * notification is still shown.
     */
    private void sendNotification(Context context, String title,
                                  String message,
                                  String iconUrl,
                                  String bigImageUrl,
                                  String timestamp, final List<NotificationCompat.Action> actionsList, JSONObject jsonobjNotificationInfo, JSONObject jsonobjCampaignInfo) {

        Intent notificationIntent = new Intent(context.getApplicationContext(),
                NotificationEventReceiver.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            notificationIntent.setAction(title);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("action", context.getString(R.string.action));
            notificationIntent.putExtra("actionTitle", title + "#" + notificationId);
            notificationIntent.putExtra("actionLink", jsonobjNotificationInfo.getString("link"));
            notificationIntent.putExtra("actionType", context.getString(R.string.action_type));
            notificationIntent.putExtra("campaignData", jsonobjCampaignInfo.toString());
            notificationIntent.putExtra("notificationData", jsonobjNotificationInfo.toString());
            Logger.logEntry();
            Logger.logEntry();
            notificationIntent.putExtra("notificationId", notificationId);

        } catch (JSONException e) {
            Logger.logError();
        }

        // TextUtils.isEmpty treats null and the empty string alike, so either gives the text-only
        // layout.
        if (TextUtils.isEmpty(bigImageUrl)) {
            showNotificationWithoutImage(context.getApplicationContext(), title,
                    message, iconUrl,
                    timestamp,
                    notificationIntent,
                    actionsList
            );
        } else {
            // image is present, show notificationData with image
            showNotificationWithImage(context.getApplicationContext(), title,
                    message, iconUrl,
                    timestamp,
                    notificationIntent,
                    bigImageUrl,
                    actionsList
            );
        }
    }

    /**
     * Showing notificationData with text only
     */
    private void showNotificationWithoutImage(Context context, String title,
                                              String message,
                                              String iconUrl, String timeStamp, Intent resultIntent, final List<NotificationCompat.Action> actionsList) {
        // Passes an empty image URL and the notificationLink field set earlier in
        // handleNotificationData; the flags repeat those sendNotification already set on this
        // intent.
        notificationHelper = new NotificationHelper(context);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.show(title,
                message, timeStamp,
                resultIntent,
                iconUrl, "", actionsList, notificationLink);
    }

    /**
     * Showing notificationData with text and image
     */
    private void showNotificationWithImage(Context context, String title,
                                           String message,
                                           String iconUrl, String timeStamp, Intent resultIntent, String imageUrl, final List<NotificationCompat.Action> actionsList) {
        // Same as the text-only path except that imageUrl is passed as the image argument.
        notificationHelper = new NotificationHelper(context);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.show(title,
                message, timeStamp,
                resultIntent,
                iconUrl, imageUrl, actionsList, notificationLink);
    }


}
