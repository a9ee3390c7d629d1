/*
 * Connects the SDK's payment layer to Google Play in-app billing through IabHelper. startHelper
 * sets up the billing service on a worker thread, then getProductsInfo loads product prices in
 * batches into skus and skuDetails and reports to the Delegate. Once started, buy launches the
 * in-app or subscription flow. Every completed purchase, and every unfinished one found by
 * checkOngoingPurchases, goes through sendRequest to the payment server, which resends on network
 * errors up to RESEND_TIME sends in all. After the server accepts, in-app purchases are consumed
 * and subscriptions are recorded in local storage so later checks skip them; initialize must run
 * before startHelper, and setDelegate before any callback.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ObjectSerializer;
import com.lorlabex.tools.KGLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out one static instance, and every billing callback, lifecycle hook and
 * purchase path reads and writes the instance fields below, so they share the product maps, the
 * delegate and the request queue.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper {
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    /**
     * Request code given to both purchase flows; the result that comes back with it reaches
     * iabHelper only through onActivityResult, so the host must forward its activity results
     * there.
     */
    private static final int RC_REQUEST = 10001;
    /**
     * Item type for one-time products, used both for the details query and as the fallback flow in
     * buy.
     */
    private static final String PRODUCT_TYPE = "inapp";
    /**
     * Item type for subscriptions, compared against purchase.getItemType() and SKU.type to pick
     * the subscription paths.
     */
    private static final String PRODUCT_TYPE_SUBS = "subs";
    /**
     * Billing API version passed on every getSkuDetails call.
     */
    private static final int API_VERSION = 3;
    /**
     * Local storage key under which the serialized list of already reported subscriptions is kept.
     */
    private static final String KEY_GOOGLE_SUBS_LIST = "google_purchase_subscription_list";
    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();
    private String base64EncodedPublicKey;
    private String paymentServerUrl;
    private String paymentAppId;
    /**
     * Product ids from the config's "products" array; getProductsInfo queries them in batches of
     * 20.
     */
    private JSONArray productIds;
    private IabHelper iabHelper;
    private boolean helperStarted;
    /**
     * Maps product id to price, currency and item type. getSkuDetails fills it, buy needs an entry
     * to start a flow, and sendRequest adds amount and currency only when an entry exists.
     */
    private HashMap<String, SKU> skus = new HashMap<String, SKU>();
    /**
     * Maps a subscription product id to its raw purchase JSON from the latest inventory check;
     * entries are overwritten per product and read by getSubsForProductId.
     */
    private HashMap<String, String> subslist = new HashMap<>();
    /**
     * Raw detail objects handed to onInitializeSuccess; onStart also requires it to be non-null
     * before rechecking purchases.
     */
    private JSONArray skuDetails;
    private Delegate delegate;
    /**
     * Set only by the three-argument buy and kept afterwards, so later sends, including those for
     * purchases found by inventory checks, carry the last server id given.
     */
    private String requestServerId;
    /**
     * Created at the first send and reused for every later one.
     */
    private RequestQueue requestQueue;

    //发送请求重发次数
    private static final int RESEND_TIME = 3;
    //发送请求（上报requestServer）记录
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();

    //默认为false，查询到未完成购买并处理后设置为true
    private boolean canCheckSubsStatus = false;

    /**
     * Only logs a build label; all fields keep their declared defaults.
     */
    public ObterexGoogleiabHelper() {
        KGLog.i(LOG_TAG, "build_name: ", "bugfix/sdk_v3_iap_opt:ead7d7dcca8c71579656b05bffebd42b0aa962d6");
    }

    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    /**
     * Purchase callbacks also fire for purchases found by inventory checks, so onPurchaseSuccess
     * or onPurchaseError can arrive without a preceding buy call.
     */
    public interface Delegate {
        void onInitializeSuccess(JSONArray skuDetails);
        void onInitializeError(ObterexError error);

        /**
         * throughCargo is the purchase's developer payload, which is the value passed to buy for
         * purchases started here.
         */
        void onPurchaseSuccess(String productId, String throughCargo);
        void onPurchaseError(ObterexError error);
    }

    /**
     * One product's price, with amount in whole currency units (micros divided by 1,000,000), its
     * currency code and its item type.
     */
    private class SKU {
        double amount;
        String currencyCode;
        String type;

        SKU(double amount, String currencyCode, String type) {
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.type = type;
        }
    }

    /**
     * Returns at once after a successful call, so later configs are ignored. Any missing key makes
     * getString or getJSONArray throw before helperInitialized is set, so the next call reads the
     * config again.
     */
    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        if (isHelperInitialized()) {
            return;
        }
        base64EncodedPublicKey = helperConfig.getString("base64_encoded_public_key");
        paymentAppId = helperConfig.getString("payment_app_id");
        // An endpoint set on ObterexSdk takes priority, and payment_server_url is then not read.
        if (ObterexSdk.paymentServerEndpoint != null) {
            paymentServerUrl = ObterexSdk.paymentServerEndpoint;
        } else {
            paymentServerUrl = helperConfig.getString("payment_server_url");
        }
        // Read last among the keys, so a config without "products" leaves the helper uninitialized
        // even though the other fields were already assigned.
        productIds = helperConfig.getJSONArray("products");
        this.helperConfig = helperConfig;
        helperInitialized = true;
        KGLog.i(LOG_TAG, "[initialize]==> ", helperConfig);
        KGLog.i(LOG_TAG, "[initialize]==> paymentServerUrl: ", paymentServerUrl);
    }

    /**
     * True only between a completed product load and a dispose in onUserLogout or onDestroy.
     */
    @Override
    public boolean canMakePurchases() {
        return helperStarted;
    }

    public void setDelegate(Delegate dlg) {
        delegate = dlg;
    }

    /**
     * Needs a current activity. Each call builds a new IabHelper and replaces the previous one,
     * runs setup on a new thread, and posts the result to the main looper, where success goes on
     * to load products and failure reports InitGoogleIabFailed.
     */
    public void startHelper() {
        Activity activity = ContextUtils.getCurrentActivity();
        iabHelper = new IabHelper(activity, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);
        // Bound to the main looper so the setup outcome and the delegate calls that follow run on
        // the UI thread.
        final Handler handler = new Handler(activity.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(final IabResult result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        // getProductsInfo starts its own worker thread, since the
                                        // details queries are blocking service calls that this
                                        // main-thread runnable must not make.
                                        getProductsInfo();
                                    } else {
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            KGLog.w(LOG_TAG, "[startHelper|run|catch]==> Failed to start helper", e);
                            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                        }
                    });
                }
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private JSONArray getProductsInfo() {
        Activity activity = ContextUtils.getCurrentActivity();
        final Handler handler = new Handler(activity.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Ids are sent in groups of 20: for 45 ids the loop queries 20 and 20, and the
                    // check after the loop sends the last 5.
                    ArrayList<String> productIdsBatch = new ArrayList<String>();
                    final JSONArray productsDetail = new JSONArray();
                    for (int i = 0; i < productIds.length(); i++) {
                        String productId = productIds.getString(i);
                        productIdsBatch.add(productId);
                        if (productIdsBatch.size() == 20) {
                            getSkuDetails(productsDetail, productIdsBatch);
                            // getSkuDetails removes subscription ids from the batch it receives,
                            // so the list is cleared here only after that call has used it.
                            productIdsBatch.clear();
                        }
                    }
                    if (productIdsBatch.size() != 0) {
                        getSkuDetails(productsDetail, productIdsBatch);
                    }
                    KGLog.i(LOG_TAG, "[getProductsInfo]==> Retrieved products information, count: ", productsDetail.length());
                    KGLog.i(LOG_TAG, "[getProductsInfo]==> sku details: ", productsDetail.toString(2));
                    try {
                        // A fresh array is built on each run, so a second start replaces rather
                        // than appends the previous details.
                        skuDetails = new JSONArray();
                        for (int i = 0; i < productsDetail.length(); i++) {
                            skuDetails.put(productsDetail.get(i));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // skuDetails was assigned just above, so this always takes the
                                // success branch; an empty product list still sets helperStarted
                                // and reports success with an empty array.
                                if (skuDetails == null) {
                                    KGLog.w(LOG_TAG, "[getProductsInfo|run]==> Could not retrieve products info, failed to start helper");
                                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                } else {
                                    helperStarted = true;
                                    KGLog.i(LOG_TAG, "[getProductsInfo|run]==> Helper started");
                                    if (skuDetails != null) {
                                        // Unfinished purchases are queried before initialization
                                        // success is reported, so their server sends are already
                                        // queued when the delegate hears of it.
                                        checkOngoingPurchases();
                                        delegate.onInitializeSuccess(skuDetails);
                                    } else {
                                        KGLog.w(LOG_TAG,
                                                "[getProductsInfo|run]==> Failed to retrieve products information");
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // This catch and the outer one call the delegate directly on the worker
                        // thread, not through the handler.
                        KGLog.w("[sdk-log]", "[getProductsInfo|run|catch-1]", e);
                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                    }
                } catch (Exception e) {
                    KGLog.w("[sdk-log]", "[getProductsInfo|run|catch-2]", e);
                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                }
            }
        }).start();
        return null;
    }

    /**
     * Splits a batch into subscriptions and one-time products, queries each type, appends every
     * returned detail to productsDetail and records prices in skus. Failures are logged, not
     * thrown, so a failing batch simply adds nothing and the load goes on.
     */
    private void getSkuDetails(JSONArray productsDetail, ArrayList<String> productIdsBatch) {
        ArrayList<String> subsSkuList = new ArrayList<>();
        //判断是否为订阅商品
        for (int i = productIdsBatch.size() - 1; i >= 0; i--) {
            if (productIdsBatch.get(i).contains("subscription")) {
                //移入订阅商品列表
                String skuProductId = productIdsBatch.remove(i);
                subsSkuList.add(skuProductId);
            }
        }

        String packageName = DeviceUtils.getPackageName(ContextUtils.getCurrentActivity());

        if (!productIdsBatch.isEmpty()) {
            Bundle skuDetails = null;
            try {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", productIdsBatch);
                // Direct, synchronous call on the billing service, which is why this runs only on
                // the worker thread.
                skuDetails = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE, querySkus);
                Object details = skuDetails.get("DETAILS_LIST");

                // check the skuDetails created or not
                if (details == null || skuDetails.getInt("RESPONSE_CODE") != 0) {
                    KGLog.w(LOG_TAG, "[getSkuDetails|inAppType]==> Failed to retrieve products information.");
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] getSkuDetails productDetails RESPONSE_CODE != 0 ");
                } else {
                    // DETAILS_LIST holds JSON object strings, and the list's toString joins them
                    // inside brackets, which parses as a JSON array of objects.
                    JSONArray detailsList = new JSONArray(details.toString());
                    for (int i = 0; i < detailsList.length(); i++) {
                        try {
                            // The raw entry is kept before parsing, so one whose fields fail to
                            // parse still reaches productsDetail but gets no entry in skus.
                            productsDetail.put(detailsList.get(i));

                            JSONObject productDetail = detailsList.getJSONObject(i);
                            String productId = productDetail.getString("productId");
                            long priceAmountMicros = productDetail.getLong("price_amount_micros");
                            String priceCurrencyCode = productDetail.getString("price_currency_code");
                            String skuType = productDetail.getString("type");
                            // Micros convert to units here, so 990000 micros becomes an amount of
                            // 0.99.
                            skus.put(productId, new SKU(priceAmountMicros / 1000000.0, priceCurrencyCode, skuType));
                        } catch (Exception e) {
                            KGLog.w(LOG_TAG, "[getSkuDetails|inAppType]==> parse sku info failed", e);
                        }
                    }
                }
            } catch (Exception e) {
                KGLog.w(LOG_TAG, "[getSkuDetails|inAppType]==> get sdk details failed", e);
            }
        }
        if(!subsSkuList.isEmpty()){
            try {
                Bundle querySkusInfo = new Bundle();
                querySkusInfo.putStringArrayList("ITEM_ID_LIST", subsSkuList);
                Bundle productDetailsSubs = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE_SUBS, querySkusInfo);
                Object infoSubs = productDetailsSubs.get("DETAILS_LIST");

                if (infoSubs == null || productDetailsSubs.getInt("RESPONSE_CODE") != 0) {
                    KGLog.w(LOG_TAG, "[getSkuDetails|subs]==> Failed to retrieve products information.");
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] getSkuDetails productDetailsSubs RESPONSE_CODE != 0 ");
                    // Ends only the subscription part; the one-time products of this batch were
                    // already recorded above.
                    return;
                }
                JSONArray detailsListSubs = new JSONArray(infoSubs.toString());
                for (int a = 0; a < detailsListSubs.length(); a++) {
                    try {
                        productsDetail.put(detailsListSubs.get(a));

                        JSONObject productDetail = detailsListSubs.getJSONObject(a);
                        String productId = productDetail.getString("productId");
                        long priceAmountMicros = productDetail.getLong("price_amount_micros");
                        String priceCurrencyCode = productDetail.getString("price_currency_code");
                        String skuType = productDetail.getString("type");
                        skus.put(productId, new SKU(priceAmountMicros / 1000000.0, priceCurrencyCode, skuType));
                    } catch (Exception e) {
                        KGLog.w(LOG_TAG, "[getSkuDetails|subs]==> parse sku info failed", e);
                    }
                }

            } catch (Exception e) {
                KGLog.w(LOG_TAG, "[getSkuDetails|subs]==> get sdk details failed", e);
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] getSkuDetails exception = " + e.toString());
            }
        }
    }

    /**
     * Queries all owned purchases. Subscriptions are recorded in subslist; non-renewing ones and
     * ones already stored locally are skipped; every other purchase is sent to the server, and
     * in-app ones are consumed once it accepts them.
     */
    private void checkOngoingPurchases() {

        try {
            // Clears IabHelper's in-progress flag so this query is not refused while another
            // asynchronous operation is marked as running.
            iabHelper.flagEndAsync();
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        List<Purchase> purchases = inventory.getAllPurchases();
                        if (purchases.size() > 0) {
                            KGLog.i(LOG_TAG, "[onQueryInventoryFinished]==> Unfinished purchase found, try to consume");
                            for (Purchase purchase : purchases) {

                                String originalJson = purchase.getOriginalJson();
                                KGLog.i(LOG_TAG, "[checkOngoingPurchases]==> autoRenewing: " + originalJson);
                                // Only subscriptions with raw JSON are recorded, keyed by product
                                // id, so a later purchase of the same product replaces the earlier
                                // one.
                                if (originalJson != null && purchase.getItemType().equals(PRODUCT_TYPE_SUBS)) {
                                    subslist.put(purchase.getSku(), originalJson);

                                    // A plain text match on the raw JSON; a subscription that will
                                    // not renew stays in subslist for status queries but is never
                                    // sent from here.
                                    if (originalJson.contains("\"autoRenewing\":false")) {
                                        KGLog.i(LOG_TAG, "[checkOngoingPurchases]==> autoRenewing:false");
                                        continue;
                                    }
                                }

                                // A subscription already in the persisted list is skipped. It is
                                // recorded only when the server accepts it, so one that failed to
                                // send is sent again at the next check.
                                if(purchase.getItemType().equals(PRODUCT_TYPE_SUBS) && isSentPurchaseSP(purchase)){
                                    KGLog.i(LOG_TAG, "[onQueryInventoryFinished]==> purchase not sendRequest: ", purchase);
                                    continue;
                                }

                                sendRequest(purchase);
                            }
                            // Set once any owned purchase is returned, even if every one was
                            // skipped; an empty inventory leaves it unchanged.
                            canCheckSubsStatus = true;
                        }else{
                            KGLog.i(LOG_TAG, "[onQueryInventoryFinished]==> Cool, no unfinished purchase found");
                        }
                    } else {
                        KGLog.w(LOG_TAG, "[onQueryInventoryFinished]==> result is failure: " + result.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "[checkOngoingPurchases|catch]", e);
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] checkOngoingPurchases exception = " + e.toString());
        }
    }

    /**
     * Answers from the last inventory snapshot: the stored JSON's autoRenewing value, or false for
     * an empty id, an unknown product, an empty map, or JSON without that key, where getBoolean
     * throws and the catch returns false.
     */
    public boolean getSubsForProductId(String productId) {
        if(TextUtils.isEmpty(productId)){
            return false;
        }
        if (subslist != null && subslist.size() > 0) {
            KGLog.i(LOG_TAG, "[getSubsForProductId]==> subsList: ", subslist);
            try {
                String autoRenewingJson = subslist.get(productId);
                if(TextUtils.isEmpty(autoRenewingJson)){
                    return false;
                }
                JSONObject jsonObject = new JSONObject(autoRenewingJson);
                return jsonObject.getBoolean("autoRenewing");
            } catch (Exception e) {
                KGLog.w(LOG_TAG, "[getSubsForProductId]==> json exception", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Lets callers tell whether getSubsForProductId has data behind it; nothing shown here sets
     * the flag back to false.
     */
    public boolean CanCheckSubsStatus(){
        return canCheckSubsStatus;
    }

    /**
     * Fails at once unless startHelper has finished loading products. A product id missing from
     * skus reports GoogleIabItemUnavailable.
     */
    public void buy(final String productId, final String throughCargo) {
        if (!helperStarted) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }

        final Activity activity = ContextUtils.getCurrentActivity();
        try {
            // A successful purchase is sent to the payment server first; consumption and the
            // success callback wait for its reply in sendRequest.
            IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isSuccess()) {
                        sendRequest(purchase);
                    } else {
                        ObterexError error = ObterexError.GoogleIabFailedToBuy;
                        switch (result.getResponse()) {
                            // Play billing's user-cancel code 1 and IabHelper's own cancel code
                            // both count as a user cancel. Codes 4 and 7 map to unavailable and
                            // already owned, and any other code stays GoogleIabFailedToBuy.
                            case 1:
                            case IabHelper.IABHELPER_USER_CANCELLED: {
                                error = ObterexError.GoogleIabUserCanceled;
                            }
                            break;
                            case 4: {
                                error = ObterexError.GoogleIabItemUnavailable;
                            }
                            break;
                            case 7: {
                                error = ObterexError.GoogleIabAlreadyOwned;
                            }
                            break;
                        }
                        delegate.onPurchaseError(error);
                    }
                }
            };
            // Clears any in-progress flag left by an earlier operation so the purchase flow can
            // start.
            iabHelper.flagEndAsync();
            SKU sku = skus.get(productId);
            if (sku != null) {
                // The item type from the loaded details decides the flow, so a product with no
                // loaded details can never be bought.
                if (sku.type.equals(PRODUCT_TYPE_SUBS)) {
                    iabHelper.launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST, purchaseFinishedListener, throughCargo);
                } else {
                    iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, purchaseFinishedListener, throughCargo);
                }
            } else {
                delegate.onPurchaseError(ObterexError.GoogleIabItemUnavailable);
            }
        } catch (Exception e) {
            // Covers exceptions thrown while launching either flow.
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
        }
    }

    /**
     * The server id stays in effect after this call, because the two-argument buy never clears it.
     */
    public void buy(String productId, String serverId, String throughCargo) {
        KGLog.format(Log.INFO, "[ObterexGoogleiabHelper|buy]==> buy with productId: {0} serverId: {1} throughCargo: {2}", productId, serverId, throughCargo);
        requestServerId = serverId;
        buy(productId, throughCargo);
    }


    /**
     * Posts one purchase to the payment server. Each call counts one send for the purchase: the
     * first makes the count 1, each network error calls again, and a call that finds the count at
     * 3 removes it and reports FailedToConnectPaymentServer, so at most three requests go out. Any
     * parsed response clears the count.
     */
    private void sendRequest(final Purchase purchase){

        int purchaseCount = 0;
        if(resendCounter.containsKey(purchase)){
            purchaseCount = resendCounter.get(purchase);
        }
        if(purchaseCount == RESEND_TIME){
            KGLog.w(LOG_TAG, "[sendRequest]==> Send request failed");
            resendCounter.remove(purchase);
            delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            return;
        }

        // Stores the incremented count before sending, so the error path's recursive call sees
        // this attempt.
        resendCounter.put(purchase, ++purchaseCount);
        final String productId = purchase.getSku();
        final String signature = purchase.getSignature();
        final String signedData = purchase.getOriginalJson();
        final String throughCargo = purchase.getDeveloperPayload();

        HashMap<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("appid", paymentAppId);
        // Requires a logged-in user; the current user must be non-null here.
        requestParameters.put("uid", ContextUtils.getCurrentUser().getUid());
        requestParameters.put("product_id", productId);
        requestParameters.put("signature", signature);
        requestParameters.put("signed_data", signedData);
        requestParameters.put("through_cargo", throughCargo);
        if (requestServerId != null) {
            requestParameters.put("appservid", requestServerId);
        }

        // Amount is sent as text from the loaded price, so 0.99 becomes "0.99"; without loaded
        // details both fields are left out.
        if (skus.containsKey(productId)) {
            requestParameters.put("amount", "" + skus.get(productId).amount);
            requestParameters.put("currency_code", skus.get(productId).currencyCode);
        }

        try {
            JSONObject js = new JSONObject();
            if(ObterexSdk.getPackageChannel() != null) {
                js.put("package_channel", ObterexSdk.getPackageChannel());
            }
            // Always sent, as "{}" when no package channel is set.
            requestParameters.put("extension", js.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        KGLog.i(LOG_TAG, "[sendRequest]==> Buy sendRequest parameters: ", requestParameters);

        // One request queue, made at the first send, serves every send.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity());
        }

        final String rumServiceUrl = paymentServerUrl;
        // A new id and start time per send, so each resend is traced as its own request.
        final String rumRequestId = UUID.randomUUID().toString();
        final long rumRequestTs = System.currentTimeMillis();
        ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, requestParameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status 1 means the server accepted the purchase; a missing status or data
                    // object throws JSONException and takes the catch path.
                    int status = response.getInt("status");
                    if (status == 1) {
                        KGLog.i(LOG_TAG, "[sendRequest|onResponse]==> Request sent, try to consume purchase");
                        JSONObject data = response.getJSONObject("data");
                        // In-app purchases report success only after consumption. Subscriptions
                        // cannot be consumed, so they are stored in the local list, which marks
                        // them as sent for later checks, and reported right away.
                        if(!purchase.getItemType().equals(PRODUCT_TYPE_SUBS)){
                            consumePurchase(purchase, data);
                        } else {
                            //排重
                            isInPurchaseListSP(purchase);

                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), data);
                            delegate.onPurchaseSuccess(productId, throughCargo);
                            KGLog.i(LOG_TAG, "[sendRequest|onResponse]==> Subs Purchase consumed");
                        }
                    } else {
                        // A rejected purchase is still consumed, with null data, so consumption
                        // ends in UnsuccessfulPaymentResponsedata and the purchase is not sent
                        // again.
                        KGLog.w(LOG_TAG, "[sendRequest|onResponse]==> Failed to send request: " + response.toString());
                        consumePurchase(purchase, null);
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] payment sendRequest response error = " + response.toString());
                    }
                } catch (JSONException e) {
                    KGLog.w(LOG_TAG, "[sendRequest|onResponse|catch]==> Send request failed json exception, try to re-send", e);
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] payment sendRequest jsonexception = " + e.toString());
                    // Left unconsumed, so the next check of owned purchases sends it again.
                    delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                } finally {
                    // Clears the send count for any parsed response, so a later send of the same
                    // purchase starts again at one.
                    resendCounter.remove(purchase);
                    long rumRequestEndTs = System.currentTimeMillis();
                    int latency = (int) (rumRequestEndTs - rumRequestTs);
                    // response.length() is the number of top-level keys in the reply.
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rumServiceUrl,
                            "success", latency, 0,
                            response.length(), "",
                            rumRequestId, "sdk", rumRequestTs, rumRequestEndTs);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                KGLog.e(LOG_TAG, "[sendRequest|onErrorResponse]==> Send request failed, try to re-send111");
                // Resends first and traces afterward; the count check at the top of sendRequest
                // ends the chain after three failed sends.
                sendRequest(purchase);
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] payment sendRequest VolleyError = " + error.toString());
                long rumRequestEndTs = System.currentTimeMillis();
                int latency = (int) (rumRequestEndTs - rumRequestTs);
                ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rumServiceUrl,
                        "failure", latency, 0,
                        0,"",
                        rumRequestId, "sdk", rumRequestTs, rumRequestEndTs);
            }
        });
        // A network request slower than 20000 ms ends on the error path and counts as a failed
        // send.
        request.setTimeoutMillis(20000);
        requestQueue.add(request);
    }

    /**
     * Consumes an in-app purchase after the server replied. Non-null data means the server
     * accepted it and leads to logPayment and onPurchaseSuccess; null data means it was rejected
     * and reports UnsuccessfulPaymentResponsedata once consumption succeeds.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject data){

        try {
            // Clears IabHelper's in-progress flag so consumeAsync can start even while another
            // operation is marked as running.
            iabHelper.flagEndAsync();
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(final Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        final String productId = purchase.getSku();
                        final String throughCargo = purchase.getDeveloperPayload();
                        KGLog.format(Log.INFO,
                                "[ObterexGoogleiabHelper|consumePurchase]==> consumePurchase success: productId: {0} throughCargo: {1}",
                                productId, throughCargo);
                        if (data != null) {
                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), data);
                            delegate.onPurchaseSuccess(productId, throughCargo);
                        } else {
                            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                        }
                    } else {
                        delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
                        KGLog.w(LOG_TAG, "[consumePurchase]==> Failed to consume purchase: " + result);
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] consumePurchase onConsumeFinished failed");
                    }
                }
            });
        } catch (Exception e) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
            KGLog.w(LOG_TAG, "[consumePurchase]==> Failed to consume purchase");
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] consumePurchase exception = " + e.toString());
        }
    }

    /**
     * After logout helperStarted is false, so buy fails and onStart skips checks until startHelper
     * runs again.
     */
    @Override
    public void onUserLogout() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                iabHelper = null;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the purchase listener set in buy would never receive the flow's
        // result.
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Same teardown as logout: the helper is disposed and dropped, and purchases are disabled
     * until a new start.
     */
    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                iabHelper = null;
            }

        }
    }

    /**
     * Returns the stored subscription list, or null when nothing is stored or deserialization
     * throws IOException.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<SubPurchase> getCachePurchaseFromSP() {
        String subsJson = LocalStorageUtils.getSubscriptionLocalSave(KEY_GOOGLE_SUBS_LIST);
        KGLog.i(LOG_TAG, "[getCachePurchaseFromSP]==> subsJson: ", subsJson);
        if (subsJson != null) {
            ArrayList<SubPurchase> subsList = new ArrayList<SubPurchase>();
            try {
                subsList.addAll((ArrayList<SubPurchase>) ObjectSerializer.deserialize(subsJson));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return subsList;
        }
        return null;
    }

    /**
     * Replaces the whole stored list; failures are only printed, so a lost save means the
     * subscription is sent again at the next inventory check.
     */
    private void savePurchaseTosp(ArrayList<SubPurchase> subsList) {
        try {
            LocalStorageUtils.saveSubscriptionToLocal(KEY_GOOGLE_SUBS_LIST,
                    ObjectSerializer.serialize(subsList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one stored entry per product, keyed by order id plus purchase time. Stored S with
     * order A at time 100 against a purchase of S with order B at 200 compares "A100" with "B200",
     * so the entry is replaced and saved, returning false; a matching key returns true and saves
     * nothing; an unknown product is appended.
     */
    private boolean isInPurchaseListSP(Purchase purchase) {
        ArrayList<SubPurchase> subsList = getCachePurchaseFromSP();
        if (subsList != null && subsList.size() > 0) {
            for (SubPurchase subPurchase : subsList) {
                String purchaseKey = subPurchase.getOrderId() + subPurchase.getPurchaseDate();
                String currentPurchase = purchase.getOrderId() + purchase.getPurchaseTime();
                if (subPurchase.getProductId().equals(purchase.getSku())) {
                    if (purchaseKey.equals(currentPurchase)) {
                        return true;
                    } else {
                        // The method returns right after changing the list, so the loop never
                        // continues over the modified list.
                        subsList.remove(subPurchase);
                        SubPurchase purchaseNew = new SubPurchase();
                        purchaseNew.setOrderId(purchase.getOrderId());
                        purchaseNew.setProductId(purchase.getSku());
                        purchaseNew.setPurchaseDate(purchase.getPurchaseTime());
                        subsList.add(purchaseNew);
                        savePurchaseTosp(subsList);
                        return false;
                    }
                }
            }

            SubPurchase subPurchase = new SubPurchase();
            subPurchase.setOrderId(purchase.getOrderId());
            subPurchase.setProductId(purchase.getSku());
            subPurchase.setPurchaseDate(purchase.getPurchaseTime());
            subsList.add(subPurchase);
            savePurchaseTosp(subsList);
            return false;
        }

        // Reached when nothing is stored or the stored list is empty or unreadable; a new
        // single-entry list overwrites whatever was saved.
        ArrayList<SubPurchase> subsListNew = new ArrayList<SubPurchase>();
        SubPurchase subPurchase = new SubPurchase();
        subPurchase.setOrderId(purchase.getOrderId());
        subPurchase.setProductId(purchase.getSku());
        subPurchase.setPurchaseDate(purchase.getPurchaseTime());
        subsListNew.add(subPurchase);
        savePurchaseTosp(subsListNew);
        return false;
    }

    /**
     * True when this order and purchase time is already stored for the product; stores nothing.
     */
    private boolean isSentPurchaseSP(Purchase purchase) {
        ArrayList<SubPurchase> subsList = getCachePurchaseFromSP();
        if (subsList != null) {
            for (SubPurchase subPurchase : subsList) {
                // Same key as isInPurchaseListSP, so a renewal with a new order id or purchase
                // time counts as unsent and is reported again.
                if (subPurchase.getProductId().equals(purchase.getSku()) && (subPurchase.getOrderId() + subPurchase.getPurchaseDate()).equals(purchase.getOrderId() + purchase.getPurchaseTime())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rechecks owned purchases each time the host starts after products have loaded, so renewed
     * subscriptions and purchases left unsent or unconsumed are picked up again.
     */
    @Override
    public void onStart() {
        super.onStart();

        KGLog.i(LOG_TAG, "[onStart]");

        if (iabHelper != null) {
            if (helperStarted && subslist != null && skuDetails != null) {
                checkOngoingPurchases();
            }
        }
    }
}
