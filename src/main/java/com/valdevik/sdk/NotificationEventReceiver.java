/*
 * Handles taps on the notification body and on its action buttons. It reads the extras that
 * FirebaseDataReceiver placed on the intent, passes the notification JSON and action to the app
 * callback, reports the click to campaign stats, and cancels the notification with the id from the
 * intent. The closing broadcast first dismisses open system dialogs such as the notification
 * shade.
 */
package com.valdevik.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valdevik.sdk.push.Logger;
import com.valdevik.sdk.push.CredentialsStore;
import com.valdevik.sdk.push.PushApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        CredentialsStore credentialsStore = new CredentialsStore(context);

        String action = intent.getStringExtra("action");
        String actionTitle = intent.getStringExtra("actionTitle");
        String actionType = intent.getStringExtra("actionType");
        String actionLink = intent.getStringExtra("actionLink");
        String campaignData = intent.getStringExtra("campaignData");
        String notificationData = intent.getStringExtra("notificationData");

        String mainLink = credentialsStore.prefs.getString("notificationMainLink", "");

        int notificationId = intent.getIntExtra("notificationId", 0);
        // A missing "action" extra becomes "action" for logging and the callback. The stats values
        // below look at hasExtra instead.
        if (action == null) {
            action = "action";
        }
        Logger.log("action======>"+action);
        Logger.log("actionTitle======>"+actionTitle);
        Logger.log("actionType======>"+actionType);
        Logger.log("actionLink======>"+actionLink);
        Logger.log("notificationId======>"+notificationId);
        Logger.log("link======>"+mainLink);
        Logger.log("campaignData======>"+campaignData);
        Logger.log("notificationData======>"+notificationData);

        if (ValdeVikClass.valdeVikCallbacksInstance!=null){
            ValdeVikClass.valdeVikCallbacksInstance.onNotificationRecived(notificationData,action);
        }else {
            Logger.log("valdeVikCallbacksInstance is null");
        }

        PushApiClient serviceCalls = new PushApiClient();
        // without an "action" extra the notification itself was clicked
        String clickedAction = intent.hasExtra("action") ? action : "click";
        String actionOnClick;
        // Mapping: with no extra the values are ("click", "default"), with an extra of "click" in
        // any case they are (the extra, "default"), and with any other extra such as "open" they
        // are ("open", "action").
        if (clickedAction.equalsIgnoreCase("click")){
            actionOnClick = "default";
        }else {
            if (intent.hasExtra("action")){
                actionOnClick="action";
            }else {
                actionOnClick="default";
            }
        }
        try {
            // A campaign JSON that fails to parse is logged and the stats update is skipped. The
            // notification is still cancelled below.
            serviceCalls.updateCampaignStats(context,new JSONObject(campaignData),clickedAction,actionOnClick);
        } catch (JSONException e) {
            Logger.log(e);
        }
        // Cancels only when actionTitle is present. The id comes from the int extra, which
        // defaults to 0, while the part after '#' is only logged. For example, "Open#5" logs "5".
        if (!TextUtils.isEmpty(actionTitle)) {
            String[] arrOfStr = actionTitle.split("#");
            Logger.log("notificationId in Receiver======>"+arrOfStr[1]);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }
}
