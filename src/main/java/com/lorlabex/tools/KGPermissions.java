/*
 * Links each permission request to its result through a static map keyed by request code.
 * requestPermissions stores the callback before asking the system. The activity's own result
 * handler must then forward to onRequestPermissionsResult, which takes the callback out and runs
 * it.
 */
package com.lorlabex.tools;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

/**
 * Asks for runtime permissions and hands each result to the callback registered for its request
 * code. The activity passes every result on through onRequestPermissionsResult.
 */
public class KGPermissions {

    public interface Callback {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults);
    }

    private static final HashMap<Integer, Callback> callbacks = new HashMap<>();

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, Callback callback) {
        // A second request with the same code, made before the first one answers, replaces the
        // earlier callback, which then never runs.
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback is removed rather than read, so each one runs at most once and a repeated
        // result for the same code only logs.
        Callback callback = callbacks.remove(requestCode);
        if (callback != null) {
            callback.onRequestPermissionsResult(permissions, grantResults);
        } else {
            KGLog.w("[sdk-log]", "[KGPermissions|onRequestPermissionsResult]==> nobody asked for request code " + requestCode);
        }
    }
}
