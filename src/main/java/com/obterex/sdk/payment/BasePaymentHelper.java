/*
 * Shared state and contract for payment helpers. Subclasses fill helperConfig and set
 * helperInitialized in initialize, which may throw, and they receive the activity lifecycle calls.
 * onStart is the only hook with an empty default.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of the SDK's payment helpers: keeps the config given to initialize and whether it took.
 */
public abstract class BasePaymentHelper {
    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public abstract boolean canMakePurchases();

    public abstract void onUserLogout();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onDestroy();

    public void onStart() {
    }
}
