/*
 * Checks NotificationServiceBridge against Robolectric's AlarmManager and NotificationManager.
 * sendNotification schedules one alarm per call; firing that alarm posts a notification whose tap
 * intent opens UnityPlayerActivity with the data payload, and an empty message posts nothing. The
 * clear methods cancel alarms by request code or all at once. REQUEST_CODE is static state on the
 * bridge, so every test resets it to 0 and launches an activity before making any call.
 */
package com.obterex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obterex.kingofavalon.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceBridgeTest {
    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    /**
     * Built without a context; every call on it comes after setUp has launched an activity.
     */
    private final NotificationServiceBridge bridge = new NotificationServiceBridge();

    @Before
    public void setUp() {
        // Static, so it carries over from one test to the next; it is reset so each test starts
        // counting from the same value.
        NotificationServiceBridge.REQUEST_CODE = 0;
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void fireNextAlarm() {
        // fireAlarm sends the alarm's PendingIntent, and idling the main looper lets the delivered
        // broadcast be handled before the checks run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsANotificationThatOpensTheApp() {
        // Taken before scheduling, so a delay of 3600 s must put the trigger at least 3600 × 1000
        // = 3 600 000 ms after it.
        long now = System.currentTimeMillis();
        bridge.sendNotification("daily", "Castle", "Your troops are back", "reward=5", "default", 3600);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + 3600_000L);

        fireNextAlarm();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Castle", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are back", shown.extras.getString(Notification.EXTRA_TEXT));
        // The intent saved in contentIntent is the one a tap would start.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("reward=5", opens.getStringExtra("data"));
    }

    @Test
    public void emptyMessageShowsNothing() {
        // The alarm is still scheduled and fires, but with an empty message no notification is
        // posted.
        bridge.sendNotification("daily", "Castle", "", "reward=5", "default", 60);
        fireNextAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void clearingCancelsScheduledAlarms() {
        bridge.sendNotification("a", "t", "m", "d", "s", 60);
        bridge.sendNotification("b", "t", "m", "d", "s", 120);
        bridge.sendNotification("c", "t", "m", "d", "s", 180);
        // With the counter starting at 0, clearing request code 0 cancels exactly one of the three
        // alarms.
        bridge.clearAllNotificationAlarm(0);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The no-argument form cancels the remaining alarms and sets REQUEST_CODE back to 0.
        bridge.clearAllNotificationAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, NotificationServiceBridge.REQUEST_CODE);
    }

    @Test
    public void alarmsSetBeforeARestartAreKeptAndCleared() {
        bridge.sendNotification("a", "t", "m", "d", "s", 60);
        bridge.sendNotification("b", "t", "m", "d", "s", 120);
        NotificationServiceBridge.REQUEST_CODE = 0; // a new process starts with the counter at 0
        bridge.sendNotification("c", "t", "m", "d", "s", 180);
        assertEquals(3, alarms.getScheduledAlarms().size());
        // The counter is 0 again, yet all three alarms are cancelled, including the two set before
        // the first reset, so the no-argument clear does not depend on the counter's current
        // value.
        NotificationServiceBridge.REQUEST_CODE = 0;
        bridge.clearAllNotificationAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
