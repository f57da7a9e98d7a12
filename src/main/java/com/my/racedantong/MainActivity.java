/*
 * Shows the site named by the home_url string resource in a full-screen WebView with JavaScript
 * on, and registers this activity with the page's scripts under the name android. The page's
 * purchase button calls GetSingleInAppDetail, which passes its four arguments, the home URL and
 * the WebView on to the BillingManager that onCreate builds.
 */
package com.my.racedantong;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private BillingManager billingManager;
    private String home_url;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        home_url = getString(R.string.home_url);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts can call only methods marked @JavascriptInterface, so GetSingleInAppDetail is
        // the only method the page can reach.
        webView.addJavascriptInterface(this, "android");
        setContentView(webView);
        webView.loadUrl(home_url);

        billingManager = new BillingManager(this, this);
    }

    // 페이지의 구매 버튼
    @JavascriptInterface
    public void GetSingleInAppDetail(String ttp_Country, String ttp_Param, String ttp_pCode, String ttp_pSKUGoogle) {
        billingManager.GetSingleInAppDetail(ttp_Country, ttp_Param, ttp_pCode, ttp_pSKUGoogle, home_url, webView);
    }
}
