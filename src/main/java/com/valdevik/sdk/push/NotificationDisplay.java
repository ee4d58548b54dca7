/*
 * Builds and posts push notifications off the main thread. showNotification stores the link,
 * creates the notification channel on Android O and later, and queues a task that downloads the
 * optional large icon. If the image address looks like a web URL, that task queues a second one to
 * download the big picture. The paths end in bigPictureNotify or notifyNotification, then
 * playNotificationSound. Those two methods post with a broadcast to NotificationEventReceiver as
 * the tap action and report a view through PushApiClient. The link and iconBitmap fields are
 * written by one call and read by its background tasks, so a second call on the same instance
 * before those finish can change what they read.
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

/**
 * To Get Notification Display Class
 */
public final class NotificationDisplay
{
    private Context context;
    /**
     * Set from the intent's notificationId extra on each post; it serves both as the notification
     * id and as the request code of the tap intent.
     */
    public int notificationId;
    /**
     * Written by showNotification and read later, on a background task, when the tap intent is
     * built.
     */
    private String link;
    /**
     * Used as the channel id on O and later and passed to every builder.
     */
    private String channelId = "ValdeVik";
    private int requestCode = 0;
    /**
     * Holds the icon from the last download on this instance and is not cleared between calls, so
     * an empty iconUrl reuses the previous icon, or null.
     */
    Bitmap iconBitmap;
    
    /**
     * Keeps the given context for all later work; no channel is created and nothing is posted
     * until showNotification runs.
     */
    public NotificationDisplay(Context context) {
        this.context = context;
    }
    
    /**
     * To Show Default Notification Display Methods
     */
    public final void showNotification(final String title, final String message, final String desc, final Intent intent, final String iconUrl, final String imageUrl, final List<NotificationCompat.Action> actions, String link) {
        
        Logger.debug();
        // An empty or null message posts nothing and creates no channel.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final int icon = R.drawable.action_icon;
        // Stored in a field rather than passed along, so the notify methods read it when they run
        // on the background task.
        this.link = link;
        
        // intent carries the payload: the notify methods read its notificationId, campaignData and
        // notificationData extras, so it must not be null.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // create notificationChannel for android oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the system show the notification as a heads-up and play the
            // channel's sound.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, "NotifyKit", importance);
            channel.setDescription("NotifyKit");
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(context.getApplicationContext(), R.color.blue_light));
            
            // Creating a channel whose id already exists keeps the settings of the existing
            // channel, so repeating this for each notification leaves its importance unchanged.
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
        Logger.info();

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setChannelId(channelId);
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info();
                    // A null or empty iconUrl skips the download and leaves iconBitmap as it was.
                    if (iconUrl != null && iconUrl.length() > 0) {
                        URL url = new URL(iconUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        // decodeStream returns null for data that is not an image, which leaves
                        // the notification without a large icon.
                        iconBitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();
                    }
                    // big picture notification
                    if (!TextUtils.isEmpty(imageUrl)) {
                        /** if imageUrl web url */
                        if (imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                            // Reached only for strings longer than four characters that WEB_URL
                            // matches; a four-character address is posted plain. The task is
                            // queued on the same serial executor, so this download starts only
                            // after the outer task returns, and iconBitmap is already set by then.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Bitmap imageBitmap = null;
                                        Logger.info();
                                        if (imageUrl != null && imageUrl.length() > 0) {
                                            URL url = new URL(imageUrl);
                                            // Read bitmap
                                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                            connection.setDoInput(true);
                                            connection.connect();
                                            InputStream input = connection.getInputStream();
                                            // A null result, for data that is not an image, falls
                                            // through to the plain notification below.
                                            imageBitmap = BitmapFactory.decodeStream(input);
                                            input.close();
                                            connection.disconnect();
                                        }
                                        if (imageBitmap != null) {
                                            /** call bigpicture notify() */
                                            bigPictureNotify(iconBitmap, actions, intent, message, title, imageBitmap);
                                            playNotificationSound();
                                        } else {
                                            /** simple notify method if the image could not be loaded */
                                            notifyNotification(iconBitmap, actions, intent, message, title);
                                            playNotificationSound();
                                        }
                                    }
                                    catch (IOException e) {
                                        // A failed picture download, like an undecodable picture,
                                        // still gets the plain notification.
                                        Logger.error();
                                        notifyNotification(iconBitmap, actions, intent, message, title);
                                        playNotificationSound();
                                    }
                                }
                            });
                            
                        } else {
                            // not a web address: plain notification
                            notifyNotification(iconBitmap, actions, intent, message, title);
                            playNotificationSound();
                        }
                    } else {
                        // no image: plain notification
                        notifyNotification(iconBitmap, actions, intent, message, title);
                        playNotificationSound();
                        
                    }
                }
                catch (IOException e) {
                    // An icon that can't be fetched leaves the notification without a large
                    // icon: it is posted plain.
                    Logger.error();
                    // iconBitmap keeps whatever it held before the failed download, which is null
                    // on a first call.
                    notifyNotification(iconBitmap, actions, intent, message, title);
                    playNotificationSound();
                }
            }
            
        };
        // AsyncTask.execute queues onto the shared serial executor, so the blocking network reads
        // run off the caller's thread and after tasks queued earlier.
        AsyncTask.execute(runnable);
        
    }
    
    /**
     * Posts a notification with a big picture style and reports the view event
     */
    private void bigPictureNotify(Bitmap largeIcon, List<NotificationCompat.Action> actions, Intent intent, String message, String title, Bitmap bigPicture) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap sends a broadcast to NotificationEventReceiver carrying the message, both
        // payload extras and the link, so the receiver gets the same data the notification was
        // built from.
        Intent eventIntent = new Intent(context, NotificationEventReceiver.class);
        eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        eventIntent.putExtra("message", message);
        // Both payload extras are copied as strings from the caller's intent; a missing extra is
        // carried as null.
        eventIntent.putExtra("campaignData", intent.getStringExtra("campaignData"));
        eventIntent.putExtra("notificationData", intent.getStringExtra("notificationData"));
        eventIntent.putExtra("link", link);
        Logger.debug();
        CredentialsStore credentialsStore = new CredentialsStore(context);
        // A missing extra gives id 0, so such notifications replace one another.
        notificationId = intent.getIntExtra("notificationId", 0);
        // With the id as request code and FLAG_UPDATE_CURRENT, a later post with the same id
        // rewrites the extras of the earlier pending intent, because extras are not compared when
        // pending intents are matched.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The small icon is the drawable id stored under notificationDrawableIcon, or 0 when none
        // was stored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(credentialsStore.getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
        builder.setChannelId(channelId);
        // actions must not be null; an empty list adds no buttons.
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }
        Logger.debug();
        Logger.debug();
        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build());
        try {
            // new JSONObject throws on a missing or malformed campaignData extra; the catch then
            // skips the view report, and the notification stays posted.
            JSONObject campaignData = new JSONObject(intent.getStringExtra("campaignData"));
            // A new client is used, so its stats reply reaches onResponse on an instance with no
            // context, which the updateCampaignStats case does not read.
            new PushApiClient().updateCampaignStats(context.getApplicationContext(), campaignData, "view", "default");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Posts a notification with a big text style and reports the view event
     */
    private void notifyNotification(Bitmap largeIcon, List<NotificationCompat.Action> actions, Intent intent, String message, String title) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the same tap intent, id and view report as bigPictureNotify; only the style
        // differs.
        Intent eventIntent = new Intent(context, NotificationEventReceiver.class);
        eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        eventIntent.putExtra("message", message);
        eventIntent.putExtra("campaignData", intent.getStringExtra("campaignData"));
        eventIntent.putExtra("notificationData", intent.getStringExtra("notificationData"));
        eventIntent.putExtra("link", link);
        Logger.debug();
        CredentialsStore credentialsStore = new CredentialsStore(context);
        notificationId = intent.getIntExtra("notificationId", 0);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // BigTextStyle shows the full message when the notification is expanded, while
        // setContentText alone is cut to a single line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(credentialsStore.getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setChannelId(channelId);
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }
        Logger.debug();
        Logger.debug();
        Logger.debug();
        Logger.debug();
        // Runs after the channel was created in showNotification, so on O and later the channel id
        // given to the builder exists.
        notificationManager.notify(notificationId, builder.build());
        try {
            JSONObject campaignData = new JSONObject(intent.getStringExtra("campaignData"));
            new PushApiClient().updateCampaignStats(context.getApplicationContext(), campaignData, "view", "default");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * To make alert sound for sdk-version < oreo
     */
    public final void playNotificationSound() {
        
        // From O on, sound comes from the channel, so only older versions play the default
        // notification sound here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.info();
            try {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // getRingtone can return null when no sound can be obtained; the exception that
                // play then throws is caught and logged.
                Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
                r.play();
            }
            catch (Exception e) {
                Logger.error();
            }
        }
    }
    
    /**
     * Returns true when no foreground process or top task belongs to this app.
     */
    public static boolean isAppInForeground(Context context) {
        // Starts as true and turns false only when a match for this package is found.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Lollipop on, the process list is checked, and any foreground process that lists
        // this package counts as a match.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // Before Lollipop, only the top activity of the most recent task is compared with this
            // package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName()))
            { isInBackground = false;}
        }
        return isInBackground;
    }
}
