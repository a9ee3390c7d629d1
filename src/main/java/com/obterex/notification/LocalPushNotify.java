/*
 * Turns an alarm broadcast carrying title, message and data extras into a system notification;
 * tapping it relaunches the app's launcher activity with the data attached. onReceive filters for
 * the local-push action, finds the small icon and the default notification sound, and builds the
 * launch intent. showNotification wraps that intent in a one-shot PendingIntent, builds the
 * notification for the device's API level and posts it. The launch intent carries its payload
 * under the "data" key that UnityPlayerActivity reads.
 */
package com.obterex.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lorlabex.tools.KGLog;

public class LocalPushNotify extends BroadcastReceiver {

    /**
     * NotificationServiceBridge sets this action on its alarm intents, and only broadcasts with it
     * become notifications.
     */
    public static final String ACTION_LOCAL_PUSH = "com.obterex.local.notification.action";
    private static final String _TAG = LocalPushNotify.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Work continues only for broadcasts that have extras and the local-push action; a
            // boot-completed broadcast or one with no extras is ignored.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && ACTION_LOCAL_PUSH.equals(action)) {
                String title = extras.getString("title");
                String message = extras.getString("message");
                String data = extras.getString("data");

                ApplicationInfo appInfo = context.getApplicationInfo();
                // Looks up a drawable named fp__gcm_icon in the app's own package. getIdentifier
                // returns 0 when it is missing, and the application icon is used instead.
                int icon = context.getResources().getIdentifier("fp__gcm_icon", "drawable", context.getPackageName());
                if (icon == 0) {
                    icon = appInfo.icon;
                }

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and in that case the extras and the action are not set.
                Intent startActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (startActivityIntent != null) {
                    startActivityIntent.putExtra("data", data);
                    startActivityIntent.setAction(ACTION_LOCAL_PUSH);
                }
                //显示通知
                showNotification(context, title, message, icon, sound, startActivityIntent);
            }
        }
    }

    private void showNotification(final Context context, final String title, final String msg, final int smallIcon, final Uri sound, Intent startActivityIntent) {
        // A null or empty message ends here with a warning and nothing is posted; a null or empty
        // title is still allowed.
        if (TextUtils.isEmpty(msg)) {
            KGLog.w(_TAG, "[showNotification]==> msg is empty");
            return;
        }
        try {
            KGLog.i_F(_TAG, "[showNotification]==> t:{0}, m:{1}, s:{2}", title, msg, sound);
            final ApplicationInfo appInfo = context.getApplicationInfo();
            // Milliseconds since boot, narrowed to int, serve as the request code so that each
            // notification gets its own PendingIntent. The cast keeps only the low 32 bits, so
            // after about 24.8 days of uptime (2^31 ms) the value becomes negative.
            final int id = (int) SystemClock.elapsedRealtime();
            // FLAG_ONE_SHOT allows the intent to be sent once, in line with auto-cancel: the first
            // tap opens the app and removes the notification.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, startActivityIntent, PendingIntent.FLAG_ONE_SHOT);
            final Notification notification;
            // From API 26 the builder takes a channel id; the package name is used, the same id as
            // the channel created below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(context, context.getPackageName()).setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appInfo.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(sound)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .build();
            } else {
                // Before API 26 the builder is made without a channel id; every other setting
                // matches the branch above.
                notification = new NotificationCompat.Builder(context).setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appInfo.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(sound)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .build();
            }
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26. The channel with the package-name id is created on
            // every post, before notify, so it is in place when the notification is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getPackageName();
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, "Notification", importance);
                channel.setDescription("LorlaBex Games");
                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.enableVibration(true);
                // The values alternate off and on durations in milliseconds, starting with a 100
                // ms wait before the first vibration.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                channel.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationManager.createNotificationChannel(channel);
            }
            // The id comes from a second elapsedRealtime read, so it can differ from the request
            // code above. Each post usually gets a new id, so it adds a notification rather than
            // replacing an earlier one.
            notificationManager.notify((int) SystemClock.elapsedRealtime(), notification);
        } catch (Exception e) {
            // Any failure while building or posting is logged, and the broadcast is otherwise
            // dropped.
            KGLog.e(_TAG, "[showNotification]==> show notification failed", e);
        }
    }
}
