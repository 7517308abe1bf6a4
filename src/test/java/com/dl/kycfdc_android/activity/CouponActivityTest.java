/*
 * Follows the voucher flow from the main screen's gift icon. It covers an empty voucher list, the
 * exchange tab's handling of a code (empty, valid once, reused, unknown) and the redeemed voucher
 * in the list. It also covers an exchange whose reply arrives after its tab has been replaced.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CouponActivityTest extends AppTestBase {

    @Test
    public void giftIconOpensVouchersAndACodeIsRedeemedOnce() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.image_gift).performClick();
        Intent started;
        // Skips any other activities started first, until the coupon screen's intent comes up.
        while (!(started = nextStarted()).getComponent().getClassName().equals(CouponActivity.class.getName())) {
        }
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, started).setup().get();
        waitFor(() -> coupons.findViewById(R.id.linear_no_data).getVisibility() == View.VISIBLE);

        // The exchange tab's form exists only once its fragment is in place, which is why the test
        // waits for its button.
        coupons.findViewById(R.id.linear_dui).performClick();
        waitFor(() -> coupons.findViewById(R.id.button_exchange) != null);
        exchange(coupons, "", "请填写兑换码！");
        exchange(coupons, "RIDE2024", "兑换成功！");
        // A successful exchange clears the code field.
        assertEquals("", SettingsTest.text(coupons, R.id.edit_exchange));
        exchange(coupons, "RIDE2024", "兑换码无效或已使用");
        exchange(coupons, "NOSUCHCODE", "兑换码无效或已使用");

        coupons.findViewById(R.id.linear_you).performClick();
        // The voucher tab lists the single voucher that the code just redeemed.
        waitFor(() -> coupons.findViewById(R.id.xlistview) != null && ListScreensTest.rows(coupons.findViewById(R.id.xlistview)) == 1);
        View row = ListScreensTest.row(coupons.findViewById(R.id.xlistview), 0);
        assertEquals("骑行券", ListScreensTest.text(row, R.id.text_coupon_title));
        assertEquals("2", ListScreensTest.text(row, R.id.text_coupon_amount)); // whole yuan, shown as the server sends it
        assertTrue(ListScreensTest.text(row, R.id.text_coupon_time).startsWith("有效期"));

        coupons.findViewById(R.id.linear_dui).performClick();       // a code sent just before leaving the tab
        waitFor(() -> coupons.findViewById(R.id.button_exchange) != null);
        // Taken before leaving the tab: the exchange fragment's private handler, read by
        // reflection.
        Handler exchange = (Handler) StartUpActivityTest.field(coupons.getFragmentManager().findFragmentById(R.id.frame_coupon), "handler");
        SettingsTest.type(coupons, R.id.edit_exchange, "NOSUCHCODE");
        coupons.findViewById(R.id.button_exchange).performClick();
        coupons.findViewById(R.id.linear_you).performClick();
        coupons.getFragmentManager().executePendingTransactions();
        // Spins until the worker has queued the reply as message 1 on that handler; the main
        // looper has not run it yet.
        while (!exchange.hasMessages(1)) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();                       // its answer has no screen left to show on
    }

    /**
     * Types a code, taps exchange and checks the next toast. Counting toasts first means a repeat
     * of the previous toast text still counts as a new toast.
     */
    private static void exchange(CouponActivity coupons, String code, String toast) {
        int shown = ShadowToast.shownToastCount();
        SettingsTest.type(coupons, R.id.edit_exchange, code);
        coupons.findViewById(R.id.button_exchange).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
