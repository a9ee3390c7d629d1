/*
 * Hosts one UnityPlayer view as the whole content of the activity and relays lifecycle callbacks,
 * memory signals, configuration and focus changes and input events to it. ObterexSdk is called
 * alongside the player in start, resume, pause, stop and destroy, and also gets activity results
 * and new intents. Notification payloads arrive in two ways. The launching intent's "data" and
 * "gcm_message" extras are cached in two fields for Unity to read through the getters and then
 * clear. Intents delivered later are pushed straight to the Unity object named Bridge through
 * UnitySendMessage.
 */
package com.obterex.kingofavalon;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.obterex.sdk.ObterexSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player and forwards lifecycle, input, activity results and permission results to
 * UnityPlayer, ObterexSdk and KGPermissions.
 */
public class UnityPlayerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set in onCreate; every later callback uses it without a null check.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * The "data" extra of the launching intent: null when that extra or the whole extras bundle is
     * missing, and "" after clearNotificationData.
     */
    protected String mNotificationData;
    /**
     * The "gcm_message" extra of the launching intent, with the same null and empty rules as
     * mNotificationData.
     */
    protected String mGCMNotificationData;

    /**
     * These getters return only the values cached at creation; onNewIntent never updates them and
     * sends later payloads to Unity directly.
     */
    public String getNotificationData() {
        return mNotificationData;
    }

    public String getGCMNotificationData() {
        return mGCMNotificationData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The framework's handling runs first, then the SDK gets every result whatever its request
        // code.
        ObterexSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Both fields are set to the empty string rather than null, so callers that read them again
     * get "" instead of the old payload.
     */
    public void clearNotificationData() {
        mNotificationData = "";
        mGCMNotificationData = "";
    }

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Quit any player left over from a previous instance
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
        // Registers this instance with KGTools; onResume repeats the call so the instance in front
        // stays registered.
        KGTools.setCurrentActivity(this);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Gives the player view input focus so key events reach it first.
        mUnityPlayer.requestFocus();
        // Display cutout modes exist only from API 28; SHORT_EDGES lets the player draw into the
        // cutout area along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Only the intent that created the activity is read here; intents delivered later go
        // through onNewIntent instead.
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mNotificationData = extras.getString("data");
                mGCMNotificationData = extras.getString("gcm_message");
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent calls return it instead of the launching
        // intent.
        super.setIntent(intent);
        ObterexSdk.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {

            String notificationData = extras.getString("data");
            // A non-empty "data" extra gets the "data=" prefix, so the value abc reaches Bridge as
            // "data=abc".
            if (!TextUtils.isEmpty(notificationData)) {
                UnityPlayer.UnitySendMessage("Bridge", "ReceiveLocalNotificaitonData", "data=" + notificationData);
            }

            String gcmNotificationData = extras.getString("gcm_message");

            if (!TextUtils.isEmpty(gcmNotificationData)) {
                // The "gcm_message" extra is sent as it is, with no prefix.
                UnityPlayer.UnitySendMessage("Bridge","ReceiveGCMNotificaitonData", gcmNotificationData);
            }

            //write message db
            final RemoteMessage message = new RemoteMessage(extras);
            // A message is written only when it has both a sender and a message id. The write runs
            // on a new thread so that onNewIntent returns without waiting, and a failure is only
            // logged.
            if (message.getFrom() != null && message.getMessageId() != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MessageWriter.defaultInstance().writeMessage(getApplicationContext(), message, true, intent.getData());
                        } catch (Exception e) {
                            Log.e("[sdk-log]", "[KGUnityPlayerActivity|onNewIntent]==> write message failed", e);
                        }
                    }
                }).start();
            }
        }
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        // Teardown order is the player first, then the framework, then the SDK.
        this.mUnityPlayer.destroy();
        super.onDestroy();
        ObterexSdk.onDestroy(this);
    }

    // Pause Unity
    @Override
    protected void onPause() {
        // Pause, resume, start and stop all call the framework first, then the SDK, and the player
        // last.
        super.onPause();
        ObterexSdk.onPause(this);
        this.mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        KGTools.setCurrentActivity(this);
        ObterexSdk.onResume(this);
        this.mUnityPlayer.resume();
    }

    // Start Unity
    @Override
    protected void onStart() {
        super.onStart();
        ObterexSdk.onStart(this);
        this.mUnityPlayer.start();
    }

    // Stop Unity
    @Override
    protected void onStop() {
        super.onStop();
        ObterexSdk.onStop(this);
        this.mUnityPlayer.stop();
    }

    // Low Memory Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-critical level reaches the player, and it arrives as a low-memory
        // signal; other trim levels go no further.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            this.mUnityPlayer.lowMemory();
        }
    }

    // Pass configuration changes on to Unity.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Force injection of multiple key events by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events, such as a repeated key or a character string, go straight to the
        // player. All other key events take the normal path to onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return this.mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key is swallowed when KGWindowManager wants to consume it
        if (keyCode == KeyEvent.KEYCODE_BACK && KGWindowManager.isConsumeBackPressed()) {
            // Returning true marks the key as handled, so neither the player nor the default back
            // handling sees it.
            return true;
        }
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    /**
     * Starts whichever activity handles ACTION_VIEW for the URI. Returns false when startActivity
     * throws, for example when no activity matches, and true otherwise.
     */
    public boolean openAppByURLScheme(String urlScheme) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(urlScheme));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("[sdk-log]", "[UnityPlayerActivity|openAppByURLScheme]==> open app by url scheme failed", e);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // KGPermissions receives the same arrays for every request code, after the base class has
        // handled them.
        KGPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
