/*
 * Stand-in for the Play Store's billing service, which only the Play Store app provides. It
 * answers from its own state: the products it is given, the purchases it holds, consumption
 * removing one. It answers unpaid: the purchase screen closes as cancelled unless the test's own
 * call to setPays(true) says the buyer pays; then the purchase is signed with this stand-in's own
 * key pair, whose public key getPublicKey() gives.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** Owned purchases by purchase token: the purchase JSON, its signature, type and product id. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean pays;
    private JSONObject openScreen;

    public PlayBillingStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public void setPays(boolean pays) {
        this.pays = pays;
    }

    public void addProduct(String productId, String type, long priceMicros, String currencyCode) throws JSONException {
        // price is the currency code followed by the micros divided by a million, so 990000 USD
        // gives "USD 0.99"; the Play Store sends a price formatted for the locale instead.
        products.put(productId, new JSONObject()
                .put("productId", productId)
                .put("type", type)
                .put("price", currencyCode + " " + priceMicros / 1000000.0)
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode)
                .put("title", productId));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(productId);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned.values()) {
            if (purchase[3].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        try {
            openScreen = new JSONObject()
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("type", type)
                    .put("developerPayload", developerPayload);
        } catch (JSONException e) {
            return response(ERROR);
        }
        Bundle answer = response(OK);
        // The buy intent fires a PURCHASE action inside the calling app's own package, not a Play
        // Store screen; the purchase completes only when the test calls closePurchaseScreen.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Closes the purchase screen that the last buy intent opened and returns what it hands back:
     * null when the buyer does not pay (the screen was cancelled), otherwise the signed purchase.
     */
    public Intent closePurchaseScreen() throws JSONException, GeneralSecurityException {
        JSONObject screen = openScreen;
        openScreen = null;
        if (screen == null || !pays) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 18))
                .put("packageName", screen.getString("packageName"))
                .put("productId", screen.getString("productId"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", screen.optString("developerPayload"))
                .put("purchaseToken", token);
        if ("subs".equals(screen.getString("type"))) {
            purchase.put("autoRenewing", true);
        }
        String json = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(token, new String[]{json, signature, screen.getString("type"), screen.getString("productId")});
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken, apiVersion and packageName are ignored, and every owned purchase of
        // the type comes back in one answer with no INAPP_CONTINUATION_TOKEN; the Play Store
        // spreads long lists over several calls using that token.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[2].equals(type)) {
                skus.add(purchase[3]);
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.get(purchaseToken);
        if (purchase == null || !"inapp".equals(purchase[2])) {
            return ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return OK;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
