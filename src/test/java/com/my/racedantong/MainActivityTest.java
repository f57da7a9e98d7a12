/*
 * Runs MainActivity under Robolectric against the billing stub, whose static products, owned list
 * and dialogAnswer are reset before the activity is built. press calls the button through the
 * interface registered as android, then idles the main looper so work posted there runs before the
 * assertions. The tests cover the start page, the result URL after a paid order, the consuming of
 * acknowledged purchases, and the toast for each non-OK answer.
 */
package com.my.racedantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private String home;

    @Before
    public void setUp() {
        // The stub's state is static and would carry over between tests, so it is cleared before
        // each activity is built.
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.dialogAnswer = BillingResponseCode.BILLING_UNAVAILABLE;
        BillingClient.products.put("sms_100", "₩1,100");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = activity.getString(R.string.home_url);
    }

    private void press(String pCode) {
        MainActivity page = (MainActivity) shadowOf(activity.webView).getJavascriptInterface("android");
        page.GetSingleInAppDetail("KR", "uid7", pCode, "sku_100");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheSite() {
        assertEquals(home, shownUrl());
    }

    @Test
    public void buyReportsTheOrderToTheSite() {
        BillingClient.dialogAnswer = BillingResponseCode.OK;
        press("sms_100");
        // The order number is a fresh random UUID for each flow, so only its GPA. prefix and its
        // hex-and-dash shape are matched, and the rest is quoted literally.
        assertTrue(shownUrl(), shownUrl().matches(Pattern.quote(home + "/xml/pay_iab.php?payResult=RESULT_OK&payOrderNo=")
                + "GPA\\.[-0-9a-f]+" + Pattern.quote("&payGoogleSku=sku_100&payAppParam=uid7")));
        assertEquals("SMS 문자 신청이 접수 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void ownedAcknowledgedPurchasesAreConsumedFirst() {
        // dialogAnswer stays BILLING_UNAVAILABLE, so the press adds no purchase, and owned shows
        // only what was consumed.
        Purchase pending = new Purchase("sms_100", "GPA.2", "token-2", false);
        BillingClient.owned.addAll(Arrays.asList(new Purchase("sms_100", "GPA.1", "token-1", true), pending));
        press("sms_100");
        assertEquals(Collections.singletonList(pending), BillingClient.owned);
    }

    @Test
    public void eachOutcomeShowsItsToastAndAnUnlistedProductStartsNoFlow() {
        // sms_999 is not in products, so no flow starts: there is no toast and the page stays at
        // home.
        press("sms_999");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(home, shownUrl());

        int[] answers = {BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.BILLING_UNAVAILABLE};
        String[] toasts = {"문자신청을 취소하셨습니다.", "앱을 종료후 다시 시작해 주시기 바랍니다..", "문자신청이 실패 했습니다. 다시 시도해 주시기 바랍니다."};
        for (int i = 0; i < answers.length; i++) {
            BillingClient.dialogAnswer = answers[i];
            press("sms_100");
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(home, shownUrl());
    }
}
