/*
 * Returns the package name of the Context the caller passes.
 */
package com.obterex.sdk.utils;

import android.content.Context;

public class DeviceUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
