/*
 * Robolectric tests of the wallet, deposit, recharge, payment-result and refund screens, run
 * against the server that AppTestBase's post and SERVER reach. Each test logs in and seeds money
 * by posting charge and confirm calls straight to the server. It then opens screens with
 * Robolectric and polls views or the latest toast until the asynchronous answers arrive.
 * Navigation is checked through the intents Robolectric records as started, which are read one at
 * a time in order. The payment outcome is driven by the PayTask.testPaid flag or by posting
 * straight into a screen's private handler, and one test holds a bike over the ride WebSocket
 * while refunds are tried.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WalletPaymentTest extends AppTestBase {

    /** Pays an order straight at the server, as the user's second device would. */
    private static void pay(String token, int amount, int discount, int trade) throws Exception {
        // Creates the order with /account/charge and confirms it with /account/chargecb; without
        // the second call the stub keeps the order pending and no money moves. Amounts are in fen,
        // so 9900 is 99 yuan. Trade 1 adds the whole amount to the deposit. Trade 2 adds amount
        // minus discount to the balance and the discount to the bonus, so 1630 with 380 gives 1250
        // + 380.
        JSONObject charge = post("/account/charge", new JSONObject().put("token", token).put("pay_amount", amount)
                .put("discount", discount).put("trade_type", trade).put("pay_channel", 1));
        post("/account/chargecb", new JSONObject().put("token", token)
                .put("order_id", charge.getJSONObject("data").getString("order_id")));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls through waitFor until the text matches, because screens fill their views only after a
     * network answer; a plain read right after setup would see the text from before that answer.
     */
    private static void waitText(Activity a, int id, String expected) {
        waitFor(() -> text(a, id).equals(expected));
    }

    /**
     * Only the latest toast is compared, so a later toast hides an earlier one; tests that expect
     * the same text twice reset ShadowToast in between.
     */
    private static void waitToast(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Takes the next recorded started intent and fails unless it targets the given screen; the
     * intent is returned so a test can read its extras or open the screen with it.
     */
    private static Intent started(Class<?> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the wallet to load, then taps its deposit bar and returns the screen it opened. */
    private static Intent tapDepositBar(MyWalletActivity wallet, Class<?> screen) {
        // The label tells which screen a tap will open: 退还押金 once a deposit is paid, 缴纳押金 before.
        // A tap made before the amount has loaded starts nothing, as the second test shows, so
        // waiting here keeps the click from being lost.
        waitText(wallet, R.id.text_wallet_bottom2, screen == DepositActivity.class ? "退还押金" : "缴纳押金");
        wallet.findViewById(R.id.linear_wallet_bottom).performClick();
        return started(screen);
    }

    /**
     * setup() runs create, start and resume; a null intent leaves the screen with no extras.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static int imageRes(Activity a) {
        // Reads the drawable's Robolectric shadow for the resource id it was created from, so a
        // test can tell presence_online from presence_busy.
        return shadowOf(((ImageView) a.findViewById(R.id.image_payment)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the pay thread's result through the screen's own handler, as the Alipay SDK answers. */
    private static void sdkAnswers(Activity a, String status) throws Exception {
        // Reaches the screen's private mHandler by reflection and hands it a message with what 0
        // and a resultStatus map; the same shape is fed to both payment screens.
        Field f = a.getClass().getDeclaredField("mHandler");
        f.setAccessible(true);
        ((Handler) f.get(a)).obtainMessage(0, Collections.singletonMap("resultStatus", status)).sendToTarget();
        // Idling runs the posted message before the caller asserts on toasts or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void walletShowsDepositStateOpensItsScreensAndReloadsOnReturn() throws Exception {
        String token = login();
        ActivityController<MyWalletActivity> c = Robolectric.buildActivity(MyWalletActivity.class).setup();
        MyWalletActivity wallet = c.get();
        waitText(wallet, R.id.text_wallet_bottom2, "缴纳押金");
        assertEquals("您还未缴纳押金", text(wallet, R.id.text_wallet_bottom));
        assertEquals("0元", text(wallet, R.id.text_balance));
        // Before a deposit the bar opens the deposit payment screen; after one, the same tap opens
        // DepositActivity further down.
        wallet.findViewById(R.id.linear_wallet_bottom).performClick();
        started(PayDepositActivity.class);
        wallet.findViewById(R.id.linear_red).performClick();
        // The red-packet row passes the text it shows as the textred extra.
        assertEquals(text(wallet, R.id.text_red), started(MyRedActivity.class).getStringExtra("textred"));

        pay(token, 9900, 0, 1);
        pay(token, 1630, 380, 2); // balance 1250 + bonus 380: each part is cut to whole yuan, 12 + 3
        // Leaving and coming back must reload the wallet, since both payments were made at the
        // server behind the screen.
        c.pause().stop().restart().resume();
        waitText(wallet, R.id.text_wallet_bottom2, "退还押金");
        assertEquals("押金已缴纳", text(wallet, R.id.text_wallet_bottom));
        assertEquals("15元", text(wallet, R.id.text_balance));
        wallet.findViewById(R.id.linear_wallet_bottom).performClick();
        started(DepositActivity.class);
        wallet.findViewById(R.id.linear_refund).performClick();
        // The refund screen gets only the balance part, 1250 fen cut to 12, and not the 380 bonus.
        assertEquals("12", started(RefundActivity.class).getStringExtra("realtotalamount"));
    }

    @Test
    public void tapsThatNeedAnAmountWaitUntilItHasLoaded() throws Exception {
        login();
        prefs().setToken("stale");                                   // the balance is refused
        MyWalletActivity wallet = open(MyWalletActivity.class, null);
        waitToast("登录已失效，请重新登录");
        // With the balance refused, neither the refund row nor the deposit bar has an amount to
        // pass, so neither tap may start a screen.
        wallet.findViewById(R.id.linear_refund).performClick();
        wallet.findViewById(R.id.linear_wallet_bottom).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login();
        Object prices = SERVER.setSeed("charge_lists", 0, "2", new JSONArray());   // the deposit price fails
        PayDepositActivity pay;
        // In the stub, charge_lists is an object, so setSeed ignores the index and swaps the whole
        // list under key 2 for an empty array. It returns the old list, which finally puts back,
        // or every later test in the run would see no price.
        try {
            pay = open(PayDepositActivity.class, null);
            waitToast("网络异常");
        } finally {
            SERVER.setSeed("charge_lists", 0, "2", prices);
        }
        pay.findViewById(R.id.image_ok).performClick();               // loads the price instead of charging 0
        waitText(pay, R.id.text_charge_amount, "99");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unpaidDepositEndsOnTheFailedResultWithoutConfirming() throws Exception {
        String token = login();
        PayDepositActivity pay = open(PayDepositActivity.class, null);
        waitText(pay, R.id.text_charge_amount, "99");
        // No successful payment is arranged here, so the tap starts the result screen in its
        // failure state with imagepayment set to no, and the pay screen finishes.
        pay.findViewById(R.id.image_ok).performClick();
        Intent result = started(PaymentResultActivity.class);
        assertTrue(pay.isFinishing());
        assertEquals("no", result.getStringExtra("imagepayment"));

        PaymentResultActivity screen = open(PaymentResultActivity.class, result);
        assertEquals("支付失败", text(screen, R.id.text_payment));
        assertEquals(android.R.drawable.presence_busy, imageRes(screen));
        // Idling lets any pending confirm or toast run. None may appear, and the server's deposit
        // must still be 0, which shows the order was never confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, post("/account/amount", new JSONObject().put("token", token)).getJSONObject("data").getInt("deposit_amount"));
    }

    @Test
    public void paidDepositIsConfirmedAndTheWalletShowsIt() {
        login();
        // Tests that expect the payment step to succeed set this flag before tapping pay; the
        // unpaid tests leave it alone and expect 支付失败.
        PayTask.testPaid = true;
        PayDepositActivity pay = open(PayDepositActivity.class, null);
        waitText(pay, R.id.text_charge_amount, "99");
        pay.findViewById(R.id.image_ok).performClick();
        PaymentResultActivity screen = open(PaymentResultActivity.class, started(PaymentResultActivity.class));
        assertEquals("支付成功", text(screen, R.id.text_payment));
        assertEquals(android.R.drawable.presence_online, imageRes(screen));
        waitToast("已到账");

        // The wallet must now see the paid deposit: tapDepositBar waits for 退还押金 before tapping,
        // and the deposit screen then shows the 99 yuan.
        DepositActivity deposit = open(DepositActivity.class, tapDepositBar(open(MyWalletActivity.class, null), DepositActivity.class));
        waitText(deposit, R.id.text_deposit, "99元");
    }

    @Test
    public void rechargeOfASecondPresetPaysAmountPlusBonusAsBalance() {
        login();
        PayTask.testPaid = true;
        BalanceRechargeActivity recharge = open(BalanceRechargeActivity.class, null);
        // The first preset is chosen on load, so text_jine and text_qixing both read 10元, and its
        // bonus label is hidden because it has none.
        waitText(recharge, R.id.text_jine, "10元");
        assertEquals("10元", text(recharge, R.id.text1));
        assertEquals(View.GONE, recharge.findViewById(R.id.text1_1).getVisibility());
        assertEquals("充20元赠2元", text(recharge, R.id.text2_2));
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.text2_2).getVisibility());
        assertEquals("10元", text(recharge, R.id.text_qixing));

        // Choosing the second preset sets text_jine to its price, 20元, and text_qixing to price
        // plus bonus, 20 + 2 = 22元.
        recharge.findViewById(R.id.linear_2).performClick();
        assertEquals("20元", text(recharge, R.id.text_jine));
        assertEquals("22元", text(recharge, R.id.text_qixing));
        recharge.findViewById(R.id.image_ok).performClick();
        Intent result = started(PaymentResultActivity.class);
        assertEquals("支付成功", result.getStringExtra("textpayment"));
        open(PaymentResultActivity.class, result);
        // The recharge only reaches the balance in this flow once the result screen is opened and
        // shows 已到账; the wallet is opened after that.
        waitToast("已到账");

        MyWalletActivity wallet = open(MyWalletActivity.class, null);
        waitText(wallet, R.id.text_balance, "22元"); // 20 paid + 2 bonus, no deposit
        assertEquals("缴纳押金", text(wallet, R.id.text_wallet_bottom2));
    }

    @Test
    public void customAmountMustBeFilledAndReachTheFirstPreset() {
        login();
        BalanceRechargeActivity recharge = open(BalanceRechargeActivity.class, null);
        waitText(recharge, R.id.text_jine, "10元");
        // Choosing the custom option shows the edit box and drops text_qixing to 0元 until
        // something is typed.
        recharge.findViewById(R.id.linear_qita).performClick();
        EditText edit = recharge.findViewById(R.id.edit_qita);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("0元", text(recharge, R.id.text_qixing));
        recharge.findViewById(R.id.image_ok).performClick();
        assertEquals("请填写充值金额", ShadowToast.getTextOfLatestToast());
        // 0 and 9 both fall below the first preset's 10, the lower bound these taps must hit; an
        // empty box gives a different message first.
        for (String refused : new String[] {"0", "9"}) {
            edit.setText(refused);
            recharge.findViewById(R.id.image_ok).performClick();
            assertEquals("充值金额必须大于等于10元", ShadowToast.getTextOfLatestToast());
        }
        // Idle first so that any start posted by the refused taps is recorded before checking that
        // there was none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Typing updates both labels at once, with no bonus for a custom amount; the payment step
        // here ends as failed, and the recharge screen hands over to the result and finishes.
        edit.setText("15");
        assertEquals("15元", text(recharge, R.id.text_jine));
        assertEquals("15元", text(recharge, R.id.text_qixing));
        recharge.findViewById(R.id.image_ok).performClick();
        assertEquals("支付失败", started(PaymentResultActivity.class).getStringExtra("textpayment"));
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void cancelledPaymentStaysOnTheScreenWithAToast() throws Exception {
        login();
        // Neither screen is tapped: the handler message alone must produce the cancel toast.
        Activity[] screens = {open(PayDepositActivity.class, null), open(BalanceRechargeActivity.class, null)};
        for (Activity screen : screens) {
            // Reset per screen so the second check cannot pass on the first screen's toast.
            ShadowToast.reset();
            // 6001 is the status the test expects to be handled as a cancel: a toast, no finish
            // and no new screen.
            sdkAnswers(screen, "6001");
            assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void refundsEmptyBalanceAndDepositAndTheWalletReloads() throws Exception {
        String token = rider();
        pay(token, 9900, 0, 1);
        ActivityController<MyWalletActivity> c = Robolectric.buildActivity(MyWalletActivity.class).setup();
        MyWalletActivity wallet = c.get();
        // The balance the wallet shows here, 10元, is what the refund screen is expected to offer.
        waitText(wallet, R.id.text_balance, "10元");
        wallet.findViewById(R.id.linear_refund).performClick();
        // Opened with the intent the wallet started, so the amount shown is the one the wallet
        // passed on.
        RefundActivity refund = open(RefundActivity.class, started(RefundActivity.class));
        assertEquals("10元", text(refund, R.id.text_amount));
        refund.findViewById(R.id.button_refund).performClick();
        waitToast("退款申请成功");
        assertTrue(refund.isFinishing());

        DepositActivity deposit = open(DepositActivity.class, tapDepositBar(wallet, DepositActivity.class));
        waitText(deposit, R.id.text_deposit, "99元");
        deposit.findViewById(R.id.button_refund).performClick();
        waitToast("押金退还申请成功");
        assertTrue(deposit.isFinishing());

        // Returning reloads the wallet. The stub's refund zeroes the deposit for trade 1 and the
        // balance otherwise, so after both refunds the bar offers 缴纳押金 again and the balance reads
        // 0元.
        c.pause().stop().restart().resume();
        waitText(wallet, R.id.text_wallet_bottom2, "缴纳押金");
        assertEquals("0元", text(wallet, R.id.text_balance));
    }

    @Test
    public void refundsAreRefusedDuringARideWithTheServersMessage() throws Exception {
        String token = rider();
        pay(token, 9900, 0, 1);
        // Socket messages arrive on OkHttp's reader thread; the queue hands them over to the test
        // thread.
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(SERVER.wsUrl() + token).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket s, String text) {
                        try {
                            answers.add(new JSONObject(text));
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                });
        // Asks for bikes near the seeded city centre; the stub lists them nearest first and leaves
        // out bikes already in a ride.
        JSONArray bikes = post("/map/nearbike", new JSONObject().put("token", token).put("lng", "121.6147")
                .put("lat", "38.9140").put("scale", "10").put("limit", "20")).getJSONArray("data");
        String qr = null;
        // Takes the first bike with status 0. The loop has no end check, so if no bike is free,
        // getJSONObject throws JSONException past the array's end and the test fails.
        for (int i = 0; qr == null; i++) {
            if (bikes.getJSONObject(i).getString("status").equals("0")) qr = bikes.getJSONObject(i).getString("bike_qr");
        }
        // Starting the ride sets the user's ride in the stub, which is what makes it refuse
        // refunds with 骑行中不能退款.
        JSONObject use = answer(socket, answers, "/socket/bike/use", new JSONObject().put("bike_qr", qr));
        assertEquals("00", use.getString("state"));

        // Opened directly with an amount extra, as the wallet plays no part here.
        RefundActivity refund = open(RefundActivity.class, new Intent().putExtra("realtotalamount", "10"));
        refund.findViewById(R.id.button_refund).performClick();
        waitToast("骑行中不能退款");
        assertFalse(refund.isFinishing());
        // Both screens expect the same toast text, so it is cleared first or the second wait would
        // pass at once.
        ShadowToast.reset();
        DepositActivity deposit = open(DepositActivity.class, null);
        waitText(deposit, R.id.text_deposit, "99元");
        deposit.findViewById(R.id.button_refund).performClick();
        waitToast("骑行中不能退款");
        assertFalse(deposit.isFinishing());

        // Returning the bike ends the ride in the stub and frees the user and the bike; close code
        // 1000 is a normal WebSocket closure.
        answer(socket, answers, "/socket/bike/return", new JSONObject().put("order_id", use.getJSONObject("data").getString("order_id")));
        socket.close(1000, null);
    }

    /**
     * Sends one request with seq 1 and returns the first message whose url matches, skipping
     * others such as the connect greeting and ride status pushes. Returns null once 10 seconds
     * pass without any message, because each poll waits afresh.
     */
    private static JSONObject answer(WebSocket socket, BlockingQueue<JSONObject> answers, String url, JSONObject data) throws Exception {
        socket.send(new JSONObject().put("url", url).put("type", 0).put("seq", 1).put("data", data).toString());
        while (true) {
            JSONObject a = answers.poll(10, TimeUnit.SECONDS);
            if (a == null || a.optString("url").equals(url)) return a;
        }
    }
}
