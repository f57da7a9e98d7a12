// Stand-in for Google Play Billing, which is not served here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String product, orderId, purchaseToken;
    private final boolean acknowledged;

    /**
     * Built from plain fields here, whereas Play Billing builds a Purchase from JSON and a
     * signature.
     */
    public Purchase(String product, String orderId, String purchaseToken, boolean acknowledged) {
        this.product = product;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() { return Collections.singletonList(product); }

    public String getOrderId() { return orderId; }

    public String getPurchaseToken() { return purchaseToken; }

    public boolean isAcknowledged() { return acknowledged; }
}
