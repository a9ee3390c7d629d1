/*
 * Holds the signed-in user in one static field that callers set and read, and asks KGTools for the
 * current activity on every call.
 */
package com.obterex.sdk.utils;

import android.app.Activity;

import com.lorlabex.tools.KGTools;
import com.obterex.sdk.ObterexUser;

/**
 * The activity and the signed-in user the SDK works with. The activity is the one KGTools holds.
 */
public class ContextUtils {
    /**
     * Null until setCurrentUser runs; one value shared by the whole process, with no
     * synchronization.
     */
    private static ObterexUser currentUser;

    public static Activity getCurrentActivity() {
        return KGTools.getCurrentActivity();
    }

    public static ObterexUser getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(ObterexUser user) {
        currentUser = user;
    }
}
