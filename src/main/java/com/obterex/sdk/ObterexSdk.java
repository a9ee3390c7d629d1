/*
 * Static facade for the host activity's lifecycle. The payment-related calls forward to the single
 * ObterexGoogleiabHelper instance, and the rest only log. It also holds two settings the rest of
 * the SDK reads, the payment endpoint override and the package channel.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.lorlabex.tools.KGLog;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;

import org.json.JSONObject;

/**
 * Entry points the host activity calls on its lifecycle; activity results, start and destroy
 * reach the payment helper.
 */
public class ObterexSdk {
    private static final String LOG_TAG = "[sdk-log]";

    /**
     * When set, the payment helper posts receipts here instead of its configured
     * payment_server_url.
     */
    public static String paymentServerEndpoint;

    /**
     * Null until setPackageChannel is called; the shown code only stores and returns it.
     */
    private static String packageChannel;

    public static String getPackageChannel() {
        return packageChannel;
    }

    public static void setPackageChannel(String channel) {
        packageChannel = channel;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the payment helper, whatever its request code; the
        // activity argument is not used.
        ObterexGoogleiabHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        KGLog.i(LOG_TAG, "[ObterexSdk|onNewIntent]==> ", intent);
    }

    public static void onStart(Activity activity) {
        ObterexGoogleiabHelper.getInstance().onStart();
    }

    public static void onPause(Activity activity) {
        KGLog.i(LOG_TAG, "[ObterexSdk|onPause]");
    }

    public static void onResume(Activity activity) {
        KGLog.i(LOG_TAG, "[ObterexSdk|onResume]");
    }

    public static void onStop(Activity activity) {
        KGLog.i(LOG_TAG, "[ObterexSdk|onStop]");
    }

    public static void onDestroy(Activity activity) {
        ObterexGoogleiabHelper.getInstance().onDestroy();
    }

    public static void logPayment(String sku, String orderId, String developerPayload, JSONObject data) {
        // KGLog.i joins the parts, so the labels carry their own spaces; a null sku, payload or
        // data prints as "null".
        KGLog.i(LOG_TAG, "[ObterexSdk|logPayment]==> sku: ", sku, " orderId: ", orderId, " payload: ", developerPayload, " data: ", data);
    }
}
