/*
 * Turns a push broadcast whose "notificationData" extra holds a JSON string into a system
 * notification. onReceive returns early when notifications are disabled or the extra is empty.
 * handleDataMessage then parses the notificationInfo and campaignInfo objects, notifies the app
 * callback, and saves the main link and campaign JSON. It also takes a fresh id from a counter in
 * Preferences and builds one action button per entry. setIntentAndSelectNotificationType adds the
 * tap intent and hands everything to NotificationUtils, with or without a large image. The fields
 * link and notificationId carry the current message's values from handleDataMessage into these
 * helpers. Any exception is logged and that message is dropped.
 */
package com.valdevik.sdk.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.valdevik.sdk.push.NotificationUtils;
import com.valdevik.sdk.push.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {
    private NotificationUtils notificationUtils;
    private Preferences session;
    /**
     * Set in handleDataMessage before the show helpers run, which pass it straight to
     * NotificationUtils.
     */
    private String link, campaignDataInfo;
    /**
     * Holds the id of the message being handled. The action intents and the tap intent all take it
     * as an extra and as part of their action or request code.
     */
    private int notificationId = 0;
    private List<NotificationCompat.Action> notificationActionsList;

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            //Notification needs to be enabled
            Logger.log("TPsdk BroadcastReceiver : BroadcastReceiver");
            Logger.log("TPsdk BroadcastReceiver : " + intent.getExtras().getString("notificationData").toString());
            // Returns before any parsing when the user has turned notifications off, so the
            // callback is not called and the id counter does not advance.
            if(!notificationManager.areNotificationsEnabled()){
                return;
            }

            String remoteMessage = intent.getExtras().getString("notificationData");
            Logger.log("remoteMessage======>"+remoteMessage);
            if (remoteMessage == null)
                return;

            String message = null;

            if (remoteMessage != null) {
                message = remoteMessage;
                Logger.log("Notification Body: " + message);
            }

            // An empty string is skipped. Parse failures inside handleDataMessage are logged by
            // the inner catch, so the broadcast still ends normally.
            if (remoteMessage.length() > 0) {
                String data = remoteMessage;
                Logger.log("Data: " + data);

                try {
                    handleDataMessage(context,data);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private void handleNotification(Context context, String message) {
        if (!NotificationUtils.isAppForeground(context.getApplicationContext())) {
            // broadcast the push message
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
            // play notification sound
            NotificationUtils notificationUtils = new NotificationUtils(context.getApplicationContext());
            notificationUtils.playSound();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void handleDataMessage(Context context, String data) {
        Logger.log("push json: " + data.toString());
        try {
            Logger.log("notificationInfo======>"+data);

            JSONObject everything = new JSONObject(data);
            JSONObject jsonObjectNotificationInfo=everything.getJSONObject("notificationInfo");
            JSONObject jsonObjectCampaignInfo=everything.getJSONObject("campaignInfo");

            Logger.log("jsonObjectNotificationInfo======>"+jsonObjectNotificationInfo);
            Logger.log("jsonObjectCampaignInfo======>"+jsonObjectCampaignInfo);
            // The callback fires before title, body and the other fields are checked. It can
            // therefore report a message that is then not shown because a key is missing.
            if (ValdeVikClass.valdeVikCallbacksInstance!=null){
                ValdeVikClass.valdeVikCallbacksInstance.onNotificationRecived(jsonObjectNotificationInfo.toString(),"");
            }

            // data from jsonobject
            String title = jsonObjectNotificationInfo.getString("title");
            String message = jsonObjectNotificationInfo.getString("body");
            String icon = jsonObjectNotificationInfo.getString("icon");
            String image = jsonObjectNotificationInfo.getString("image");
            link = jsonObjectNotificationInfo.getString("link");
            campaignDataInfo = jsonObjectCampaignInfo.toString();
            JSONArray actionArray = jsonObjectNotificationInfo.getJSONArray("notificationActions");
            session = new Preferences(context);
            session.editor.putString("notificationMainLink", link).commit();
            session.editor.putString("notificationCInfo", campaignDataInfo).commit();

            // Uses the stored value as this message's id and saves value + 1 for the next one. For
            // example, a stored 5 gives id 5 and stores 6. When the read value is 2147483645, this
            // message gets id 0 while 2147483646 is stored.
            notificationId = session.sharedPreferences.getInt("uniqueInt",0);
            session.editor.putInt("uniqueInt",notificationId+1).commit();
            if (notificationId == 2147483645){
                notificationId = 0;
            }

            notificationActionsList = new ArrayList<>();
            for (int i = 0; i < actionArray.length(); i++) {
                JSONObject actionJsonObject = actionArray.getJSONObject(i);
                String action= actionJsonObject.getString("action");
                String actionTitle= actionJsonObject.getString("title");
                String actionLink= actionJsonObject.getString("link");
                String actionType= actionJsonObject.getString("type");

                Intent intentForAction = new Intent(context.getApplicationContext(), NotificationEventReceiver.class);
                // Adding the id to the action makes intents from different notifications unequal
                // under Intent.filterEquals. Their PendingIntents then stay separate instead of
                // one replacing another's extras through FLAG_UPDATE_CURRENT. Two buttons with the
                // same title in one notification still share one PendingIntent, and the later
                // button's extras win.
                intentForAction.setAction(actionTitle+notificationId);
                intentForAction.putExtra("action",action);
                // Encodes the id after a '#', for example "Open#5". NotificationEventReceiver only
                // cancels the notification when this extra is non-empty.
                intentForAction.putExtra("actionTitle",actionTitle+"#"+notificationId);
                intentForAction.putExtra("actionLink",actionLink);
                intentForAction.putExtra("actionType",actionType);
                intentForAction.putExtra("campaignData",jsonObjectCampaignInfo.toString());
                intentForAction.putExtra("notificationData",jsonObjectNotificationInfo.toString());
                intentForAction.putExtra("link",link);
                Logger.log("campaignData 1 : "+jsonObjectCampaignInfo.toString());
                Logger.log("notificationId in Service======>"+notificationId);

                intentForAction.putExtra("notificationId",notificationId);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intentForAction, PendingIntent.FLAG_UPDATE_CURRENT);
                // Lifts StrictMode limits for the receiving thread. Because it sits inside the
                // loop, it only runs when the message has at least one action.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // Icon id 0 gives the button no icon. Only the title and the PendingIntent matter.
                NotificationCompat.Action notiAction = new NotificationCompat.Action(0, actionTitle, pendingIntent);

                Logger.log("actionTitle======>"+actionTitle);
                notificationActionsList.add(notiAction);
            }

            String timestamp = String.valueOf(System.currentTimeMillis());
            Logger.log("timestamp: " + timestamp);

            // In the background the message is also broadcast locally as "pushNotification" and a
            // sound plays after the notification is shown. In the foreground only the notification
            // is shown.
            if (!NotificationUtils.isAppForeground(context.getApplicationContext())) {

                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("message", message);
                LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
                setIntentAndSelectNotificationType(context, title, message, icon, image, timestamp, notificationActionsList, jsonObjectNotificationInfo, jsonObjectCampaignInfo);
                NotificationUtils notificationUtils = new NotificationUtils(context.getApplicationContext());
                notificationUtils.playSound();

            } else {
                setIntentAndSelectNotificationType(context, title, message, icon, image, timestamp, notificationActionsList, jsonObjectNotificationInfo, jsonObjectCampaignInfo);
            }
            Logger.log("campaignData 5 : "+jsonObjectCampaignInfo.toString());
        } catch (JSONException e) {
            Logger.log(e);
        } catch (Exception e) {
            Logger.log(e);
        }

    }

    /**
     * Builds the intent sent when the notification body is tapped. It carries the same extras as
     * an action button, except that "action" and "actionType" come from string resources and the
     * main link is used. The intent's action is the title, so two notifications with the same
     * title share an action string.
     */
    private void setIntentAndSelectNotificationType(Context context, String title, String message, String icon, String image, String timestamp, List<NotificationCompat.Action> actionList, JSONObject notificationInfo, JSONObject campaignInfo) {
        Intent resultIntent = new Intent(context.getApplicationContext(), NotificationEventReceiver.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {

            resultIntent.setAction(title);
            resultIntent.putExtra("message", message);
            resultIntent.putExtra("action",context.getString(R.string.action));
            resultIntent.putExtra("actionTitle",title+"#"+notificationId);
            resultIntent.putExtra("actionLink",notificationInfo.getString("link"));
            resultIntent.putExtra("actionType",context.getString(R.string.action_type));
            resultIntent.putExtra("campaignData",campaignInfo.toString());
            resultIntent.putExtra("notificationData",notificationInfo.toString());
            Logger.log("notificationId to Intent 222======>"+notificationId);
            Logger.log("campaignData 2 : "+campaignInfo.toString());
            // Set last, so if the link lookup above throws, this extra is missing and the receiver
            // falls back to id 0.
            resultIntent.putExtra("notificationId", notificationId);
        } catch (JSONException e) {
            Logger.log(e);
        }
        //select notification
        if (TextUtils.isEmpty(image)) {
            // A null or empty image URL gives a plain notification, which passes "" as the image.
            // Any other value gives the large-image layout.
            showNotificationMessage(context.getApplicationContext(), title, message, icon, timestamp, resultIntent, actionList);
        } else {
            // show notification with big image
            showNotificationMessageWithBigImage(context.getApplicationContext(), title, message, icon, timestamp, resultIntent, image, actionList);
        }
    }

    private void showNotificationMessage(Context context, String title, String message, String icon, String timeStamp, Intent intent, List<NotificationCompat.Action> actionList) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Both show helpers pass the link field set by handleDataMessage. The two differ only in
        // the image argument.
        notificationUtils.showNotification(title, message, timeStamp, intent, icon, "", actionList, link);
    }

    private void showNotificationMessageWithBigImage(Context context, String title, String message, String icon, String timeStamp, Intent intent, String bigImageUrl, List<NotificationCompat.Action> actionList) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotification(title, message, timeStamp, intent, icon, bigImageUrl, actionList, link);
    }

    /**
     * Opens the URL, decodes the response into a Bitmap and closes the stream and connection. It
     * returns null on an IOException, and BitmapFactory also returns null when the bytes cannot be
     * decoded.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            Logger.log(e);
            return null;
        }
    }
}
