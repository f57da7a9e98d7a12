// Stand-in for Google Play Billing, which is not served here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The Play Store for this app: it answers at once, from the store kept below. */
public class BillingClient {
    /** The store's console: product id -> formatted price. */
    public static final Map<String, String> products = new HashMap<>();
    /** The purchases owned and not yet consumed. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** The purchase dialog's answer: unpaid unless a test's own call sets it. */
    public static int dialogAnswer = BillingResponseCode.BILLING_UNAVAILABLE;

    private PurchasesUpdatedListener listener;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static BillingClient newBuilder(Context context) { return new BillingClient(); }

    public BillingClient setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

    public BillingClient enablePendingPurchases() { return this; }

    public BillingClient build() { return this; }

    /**
     * Calls back at once with OK on the caller's thread, where Play Billing connects
     * asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (products.containsKey(product.productId)) {
                list.add(new ProductDetails(product.productId, products.get(product.productId)));
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * Returns nothing and answers the listener at once with dialogAnswer, where Play Billing shows
     * a dialog and returns a BillingResult.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (dialogAnswer != BillingResponseCode.OK) {
            listener.onPurchasesUpdated(new BillingResult(dialogAnswer), null);
            return;
        }
        String id = UUID.randomUUID().toString();
        Purchase purchase = new Purchase(params.productDetailsParamsList.get(0).productDetails.productId, "GPA." + id, "token-" + id, false);
        owned.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    /**
     * Always reports OK and leaves the purchase's acknowledged flag unchanged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }
}
