/*
 * Schedules local notifications as AlarmManager broadcasts to LocalPushNotify and cancels them
 * again, using UnityPlayer.currentActivity as the context for every call. Each alarm gets its own
 * request code from a counter kept both in REQUEST_CODE and in the "local_push" preferences, so
 * codes keep rising across restarts. Cancelling walks the codes down to 0 and rebuilds an equal
 * PendingIntent for each one. Matching goes by request code, action and component and ignores
 * extras.
 */
package com.obterex.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class NotificationServiceBridge {
  /**
   * The body is empty, so calling this has no effect.
   */
  @Deprecated
  public void startNotificationSerivce() {

  }

  /**
   * The next request code, shared by all instances and kept in shared preferences across
   * processes. Each scheduled alarm takes the current value, and then the counter increments.
   */
  public static int REQUEST_CODE;

  /**
   * fireDate is a delay in seconds from the time of the call, not an absolute time; 3600 fires one
   * hour later.
   */
  public void sendNotification(String name, String title, String message, String data, String soundName, int fireDate) {
    KGLog.i_F("[sdk-log]", "[NotificationServiceBridge|sendNotification]==> n:{0}, t:{1}, m:{2}, d:{3}, s:{4}", name, title, message, data, soundName);
    try {
      Intent sendIntent = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
      sendIntent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);
      sendIntent.putExtra("name", name);
      sendIntent.putExtra("title", title);
      sendIntent.putExtra("message", message);
      sendIntent.putExtra("data", data);
      sendIntent.putExtra("soundName", soundName);
      SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("local_push", Context.MODE_PRIVATE);
      // Takes the larger of the in-memory and stored counters, so a new process whose REQUEST_CODE
      // is 0 continues from storage. For example, stored 5 and memory 0 gives code 5; the counter
      // then becomes 6, and 6 is saved.
      REQUEST_CODE = Math.max(REQUEST_CODE, prefs.getInt("request_code", 0));
      // FLAG_UPDATE_CURRENT with a fresh request code produces a separate PendingIntent, so
      // earlier alarms stay scheduled.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, REQUEST_CODE++, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      prefs.edit().putInt("request_code", REQUEST_CODE).apply();
      AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.SECOND, fireDate);
      // RTC_WAKEUP is based on wall-clock time and wakes the device when the alarm fires.
      alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    } catch (Exception e) {
      KGLog.e("[sdk-log]", "[NotificationServiceBridge|sendNotification]==> send notification failed", e);
    }
  }

  public void clearAllNotificationAlarm() {
    try {
      AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
      intent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);
      SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("local_push", Context.MODE_PRIVATE);
      // Starts from the highest known counter, which is one past the last code used, and cancels
      // every code down to 0; a counter of 3 cancels codes 3, 2, 1 and 0.
      for (int requestCode = Math.max(REQUEST_CODE, prefs.getInt("request_code", 0)); requestCode >= 0; requestCode--) {
        try {
          // The rebuilt intent has the same component and action but no extras. Because extras
          // play no part in matching, it still finds the scheduled alarm.
          alarmManager.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
          KGLog.w("[sdk-log]", "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", e);
        }
      }
      // The counter is reset both in memory and in storage, so the next alarm starts again at code
      // 0.
      REQUEST_CODE = 0;
      prefs.edit().putInt("request_code", 0).apply();
    } catch (Exception e) {
      KGLog.e("[sdk-log]", "[NotificationServiceBridge|cancelAllNotification]==> cancel all notification failed", e);
    }
  }

  /**
   * Cancels codes from requestCode down to 0 but leaves the counter as it is; a negative
   * requestCode cancels nothing.
   */
  public void clearAllNotificationAlarm(int requestCode) {
    try {
      AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
      intent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);
      for (int i = requestCode; i >= 0; i--) {
        try {
          alarmManager.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
          KGLog.w("[sdk-log]", "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", e);
        }
      }
    } catch (Exception e) {
      Log.e("[sdk-log]", "[NotificationServiceBridge|clearAllNotificationAlarm]==> requestCode = " + requestCode, e);
    }
  }
}
