// Stand-in for Google Play Billing, which is not served here.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) { return this; }

    public AcknowledgePurchaseParams build() { return this; }
}
