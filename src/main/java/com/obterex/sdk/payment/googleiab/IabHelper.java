/*
 * Drives one billing session against the Play Store billing service. startSetup binds the service
 * and checks in-app support, and launchPurchaseFlow opens the buy screen. handleActivityResult
 * turns the screen's result into a signature-checked Purchase, and queryInventoryAsync and
 * consumeAsync run their service calls on a background thread. The flags mSetupDone, mDisposed and
 * mAsyncInProgress gate every public step, so calls must come after setup and only one async
 * operation may be open at a time. dispose ends the session for good.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.lorlabex.tools.KGLog;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's billing service (in-app billing API version 3): binds it, launches
 * purchase screens, turns their results into verified Purchases, reads owned purchases and
 * consumes them. One async operation runs at a time; async results reach their listeners on the
 * main thread.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";
    /**
     * Billing API version passed to every service call.
     */
    private static final int API_VERSION = 3;

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes the helper raises itself; all are negative, so IabResult treats them as failures like
     * any other non-zero code.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item type strings the service takes; each Purchase also keeps its type, so consume can
     * reject subscriptions.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The bound billing service; onServiceConnected sets it, and a disconnect or dispose clears
     * it.
     */
    public IInAppBillingService mService;

    private Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts async results to the main thread, whichever thread created the helper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mSubscriptionsSupported;
    /**
     * Together these hold the one open async operation and its name, which flagStartAsync uses in
     * its error message when a second operation is refused.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    /**
     * State of the purchase flow in progress: handleActivityResult matches results by mRequestCode
     * and builds the Purchase with mPurchasingItemType.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the service binding does not hold on to the caller's
        // activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener hears back either at once, when bindService refuses, or later from
     * onServiceConnected; it hears nothing if the helper is disposed before the connection
     * arrives.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once per helper; a second call throws instead of binding again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, so no listener runs on a
                // torn-down helper.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required; any non-zero answer ends setup with that code,
                    // and mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional and only decides whether subscription
                    // purchases and subscription queries are allowed.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    // This is set only after both checks pass, so checkSetupDone refuses every
                    // operation until then.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // The intent is explicit to the Play Store package, so bindService targets that app's
        // billing service only.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Reports the service's own billing-unavailable code, so callers see the same value as
            // for a refused support check.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service; throws IllegalArgumentException when it was not bound.
     */
    public void dispose() {
        // The flags are cleared first, so setup and async checks fail from here on; mDisposed also
        // keeps late connections and posted results away from listeners.
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        mService = null;
        if (mServiceConn != null && mContext != null) {
            // mServiceConn is nulled before unbinding, so a second dispose skips the unbind.
            ServiceConnection connection = mServiceConn;
            mServiceConn = null;
            mContext.unbindService(connection);
        }
        mContext = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens an async operation that stays open while the buy screen is shown. handleActivityResult
     * closes it, and every early exit here closes it before telling the listener.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // On a device without subscription support, a subscription buy fails at once, without a
        // service call.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // A non-zero code is passed to the listener unchanged; for example, a code of 7
            // reaches it as response 7, with "(response: 7)" added to the message by IabResult.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The flow state is stored before the screen starts, so handleActivityResult can match
            // the result to this call.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The fill-in intent and the three flag arguments are empty; the screen's result comes
            // back to the activity's onActivityResult under requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false when the request code is not the one of
     * the running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive when no flow is open, are
        // returned as unhandled.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and the async flag are cleared first, so a repeated result with the same
        // code is ignored and the listener may start a new operation.
        mPurchaseListener = null;
        flagEndAsync();
        // The checks run in a fixed order: cancel, then missing data, then any other non-OK result
        // code, then the store's RESPONSE_CODE extra. For example, RESULT_OK with RESPONSE_CODE 1
        // ends with response 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as success, so the outcome then rests on the
        // purchase data and its signature.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase;
        try {
            // Null or malformed purchase JSON ends here as a bad response, before any signature
            // check.
            purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Verification runs after parsing, so on failure the listener still receives the parsed
        // Purchase together with the failure code.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        logDebug("Purchase signature successfully verified.");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * The queries run on a new thread because each service call is synchronous. The listener runs
     * on the main thread, and not at all if the helper is disposed in the meantime.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
                // Subscriptions are queried only when the in-app query succeeded and the device
                // supports them; otherwise the in-app result stands.
                if (result.isSuccess() && mSubscriptionsSupported) {
                    result = queryPurchases(inventory, ITEM_TYPE_SUBS);
                }
                // The async flag is cleared on the worker thread before the post, so another
                // operation may start before this listener runs.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uses the same background thread and main-thread delivery as queryInventoryAsync; the
     * purchase is handed back to the listener with its result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Public, and it leaves mPurchaseListener set, so a purchase result that arrives after a
     * manual call is still delivered.
     */
    public void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app items can be consumed; a subscription fails with
        // IABHELPER_INVALID_CONSUMPTION before any service call.
        if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // Purchase reads "token" and falls back to "purchaseToken", so an empty token means
        // neither key was in the JSON.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            // The service's code is returned unchanged; only the message text depends on whether
            // it is 0.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException | RuntimeException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Fills inventory page by page with every owned item of itemType whose signature checks out.
     * An item that fails the check is skipped, the loop goes on, and the final result reports the
     * failure.
     */
    private IabResult queryPurchases(Inventory inventory, String itemType) {
        boolean verificationFailed = false;
        String continueToken = null;
        try {
            // The first call passes a null token, and each later call passes the continuation
            // token from the previous page; the loop ends when the service returns none or an
            // empty one.
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Both lists must be present, and they are read in parallel by index.
                if (purchaseDataList == null || signatureList == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                        // Inventory keys purchases by sku, so a later item with the same sku
                        // replaces the earlier one.
                        inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                    } else {
                        KGLog.w(LOG_TAG, "Purchase signature verification **FAILED**. Not adding item.");
                        verificationFailed = true;
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException | RuntimeException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        // A verification failure is reported only when every page was read; items that passed stay
        // in inventory either way.
        return verificationFailed
                ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verification failed).")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Checks that signature is the SHA1withRSA signature of signedData under the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // If any of the three is null or empty, verification fails before any crypto runs.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            KGLog.w(LOG_TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is rebuilt from its base64 X.509 form on every call; a malformed key or
            // signature lands in the catch below and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature arrives base64-encoded and is decoded before the check against the
            // UTF-8 bytes of signedData.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "Purchase verification failed", e);
            return false;
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws rather than queueing, so starting a second operation before the first ends raises an
     * IllegalStateException that names both.
     */
    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Debug messages appear only after enableDebugLogging(true); warnings go through KGLog.w
     * regardless.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            KGLog.i(LOG_TAG, msg);
        }
    }
}
