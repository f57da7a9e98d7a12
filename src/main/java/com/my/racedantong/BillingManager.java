/*
 * Runs a single one-time in-app purchase through the Play Billing client and reports success to a
 * server page by loading a URL in a WebView. The constructor builds the client and starts
 * connecting. GetSingleInAppDetail then stores the caller's product code, home URL and WebView in
 * fields, consumes leftover acknowledged purchases, queries the product's details and launches the
 * purchase flow for the first result. The client answers through onPurchasesUpdated, which sends
 * each purchase to ConsumePurchase when unacknowledged and then to handlePurchase, where an OK
 * acknowledgement for a product matching the stored code loads the payment URL. All later
 * callbacks read the shared fields, so a second GetSingleInAppDetail call before the first
 * finishes changes the values the first call's callbacks use.
 */
package com.my.racedantong;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the client's purchase listener in initializeBillingClient, so results of every
 * billing flow launched here arrive in onPurchasesUpdated on this instance.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "LogTest BillingManager[구글인앱]";
    /**
     * Built once from the constructor; queries, launches, acknowledgements and consumes all go
     * through it and depend on the connection that connectBillingClient starts.
     */
    private  BillingClient billingClient;
    private Context context;
    private Activity activity;
    /**
     * Set from ttp_pCode in GetSingleInAppDetail and used both as the product id to query and as
     * the id matched in handlePurchase; it stays "" until the first call.
     */
    private String PRODUCT_ID = "";
    /**
     * Both stay null until GetSingleInAppDetail runs; handlePurchase reads them to build and load
     * the payment URL.
     */
    private String HOME_URL;
    private WebView mWebView;

    /**
     * Overwritten on every GetSingleInAppDetail call; ttp_Param and ttp_pSKUGoogle go into the
     * payment URL, ttp_pCode becomes PRODUCT_ID, and ttp_Country is only logged here.
     */
    private String ttp_Country   = "";
    private String ttp_Param     = "";
    private String ttp_pCode     = "";
    private String ttp_pSKUGoogle= "";

    /**
     * The context is used for the client and toasts, and the activity is kept for
     * launchBillingFlow; the connection starts here but completes asynchronously, and nothing
     * waits for it.
     */
    public BillingManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        initializeBillingClient();
    }

    private void initializeBillingClient() {
        Log.d(TAG, "(1)initializeBillingClient() 초기화");

        // setListener(this) is what routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        connectBillingClient();
    }

    private void connectBillingClient() {
        Log.d(TAG, "(2)connectBillingClient() Google Play에 연결");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result is logged; any other code is dropped without a retry.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "startConnection() 연결성공");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "startConnection() 연결실패");
                // Reconnects by calling itself, so each disconnect starts a new connection attempt
                // right away, with no delay or count.
                connectBillingClient();
            }
        });
    }

    /**
     * Chains two asynchronous queries: the owned-purchase query first, and the product-detail
     * query only inside its callback, so details are requested after that result arrives, whatever
     * its response code.
     */
    void GetSingleInAppDetail(String OUT_ttp_Country, String OUT_ttp_Param, String OUT_ttp_pCode, String OUT_ttp_pSKUGoogle, String homeUrl, WebView webView) {
        Log.d(TAG, "(3)GetSingleInAppDetail() 버튼 click : 3.상품 정보 가져오기");
 
        HOME_URL        = homeUrl;
        mWebView        = webView;

        ttp_Country     = OUT_ttp_Country;
        ttp_Param       = OUT_ttp_Param;
        ttp_pCode       = OUT_ttp_pCode;
        ttp_pSKUGoogle  = OUT_ttp_pSKUGoogle;

        PRODUCT_ID   = ttp_pCode;

        Log.d(TAG, "PRODUCT_ID : " + PRODUCT_ID);
        Log.d(TAG, "HOME_URL : " + HOME_URL);
        Log.d(TAG, "mWebView : " + mWebView);
        Log.d(TAG, "ttp_Country : " + ttp_Country);
        Log.d(TAG, "ttp_Param : " + ttp_Param);
        Log.d(TAG, "ttp_pCode : " + ttp_pCode);
        Log.d(TAG, "ttp_pSKUGoogle : " + ttp_pSKUGoogle);

        QueryPurchasesParams queryInAppPurchasesParams =
                        QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP) // 소비되지 않은 인앱 상품 가져오기
                        .build();

        billingClient.queryPurchasesAsync(queryInAppPurchasesParams, new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                // 사용하지 않은 구글인앱 결과 
                Log.d(TAG, "[소비되지 않은 상품 리스트] queryPurchasesAsync() purchases : " + purchaseList);

                // A non-OK result or a null list skips the cleanup loop, but the detail query
                // below still runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                    if(purchaseList != null) {
                        for (Purchase purchase : purchaseList) {
                            Log.d(TAG, "purchase.productId() : " + purchase.getProducts());
                            Log.d(TAG, "purchase.isAcknowledged() : " + purchase.isAcknowledged());
 
                            // 상품을 소비하지 않았다면 소비하기
                            if (purchase.isAcknowledged()) {
                                Log.d(TAG, "소비되지 않은 상품 소비하기");
                                ConsumePurchase(purchase);
                            }
                        }
                    }
                }

                // The single-product list uses PRODUCT_ID as it reads when this callback runs, not
                // when the method was called.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT_ID)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        Log.d(TAG, "queryProductDetailsAsync onProductDetailsResponse() 비동기 콜백 확인(호출되는지 확인)");

                        Log.d(TAG, "billingResult : " + billingResult);
                        Log.d(TAG, "list : " + list);
                        for (ProductDetails productDetails : list) {
                            Log.d(TAG, "IN APP item Price" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        }
                        // 상품을 찾지 못하면 구매 흐름을 시작하지 않음
                        if (list.isEmpty()) {
                            return;
                        }
                        LaunchPurchaseFlow(list.get(0));
                    }
                });
            }
        });
    }

    /**
     * Wraps one ProductDetails in the flow parameters; the result of launchBillingFlow is not
     * checked here, and the purchase outcome arrives later in onPurchasesUpdated.
     */
    void LaunchPurchaseFlow(ProductDetails productDetails) {
        Log.d(TAG, "(4)LaunchPurchaseFlow() 4.상품 구매 흐름을 시작 productDetails:" + productDetails);

        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        productDetailsParamsList.add(productDetailsParams);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        Log.d(TAG, "billingFlowParams : " + billingFlowParams);
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "(5)onPurchasesUpdated() 5.구매 상태가 업데이트될 때 호출");
        Log.d(TAG, "onPurchasesUpdated() billingResult : " + billingResult);
        Log.d(TAG, "onPurchasesUpdated() purchases : " + purchases);

        // Example: OK with a null purchase list fails this test and matches neither of the next
        // two codes, so it falls through to the failure toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated() purchase.isAcknowledged() : " + purchase.isAcknowledged());
                // An unacknowledged purchase is sent to consume here and to acknowledge in
                // handlePurchase; both are asynchronous calls on the same token.
                if (!purchase.isAcknowledged()) {
                    ConsumePurchase(purchase);
                }
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The toast asks for a restart; the next GetSingleInAppDetail call consumes owned
            // purchases that are already acknowledged.
            Log.d(TAG, "ITEM_ALREADY_OWNED : 이미 보유하고 있는 아이템입니다.");
            Toast.makeText(context, "앱을 종료후 다시 시작해 주시기 바랍니다..", Toast.LENGTH_SHORT).show();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(context, "문자신청을 취소하셨습니다.", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "onPurchasesUpdated() 구매실패");
            Toast.makeText(context, "문자신청이 실패 했습니다. 다시 시도해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing for a purchase that is already acknowledged; the consume and server URL happen
     * only inside an OK acknowledgement callback.
     */
    void handlePurchase(Purchase purchase) {
        Log.d(TAG, "(6)handlePurchase()구매가 완료된 경우 호출 purchase:" + purchase);
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "billingResult.getResponseCode():" + billingResult.getResponseCode());
                    for (String product : purchase.getProducts()) {
                        // Compared without case against PRODUCT_ID; each matching product id in
                        // the purchase triggers its own consume and URL load.
                        if (product.equalsIgnoreCase(PRODUCT_ID)) {
                            Log.d(TAG, "Purchase is successful[구매성공]");

                            // 구매 소비
                            ConsumePurchase(purchase);

                            // * 서버에 결제정보 전송 

                            String payUrl = HOME_URL + "/xml/pay_iab.php?payResult=RESULT_OK&payOrderNo=" + purchase.getOrderId() + "&payGoogleSku=" + ttp_pSKUGoogle + "&payAppParam=" + ttp_Param;
                            // The URL is HOME_URL plus "/xml/pay_iab.php" with
                            // payResult=RESULT_OK, the order id, ttp_pSKUGoogle and ttp_Param
                            // appended as query values exactly as they are.
                            Log.v(TAG, "** [구매성공 디비처리] payUrl : " + payUrl);

                            try {
                                // WebView calls belong on the UI thread, so loading and the toast
                                // are posted there from the acknowledgement callback.
                                AppLovinSdkUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl(payUrl);
                                        Toast.makeText(context, "SMS 문자 신청이 접수 되었습니다.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) {
                                // This catch only covers exceptions thrown while posting the
                                // Runnable; anything thrown inside run() happens later on the UI
                                // thread, outside this try.
                                Log.e(TAG, "WebView 로딩 중 예외 발생: " + e.getMessage());
                                Toast.makeText(context, "구매등록시 오류가 발생했습니다. 고객센터로 문의해 주세요.!!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
    }

    void ConsumePurchase(Purchase purchase) {
        Log.d(TAG, "(7)ConsumePurchase() 구매 상품을 소비 purchase:" + purchase);
        //  Consume purchase for managed product, allowing purchase of this product back in the future
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The callback logs the token as a success for every response code, failures included, and
        // nothing else reacts to the result.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(TAG, "[소비성공]Consuming Successful: " + purchaseToken);
            }
        });
    }
}
