/*
 * Serializable bean for one stored subscription record, filled through setters. The fixed
 * serialVersionUID keeps stored copies readable across builds as long as the fields stay
 * compatible.
 */
package com.obterex.sdk.payment.googleiab;

import java.io.Serializable;

/**
 * A subscription already sent to the payment server, kept in local storage.
 */
public class SubPurchase implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String productId;
    private long purchaseDate;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
