/*
 * Drives UnityPlayerActivity under Robolectric and checks what it keeps and what it passes on.
 * Launch extras become stored payloads, new intents become UnitySendMessage calls, and push-style
 * intents are written as records to the messaging store file. It also checks that memory, back-key
 * and lifecycle events reach the player, that URL schemes open, and that permission results are
 * routed by request code. Calls to the player are read back from log lines tagged UnityPlayer, and
 * launch keeps the controller for later lifecycle steps.
 */
package com.obterex.kingofavalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Set by launch, so a test must call launch before it uses controller.
     */
    private ActivityController<UnityPlayerActivity> controller;

    /**
     * Starts from the app's launcher intent, as the home screen would. Extras are copied in with
     * putExtras, so passing null means a launch with no extras at all.
     */
    private UnityPlayerActivity launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obterex.kingofavalonptr");
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * ShadowLog keeps every line logged during the test, and the list only grows, so the checks
     * use contains rather than exact positions.
     */
    private static List<String> unityCalls() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        // The back-press flag is static and outlives a test, so it is reset even when a test fails
        // partway through.
        KGWindowManager.setConsumeBackPressed(false);
    }

    @Test
    public void launchKeepsPayloadsAndShowsThePlayer() {
        UnityPlayerActivity activity = launch(new Intent().putExtra("data", "reward=1").putExtra("gcm_message", "{\"k\":1}"));

        // Takes the view that holds window focus and casts it to UnityPlayer. If focus is on
        // another view the cast throws; if nothing has focus, hasFocus below throws a
        // NullPointerException.
        UnityPlayer player = (UnityPlayer) activity.findViewById(android.R.id.content).getRootView().findFocus();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(player.hasFocus());
        assertEquals("reward=1", activity.getNotificationData());
        assertEquals("{\"k\":1}", activity.getGCMNotificationData());
        // Clearing leaves both payloads as empty strings, whereas a launch without the extras
        // leaves getNotificationData null, as the next test shows.
        activity.clearNotificationData();
        assertEquals("", activity.getNotificationData());
        assertEquals("", activity.getGCMNotificationData());
    }

    @Test
    public void launchWithoutExtrasKeepsNoPayload() {
        assertNull(launch(null).getNotificationData());
    }

    @Test
    public void newIntentReachesUnityAndStoresPushMessages() throws Exception {
        UnityPlayerActivity activity = launch(null);
        File store = new File(activity.getFilesDir(), MessageWriter.STORAGE_FILE);

        controller.newIntent(new Intent().putExtra("data", "reward=2").putExtra("gcm_message", "push-body"));
        // The data extra reaches Unity as data=reward=2, while gcm_message is passed unchanged.
        assertTrue(unityCalls().contains("UnitySendMessage Bridge.ReceiveLocalNotificaitonData(data=reward=2)"));
        assertTrue(unityCalls().contains("UnitySendMessage Bridge.ReceiveGCMNotificaitonData(push-body)"));

        // An intent with from and google.message_id is handled as an opened push: its other extras
        // become the record's data object, and notification_opened is true.
        controller.newIntent(new Intent().putExtra("from", "sender-1").putExtra("google.message_id", "m-1")
                .putExtra("reward", "gold"));
        // The record is written asynchronously. The loop polls up to 200 × 10 ms = 2 s for the
        // file to appear, then waits 100 ms more so the write can finish before reading.
        for (int i = 0; i < 200 && !store.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        List<String> records = Files.readAllLines(store.toPath());
        // Only one line, so the first newIntent, which had no from or google.message_id, wrote no
        // record.
        assertEquals(1, records.size());
        JSONObject record = new JSONObject(records.get(0));
        assertEquals("sender-1", record.getString("from"));
        assertEquals("m-1", record.getString("message_id"));
        assertEquals("gold", record.getJSONObject("data").getString("reward"));
        assertTrue(record.getBoolean("notification_opened"));
    }

    @Test
    public void lifecycleAndInputReachThePlayer() {
        UnityPlayerActivity activity = launch(null);
        // A low trim level is not passed on; only the critical level reaches the player as
        // lowMemory.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(unityCalls().contains("lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(unityCalls().contains("lowMemory"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While back presses are consumed, onKeyDown still returns true but injects nothing into
        // the player; with the flag off, the key is injected as a KeyEvent.
        KGWindowManager.setConsumeBackPressed(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(unityCalls().stream().anyMatch(call -> call.startsWith("injectEvent KeyEvent")));
        KGWindowManager.setConsumeBackPressed(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(unityCalls().stream().anyMatch(call -> call.startsWith("injectEvent KeyEvent")));

        // The lifecycle calls are checked as a set, not in order, because they sit among
        // everything else that was logged.
        controller.pause().stop().destroy();
        assertTrue(unityCalls().containsAll(List.of("start", "resume", "pause", "stop", "destroy")));
    }

    @Test
    public void openAppByURLSchemeIsFalseWhenNothingOpensIt() {
        UnityPlayerActivity activity = launch(null);
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, and openAppByURLScheme then returns false. With it off, every
        // intent counts as started.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.openAppByURLScheme("nosuchapp://open"));
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(activity.openAppByURLScheme("https://example.org"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionResultReachesWhoAsked() {
        UnityPlayerActivity activity = launch(null);
        // A one-element array, so the lambda can store the results it receives.
        int[][] received = new int[1][];
        KGPermissions.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 42,
                (permissions, grantResults) -> received[0] = grantResults);
        // A result for request code 7 does not reach the callback registered for 42.
        activity.onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertNull(received[0]);
        activity.onRequestPermissionsResult(42, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        // The main looper is idled before the check so that any delivery posted to it has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, received[0][0]);
    }
}
