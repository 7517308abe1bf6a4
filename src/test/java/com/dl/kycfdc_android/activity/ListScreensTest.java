/*
 * Exercises the paged list screens (trips, credit history, red packets, account details,
 * activities, coupons) against the test server. Records are first created by HTTP posts and by
 * rides over the ride WebSocket. Each screen is then built and waited on until its rows or its
 * no-data view show, and rows are read straight from the unwrapped adapter. Paging works as a page
 * of ten, a footer tap for the next page and a pull-down that reloads page one. Stale tokens,
 * refused load-mores and a refresh racing its reply are covered, and the row helpers are shared
 * with other screen tests.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.view.XListView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ListScreensTest extends AppTestBase {

    @Test
    public void tripsShowFinishedRides() throws Exception {
        // A 75-minute ride on the first free bike of the four listed; its order id must head the
        // trip list.
        String order = ride(rider(), 75, "201800100001", "201800100004", "201800100008", "201800100009");
        ListView list = list(TripActivity.class, new Intent(), 1);
        View row = row(list, 0);
        assertEquals(order, text(row, R.id.text_order_id));
        // The trip shows the fare the server charged for the 75 minutes, in whole yuan.
        assertEquals("3元", text(row, R.id.text_trip_user_pay));
        assertEquals("1小时15分钟", text(row, R.id.text_trip_user_time));
    }

    @Test
    public void creditShowsTheScoreTheRulesAndTheHistory() throws Exception {
        ride(rider(), 10, "201800100006", "201800100007");      // returned outside every fence: -10
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class,
                new Intent().putExtra("strCredit", "90")).setup().get();
        assertEquals("90", ((TextView) credit.findViewById(R.id.text_credit)).getText().toString());
        credit.findViewById(R.id.text_rule).performClick();
        Intent web = nextStarted();
        // The rules link starts a web page, with its title and URL passed as extras.
        assertEquals("规则解读", web.getStringExtra("activity_title"));
        assertTrue(web.getStringExtra("activity_url").endsWith("/wc/credit.html"));
        credit.findViewById(R.id.text_history).performClick();

        // The history lists newest first: the fence penalty, then the +100 entry.
        ListView list = list(CreditHistoryActivity.class, nextStarted(), 2);
        assertEquals("信用分-10", text(row(list, 0), R.id.text_change_value));
        // A negative change is drawn in red.
        assertEquals(credit.getResources().getColor(R.color.red),
                ((TextView) row(list, 0).findViewById(R.id.text_change_value)).getCurrentTextColor());
        assertEquals("服务区外还车", text(row(list, 0), R.id.text_type));
        assertEquals("信用分+100", text(row(list, 1), R.id.text_change_value));
    }

    @Test
    public void redPacketsShowTheirDetails() throws Exception {
        // The balance text comes in the textred extra and is shown unchanged.
        MyRedActivity red = Robolectric.buildActivity(MyRedActivity.class, new Intent().putExtra("textred", "1元"))
                .setup().get();
        assertEquals("1元", ((TextView) red.findViewById(R.id.text_red)).getText().toString());
        red.findViewById(R.id.text_to_web).performClick();
        assertEquals("红包攻略", nextStarted().getStringExtra("activity_title"));
        // Either red-marked bike may be the free one, so the title and amount below are matched by
        // pattern.
        ride(rider(), 5, "201800100002", "201800100003");
        red.findViewById(R.id.text_red_detailed).performClick();
        View row = row(list(RedDetailedActivity.class, nextStarted(), 1), 0);
        assertTrue(text(row, R.id.text_title).matches("红包|搬运红包"));
        assertTrue(text(row, R.id.text_amount).matches("[12]元"));
    }

    @Test
    public void accountDetailsNameThePaymentAndTheAmount() throws Exception {
        String token = rider();                          // 10 yuan by Alipay
        // Refunds the 10 yuan with trade type 2; a 1999 charge by channel 2 follows.
        post("/account/refund", new JSONObject().put("token", token).put("trade_type", 2));
        charge(token, 1999, 2);
        ListView list = list(AccountDetailedActivity.class, new Intent(), 3);
        // Rows are newest first. Channel 2 shows as 微信支付 and the 1999 charge as 19元, so amounts go
        // in as hundredths of a yuan and show as whole yuan.
        String[][] shown = {{"余额充值", "微信支付", "19元"}, {"余额退款", "系统代扣", "10元"}, {"余额充值", "支付宝支付", "10元"}};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(shown[i][0], text(row, R.id.text_bill_type));
            assertEquals(shown[i][1], text(row, R.id.text_payment));
            assertEquals(shown[i][2], text(row, R.id.text_bill_amount));
        }
    }

    @Test
    public void activitiesOpenTheTappedActivitysPage() {
        // The second of the two activities; tapping its row opens WebActivity with that activity's
        // page.
        View row = row(list(BickActivityActivity.class, new Intent(), 2), 1);
        assertEquals("骑红包车赢红包", text(row, R.id.text_activity_desc));
        row.findViewById(R.id.linear_activity).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, nextStarted()).setup().get();
        assertEquals("https://www.bikeshare.example/wc/activity2.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void listsPageByTenRefreshFromPageOneAndShowNoDataWhenEmptyOrRefused() throws Exception {
        String token = rider();
        // Ten small charges plus the rider's first top-up make 11 records: a full first page and
        // one row for page two.
        for (int i = 0; i < 10; i++) {
            charge(token, 100 + i, 1);
        }
        ListView list = list(AccountDetailedActivity.class, new Intent(), 10);
        // Tapping the footer asks for page two; the footer text returns to 加载更多 when the load is
        // done.
        list.findViewById(R.id.xlistview_footer_hint).performClick();
        waitFor(() -> rows(list) == 11 && text(list, R.id.xlistview_footer_hint).equals("加载更多"));
        // The eleventh row is the oldest record, the rider's 10 yuan top-up.
        assertEquals("10元", text(row(list, 10), R.id.text_bill_amount));
        // Down at y 10, moves to 100 and then 300, up at 300: a pull that starts a refresh, which
        // reloads page one only.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));      // pull down
        }
        waitFor(() -> rows(list) == 10);

        // A fresh user has no records, so each of these screens shows its no-data view.
        login();
        for (Class<? extends Activity> screen : new Class[]{TripActivity.class, RedDetailedActivity.class, AccountDetailedActivity.class}) {
            list(screen, new Intent(), 0);
        }
        // With a token the server refuses, credit history shows no data and the login-expired
        // toast.
        prefs().setToken("stale");
        list(CreditHistoryActivity.class, new Intent(), 0);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * On a refused first page the footer still takes a tap. It shows the loading text at once and
     * turns back to 加载更多 when the refusal comes, so the list can ask again.
     */
    @Test
    public void aRefusedLoadMoreEndsSoTheListCanAskAgain() {
        login();
        prefs().setToken("stale");
        for (Class<? extends Activity> screen : new Class[]{CreditHistoryActivity.class, RedDetailedActivity.class}) {
            ListView list = list(screen, new Intent(), 0);
            list.findViewById(R.id.xlistview_footer_hint).performClick();
            assertEquals("正在加载...", text(list, R.id.xlistview_footer_hint));
            waitFor(() -> text(list, R.id.xlistview_footer_hint).equals("加载更多"));
        }
    }

    @Test
    public void aFailedLoadMoreAsksForItsPageAgainAndARefreshEmptiesTheListBeforeTheRowsArrive() throws Exception {
        String token = rider();
        // Eleven rides and eleven redeemed codes give trips, red packets and coupons eleven
        // records each.
        for (int i = 0; i < 11; i++) {
            ride(token, 5, "201800100002", "201800100003");          // a trip and a red packet each
            // The code is unique per rider and round, and it is seeded on the server before it is
            // redeemed.
            String code = "P" + token.substring(0, 8) + i;
            SERVER.setSeed("exchange_codes", 0, code, new JSONObject().put("raffle_name", "券").put("raffle_amount", 1)
                    .put("raffle_type", "1").put("expire_days", 1).put("raffle_url", "u"));
            post("/raffle/exchangecode", new JSONObject().put("token", token).put("code", code));
        }
        for (Class<? extends Activity> screen : new Class[]{TripActivity.class, RedDetailedActivity.class, CouponActivity.class}) {
            ListView list = list(screen, new Intent(), 10);
            // A stale token makes the load-more for page two fail. Once the token is back, the
            // next footer tap must fetch page two and reach 11 rows rather than skip ahead.
            prefs().setToken("stale");
            list.findViewById(R.id.xlistview_footer_hint).performClick();
            waitFor(() -> text(list, R.id.xlistview_footer_hint).equals("加载更多"));
            prefs().setToken(token);
            list.findViewById(R.id.xlistview_footer_hint).performClick();
            waitFor(() -> rows(list) == 11);
            refresh(list, 10);
        }
        // Credit history holds only the +100 entry, so it refreshes to one row.
        refresh(list(CreditHistoryActivity.class, new Intent(), 1), 1);
    }

    /** Pulls a drawn list down: it is empty at once, also for a layout before the reply, whose rows come with its redraw. */
    private static void refresh(ListView list, int count) throws Exception {
        // On the coupon screen the list belongs to the fragment in frame_coupon, which is the
        // refresh listener and owns the handler; on the other screens the activity plays that
        // role.
        Activity a = (Activity) list.getContext();
        Object screen = a instanceof CouponActivity ? a.getFragmentManager().findFragmentById(R.id.frame_coupon) : a;
        // Measured and laid out at 480 by 800, so the list counts as drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((XListView.IXListViewListener) screen).onRefresh();
        // A layout after the refresh call, without a new measure, must not bring back the old
        // rows.
        list.layout(0, 10, 480, 800);                 // moved by its parent, not measured again
        Handler handler = (Handler) StartUpActivityTest.field(screen, "handler");
        // Polls until the worker has queued message 2 on the screen's handler.
        while (!handler.hasMessages(2)) {
            Thread.sleep(10);
        }
        assertEquals(0, rows(list));                  // the reply is read, its rows wait for the main thread
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs that message, the reloaded page is shown.
        assertEquals(count, rows(list));
    }

    /** Opens a list screen and waits for its rows (none: the no-data view). */
    private static ListView list(Class<? extends Activity> screen, Intent intent, int count) {
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = a.findViewById(R.id.xlistview);
        View noData = a.findViewById(R.id.linear_no_data);
        // Zero rows must come with the no-data view shown; any other count must come with it gone.
        int expected = count == 0 ? View.VISIBLE : View.GONE;
        waitFor(() -> rows(list) == count && noData.getVisibility() == expected);
        return list;
    }

    private static Adapter adapter(ListView list) {
        // A list with header or footer views wraps its adapter in a HeaderViewListAdapter;
        // unwrapping it keeps counts and indexes to data rows only.
        Adapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    static int rows(ListView list) {
        return adapter(list).getCount();
    }

    static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter with no view to reuse, so the row can be read
        // without being on screen.
        return adapter(list).getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Charges the amount with no discount over the given channel, then confirms it through the
     * callback for that order.
     */
    private static void charge(String token, int amount, int channel) throws Exception {
        JSONObject order = post("/account/charge", new JSONObject().put("token", token).put("pay_amount", amount)
                .put("discount", 0).put("trade_type", 2).put("pay_channel", channel));
        post("/account/chargecb", new JSONObject().put("token", token)
                .put("order_id", order.getJSONObject("data").getString("order_id")));
    }

    /** Rides the first free bike named through the ride WebSocket (HTTP has no way) and returns the order id. */
    public static String ride(String token, int minutes, String... bikes) throws Exception {
        // Holds the socket's replies in arrival order. Pushes of /socket/bike/status/using are
        // dropped, so each poll gets the answer to the last send.
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url(SERVER.wsUrl() + token).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        try {
                            if (!text.contains("/socket/bike/status/using")) answers.add(new JSONObject(text));
                        } catch (Exception e) {
                            // A reply that is not JSON becomes an assertion error.
                            throw new AssertionError(e);
                        }
                    }
                });
        answers.poll(10, TimeUnit.SECONDS);         // /socket/conn
        for (String bike : bikes) {
            ws.send(new JSONObject().put("url", "/socket/bike/use").put("data", new JSONObject().put("bike_qr", bike)).toString());
            JSONObject use = answers.poll(10, TimeUnit.SECONDS);
            // State 00 means the bike was taken; any other state moves on to the next bike.
            if (use.optString("state").equals("00")) {
                String order = use.getJSONObject("data").getString("order_id");
                // Moves the server clock on by the ride length before returning the bike; for
                // example, 75 minutes is 4,500,000 ms.
                SERVER.advanceClock(minutes * 60000L);
                ws.send(new JSONObject().put("url", "/socket/bike/return").put("data", new JSONObject().put("order_id", order)).toString());
                assertEquals("00", answers.poll(10, TimeUnit.SECONDS).optString("state"));
                // 1000 is the WebSocket close code for a normal closure.
                ws.close(1000, null);
                return order;
            }
        }
        // Reached when none of the listed bikes could be used.
        throw new AssertionError("no free bike");
    }
}
