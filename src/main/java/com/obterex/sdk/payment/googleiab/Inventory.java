/*
 * Collects purchases keyed by sku in insertion order. A second purchase with the same sku replaces
 * the first but keeps its position, and getAllPurchases returns a fresh list each time.
 */
package com.obterex.sdk.payment.googleiab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, as IabHelper.queryInventoryAsync read them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }
}
