// Stand-in for Google Play Billing, which is not served here.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;
    private final String formattedPrice;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
    }

    /**
     * Never null here, unlike Play Billing, which gives null for subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return new OneTimePurchaseOfferDetails(); }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() { return formattedPrice; }
    }
}
