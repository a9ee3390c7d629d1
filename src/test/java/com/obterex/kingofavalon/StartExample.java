/*
 * A printed walkthrough with no assertions. It takes the app's launcher intent, adds a data extra
 * and brings UnityPlayerActivity up, then prints the two stored payloads. Next it delivers a
 * second intent, runs the activity to destroy and prints the log lines tagged UnityPlayer, which
 * the other tests read as the calls the player received.
 */
package com.obterex.kingofavalon;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the Android host. It launches the app as the launcher does and
 * prints what the activity kept and what reached the Unity player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // getLaunchIntentForPackage gives null when the package has no launcher activity, and the
        // putExtra chain would then throw a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obterex.kingofavalonptr")
                .putExtra("data", "reward=daily_chest");
        System.out.println("launching " + launch);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        UnityPlayerActivity activity = controller.get();
        System.out.println("getNotificationData() = " + activity.getNotificationData());
        System.out.println("getGCMNotificationData() = " + activity.getGCMNotificationData());

        // newIntent goes through onNewIntent on the live activity, carrying both a data and a
        // gcm_message extra.
        controller.newIntent(new Intent().putExtra("data", "reward=event_gift").putExtra("gcm_message", "{\"event\":\"siege\"}"));
        controller.pause().stop().destroy();

        System.out.println("reached the Unity player:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
    }
}
