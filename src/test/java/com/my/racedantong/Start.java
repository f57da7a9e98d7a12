/*
 * Builds MainActivity under Robolectric with logs sent to stdout, optionally presses the page's
 * purchase button, then prints the last loaded URL and the latest toast.
 */
package com.my.racedantong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's start: MainActivity under Robolectric, its host here. -Dbuy=country,param,pCode,sku presses the page's button. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String buy = System.getProperty("buy");
        if (buy != null) {
            // With fewer than four comma-separated values, the indexing below throws
            // ArrayIndexOutOfBoundsException.
            String[] values = buy.split(",");
            if (System.getProperty("price") != null) {
                // Lists pCode in the stub's products at the given price, so the product lookup can
                // find it and the flow can start.
                BillingClient.products.put(values[2], System.getProperty("price"));
            }
            MainActivity page = (MainActivity) shadowOf(activity.webView).getJavascriptInterface("android");
            page.GetSingleInAppDetail(values[0], values[1], values[2], values[3]);
            // Runs the callbacks posted to the main looper before the URL and toast are printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("page: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
