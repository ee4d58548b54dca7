/*
 * Builds and posts one notification for each showNotification call that has a message, after
 * fetching an optional large icon and picture in the background. The caller's intent supplies the
 * campaignData, notificationData and notificationId extras. These are copied, with the message and
 * link, into a broadcast intent for NotificationEventReceiver, which becomes the content intent.
 * After posting, the campaign is reported as a view through PushApiManager.updateCampaignStats,
 * and below Android O the default notification sound is played. largeIcon, notificationId and link
 * are instance fields written during a call, so calls on one instance share them.
 * isAppInForeground is a separate static check on the running processes or the top task.
 */
package com.valdevik.sdk.push;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;

import com.valdevik.sdk.NotificationEventReceiver;
import com.valdevik.sdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public final class PushNotifier {

    /**
     * Used both to create the channel on O and later and on every builder; on those versions a
     * notification is shown only when its channel id matches a created channel.
     */
    private String channelId = "ValdeVik";
    private Context context;
    /**
     * Never reassigned, so it stays 0 and appears only in the request code and the log lines.
     */
    private int requestCode = 0;
    /**
     * Overwritten from the notificationId extra inside the background task, with 0 when the extra
     * is absent. Posting again with the same id replaces the earlier notification.
     */
    public int notificationId;
    /**
     * Filled in by the icon download and passed to setLargeIcon; null means the notification has
     * no large icon.
     */
    Bitmap largeIcon;

    /**
     * Stored in a field so the nested Runnables can add it as the link extra.
     */
    private String link;

    public PushNotifier(Context context) {
        this.context = context;
    }

    public final void showNotification(final String title, final String message, String subText, final Intent intent, final String iconUrl,
                                       final String imageUrl, final List<NotificationCompat.Action> actions, String link) {

        Logger.log("message222======>" + message);

        // TextUtils.isEmpty also covers null, so a missing message returns before any channel is
        // created or stats are sent.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        this.link = link;

        int iconSmall;

        iconSmall = R.drawable.action_icon;

        //Pending open action
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingBroadcastIntent = PendingIntent.getBroadcast(context,
                requestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder;

        // Channels exist only from Android O. Creating a channel whose id already exists updates
        // only its name and description, so the importance and light settings chosen the first
        // time stay in force.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // High importance lets the notification appear as a heads-up on O and later.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, "ValdeVik",
                    importance);
            mChannel.setDescription("ValdeVik");
            mChannel.setShowBadge(true);
            mChannel.canShowBadge();
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(context.getApplicationContext(),
                    R.color.blue_light));

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        Logger.logDebug(" channelId : " + channelId);

        notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setChannelId(channelId);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // All network reads and posting run off the main thread, where network access is not
        // allowed, so showNotification returns before anything is posted.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Logger.logDebug(" iconUrl : " + iconUrl);
                    // The icon is fetched before the picture decision below, so every layout
                    // posted from here sees its result.
                    if (iconUrl != null && iconUrl.length() > 0) {

                        URL url = new URL(iconUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        try {
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode, which leaves
                            // the notification without a large icon.
                            largeIcon = BitmapFactory.decodeStream(input);
                            input.close();
                        } catch (IOException e) {
                            // An icon that can't be fetched leaves the notification without a
                            // large icon.
                            Logger.logException(e);
                        }
                        // Runs both after a successful read and after a caught IOException.
                        connection.disconnect();


                    }

                    // An empty or non-web imageUrl posts a big-text notification right away; a web
                    // URL hands off to a second task that may post a picture.
                    if (!TextUtils.isEmpty(imageUrl) && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {


                        // This second task is queued only after the icon fetch has finished, so
                        // the builders inside it see the downloaded largeIcon.
                        AsyncTask.execute(new Runnable() {

                            @Override
                            public void run() {

                                Bitmap bmp = null;
                                try {
                                    Logger.logDebug(" imageUrl : " + imageUrl);
                                    if (imageUrl != null && imageUrl.length() > 0) {

                                        URL url = new URL(imageUrl);
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        connection.setDoInput(true);
                                        try {
                                            connection.connect();
                                            InputStream input = connection.getInputStream();
                                            bmp = BitmapFactory.decodeStream(input);
                                            input.close();
                                        } catch (IOException e) {
                                            // A picture that can't be fetched leaves bmp null,
                                            // and the big-text layout is posted.
                                            Logger.logException(e);
                                        }
                                        connection.disconnect();

                                    }

                                    // A null bitmap (unreachable, undecodable or empty response)
                                    // falls back to the big-text layout below.
                                    if (bmp != null) {
                                        // A new explicit intent to NotificationEventReceiver
                                        // carrying the message, campaign data, notification data
                                        // and link; a tap delivers this intent, not the caller's.
                                        Intent intent1 = new Intent(context, NotificationEventReceiver.class);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        intent1.putExtra("message", message);
                                        intent1.putExtra("campaignData", intent.getStringExtra("campaignData"));
                                        intent1.putExtra("notificationData", intent.getStringExtra("notificationData"));
                                        intent1.putExtra("link", PushNotifier.this.link);
                                        Logger.log("campaignData 4 : " + intent.getStringExtra("campaignData"));

                                        CredentialsStore credentialsStore = new CredentialsStore(context);
                                        //show bigmessage with image
                                        notificationId = intent.getIntExtra("notificationId", 0);

                                        // The notification id is the request code and
                                        // FLAG_UPDATE_CURRENT is set. Two notifications with the
                                        // same id therefore share one PendingIntent, whose extras
                                        // the newer call replaces, while different ids keep their
                                        // extras apart.
                                        final PendingIntent pendingBroadcastIntent1 = PendingIntent.getBroadcast(context,
                                                notificationId,
                                                intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                                        // The small icon is the drawable id saved under
                                        // notificationDrawableIcon, which is 0 when none was
                                        // saved.
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                                                .setSmallIcon(credentialsStore.getNotificationIcon())
                                                .setContentTitle(title)
                                                .setContentText(message)
                                                .setContentIntent(pendingBroadcastIntent1)
                                                .setLargeIcon(largeIcon)
                                                .setAutoCancel(true)
                                                .setWhen(System.currentTimeMillis())
                                                .setStyle(new NotificationCompat.BigPictureStyle()
                                                        .bigPicture(bmp));

                                        builder.setChannelId(channelId);
                                        // actions is iterated directly, so it must not be null;
                                        // every layout gets the same actions.
                                        for (NotificationCompat.Action action : actions) {
                                            builder.addAction(action);
                                        }
                                        Logger.log("notificationId on big notify()======>" + notificationId);
                                        Logger.log("UNIQUE_INT_PER_CALL on big notify()======>" + requestCode);

                                        NotificationManager notificationManager =
                                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Posting with an id that is already showing replaces that
                                        // notification instead of adding another.
                                        notificationManager.notify(notificationId, builder.build());

                                        try {
                                            // If campaignData is missing or not valid JSON, an
                                            // exception is thrown here. The Throwable catch only
                                            // skips the stats call, so the sound below still
                                            // plays.
                                            JSONObject jsonObject = new JSONObject(intent.getStringExtra("campaignData"));
                                            // A new PushApiManager on the application context
                                            // reports the view. Its reply is ignored, but a
                                            // failure reaches the static callbacks through
                                            // onError.
                                            new PushApiManager().updateCampaignStats(context.getApplicationContext(), jsonObject, "view", "default");
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }

                                        // Below O the sound is played here; on O and later the
                                        // channel settings govern the sound.
                                        playNotificationSound();
                                    } else {
                                        // Same as the picture branch except that it uses the
                                        // BigTextStyle layout, because the picture could not be
                                        // fetched or decoded.
                                        Intent intent1 = new Intent(context, NotificationEventReceiver.class);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        intent1.putExtra("message", message);
                                        intent1.putExtra("campaignData", intent.getStringExtra("campaignData"));
                                        intent1.putExtra("notificationData", intent.getStringExtra("notificationData"));
                                        intent1.putExtra("link", PushNotifier.this.link);
                                        Logger.log("campaignData 3 : " + intent.getStringExtra("campaignData"));

                                        CredentialsStore credentialsStore = new CredentialsStore(context);

                                        notificationId = intent.getIntExtra("notificationId", 0);

                                        final PendingIntent pendingBroadcastIntent1 = PendingIntent.getBroadcast(context,
                                                notificationId,
                                                intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                                                .setSmallIcon(credentialsStore.getNotificationIcon())
                                                .setContentTitle(title)
                                                .setContentText(message)
                                                .setContentIntent(pendingBroadcastIntent1)
                                                .setLargeIcon(largeIcon)
                                                .setAutoCancel(true)
                                                .setWhen(System.currentTimeMillis())
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                                        builder.setChannelId(channelId);
                                        for (NotificationCompat.Action action : actions) {
                                            builder.addAction(action);
                                        }
                                        Logger.log("contentIntent123======>" + pendingBroadcastIntent1);
                                        Logger.log("contentIntent123======>" + intent.getStringExtra("notificationData"));
                                        Logger.log("notificationId on small notify()======>" + notificationId);
                                        Logger.log("UNIQUE_INT_PER_CALL on small notify()======>" + requestCode);

                                        NotificationManager notificationManager =
                                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.notify(notificationId, builder.build());

                                        try {
                                            JSONObject jsonObject = new JSONObject(intent.getStringExtra("campaignData"));
                                            new PushApiManager().updateCampaignStats(context.getApplicationContext(), jsonObject, "view", "default");
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }

                                        playNotificationSound();
                                    }
                                } catch (IOException e) {
                                    Logger.logException(e);
                                }

                            }

                        });

                    } else {
                        // Reached for an empty, short or non-web imageUrl; posts the big-text
                        // layout directly in this task without queuing another.
                        Intent intent1 = new Intent(context, NotificationEventReceiver.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent1.putExtra("message", message);
                        intent1.putExtra("campaignData", intent.getStringExtra("campaignData"));
                        intent1.putExtra("notificationData", intent.getStringExtra("notificationData"));
                        intent1.putExtra("link", PushNotifier.this.link);
                        Logger.log("campaignData 3 : " + intent.getStringExtra("campaignData"));

                        CredentialsStore credentialsStore = new CredentialsStore(context);

                        notificationId = intent.getIntExtra("notificationId", 0);

                        final PendingIntent pendingBroadcastIntent1 = PendingIntent.getBroadcast(context,
                                notificationId,
                                intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(credentialsStore.getNotificationIcon())
                                .setContentTitle(title)
                                .setContentText(message)
                                .setContentIntent(pendingBroadcastIntent1)
                                .setLargeIcon(largeIcon)
                                .setAutoCancel(true)
                                .setWhen(System.currentTimeMillis())
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                        builder.setChannelId(channelId);
                        for (NotificationCompat.Action action : actions) {
                            builder.addAction(action);
                        }
                        Logger.log("contentIntent123======>" + pendingBroadcastIntent1);
                        Logger.log("contentIntent123======>" + intent.getStringExtra("notificationData"));
                        Logger.log("notificationId on small notify()======>" + notificationId);
                        Logger.log("UNIQUE_INT_PER_CALL on small notify()======>" + requestCode);
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // As in the other branches, this posts under the notificationId extra, so
                        // a repeated id updates the existing notification.
                        notificationManager.notify(notificationId, builder.build());

                        try {
                            JSONObject jsonObject = new JSONObject(intent.getStringExtra("campaignData"));
                            new PushApiManager().updateCampaignStats(context.getApplicationContext(), jsonObject, "view", "default");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        playNotificationSound();
                    }

                } catch (IOException e) {
                    // Only IOException from the icon's new URL or openConnection reaches this
                    // catch. That skips all posting, stats and sound for this call.
                    Logger.logException(e);
                }
            }
        });


    }

    /**
     * getRingtone can return null, for example when no default sound can be resolved; the
     * Exception catch also covers the NullPointerException that r.play() then throws.
     */
    public final void playNotificationSound() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.logDebug("RSA playNotificationSound");
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /*
     * Check to see whether the app is in the background
     * @param context context used to query the running processes
     * @return true when no foreground process or top task belongs to this app
     * */
    public static boolean isAppInForeground(Context context) {
        boolean isInBackground = true;
        //detect the activity runs in foreground or background
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Lollipop on, getRunningTasks no longer reports other apps' tasks, so those versions
        // check process importance instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // pkgList holds every package running in that process, so a match on any of
                    // them counts.
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            //If your app is the process in foreground, then it's not in running in background
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // On these older versions only the top task's activity package is compared;
            // getRunningTasks needs the GET_TASKS permission there.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }
}
