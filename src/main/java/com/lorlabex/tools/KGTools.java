/*
 * Static holder of one Activity reference that SDK code reads through getCurrentActivity; it
 * returns null until setCurrentActivity has run.
 */
package com.lorlabex.tools;

import android.app.Activity;

/**
 * Holds the activity the SDK works with; UnityPlayerActivity sets it in onCreate and onResume.
 */
public class KGTools {
    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
