/*
 * Drives the map screen of MainActivity under Robolectric against the test SERVER, through the
 * ride socket in PlaceholderFragment.myWebSocket. That field is static, so it is shared by every
 * fragment and test. openMain must run first in each test, because it sets controller and
 * fragment, which view, text, map and bikes read. Tests put requests on the app's own socket with
 * send so the server's answers arrive as real pushes. They read what the app got back by parsing
 * its log lines in received. idle moves the main looper's clock, while SERVER.advanceClock moves
 * server time.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.activity.MainActivity.PlaceholderFragment;
import com.dl.kycfdc_android.view.BickView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.async.http.WebSocket;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Unlock, ride, temporary lock, return, find the bike and the ride socket, from the map screen. */
public class MainRideTest extends AppTestBase {
    /**
     * Set by openMain; null until then, so the view helpers fail if a test skips openMain.
     */
    private ActivityController<MainActivity> controller;
    private PlaceholderFragment fragment;

    /**
     * Runs after each test and ends any ride that a status push opened, using the order_id of the
     * newest push.
     */
    @After
    public void endOpenRide() throws Exception {
        List<JSONObject> pushes = received("/socket/bike/status/using");
        // Nothing to end when no ride started, when the socket is gone, or when a return answer
        // already arrived.
        if (pushes.isEmpty() || PlaceholderFragment.myWebSocket == null || !received("/socket/bike/return").isEmpty()) {
            return;
        }
        // The order_id comes from the data object of the latest using push, so a later ride in the
        // same test wins.
        send("/socket/bike/return", "order_id", pushes.get(pushes.size() - 1).getJSONObject("data").getString("order_id"));
        // The wait is bounded at 500 × 20 ms, about 10 s. If no answer comes, the test still ends
        // without failing here.
        for (int i = 0; i < 500 && received("/socket/bike/return").isEmpty(); i++) {
            Thread.sleep(20); // the main looper is not run: the summary needs a usingloca answer first
        }
    }

    @Test
    public void scanningABikeSendsTheUnlockAndTheAnswerClosesTheUnlockScreen() throws Exception {
        // Unlike openMain's other callers, this test signs in as a rider, so the socket opens and
        // the ride panel can fill.
        rider();
        openMain();
        view(R.id.img_scanning).performClick();
        Intent scan = nextStarted();
        assertEquals(ScanningActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is built from the very intent the map screen started, so its extras are the
        // ones the app set.
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class, scan).setup().get();
        Camera camera = Camera.open();
        // A synthetic NV21 frame goes straight to onPreviewFrame, with a shadow Camera as the
        // callback's camera argument.
        scanning.onPreviewFrame(qrFrame("201800100009"), camera);
        camera.release();
        // Decoding the frame starts the unlock screen with the number as its bike_qr extra.
        Intent unlock = nextStarted();
        assertEquals("201800100009", unlock.getStringExtra("bike_qr"));
        GetRidingRecordActivity unlocking = Robolectric.buildActivity(GetRidingRecordActivity.class, unlock).setup().get();
        // The unlock screen finishes once the server answers, and the ride panel on the map then
        // shows the scanned number.
        waitFor(unlocking::isFinishing);
        waitFor(() -> text(R.id.text_bick_qr).equals("201800100009"));
    }

    @Test
    public void aTypedNumberOfAnUnknownBikeIsRefusedAndTheUnlockScreenCloses() {
        rider();
        openMain();
        view(R.id.img_scanning).performClick();
        // The scanner's manual button opens ManualActivity, which the next line builds from that
        // started intent.
        Robolectric.buildActivity(ScanningActivity.class, nextStarted()).setup().get().findViewById(R.id.button_manual).performClick();
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, nextStarted()).setup().get();
        ((BickView) manual.findViewById(R.id.bick_view)).onCreateInputConnection(new EditorInfo()).commitText("100000000009", 1);
        manual.findViewById(R.id.button_ok).performClick();
        Intent unlock = nextStarted();
        assertEquals(GetRidingRecordActivity.class.getName(), unlock.getComponent().getClassName());
        GetRidingRecordActivity unlocking = Robolectric.buildActivity(GetRidingRecordActivity.class, unlock).setup().get();
        // Both conditions are checked together: the screen closes and the server's refusal is
        // toasted.
        waitFor(() -> unlocking.isFinishing() && "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanningIsGatedByTheAccountState() {
        login();
        openMain();
        waitFor(() -> prefs().getAuthStatus("").equals("-4")); // the drawer stores the server's state
        view(R.id.img_scanning).performClick();
        // State -4 sends the tap to RealNameActivity.
        assertEquals(RealNameActivity.class.getName(), nextStarted().getComponent().getClassName());
        // States -1 and -2 both send the tap to the wallet.
        for (String auth : new String[]{"-1", "-2"}) {
            prefs().setAuthStatus(auth);
            view(R.id.img_scanning).performClick();
            assertEquals(MyWalletActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // State -3 starts nothing and only toasts that the account is frozen.
        prefs().setAuthStatus("-3");
        view(R.id.img_scanning).performClick();
        assertNull(shadowOf((Application) app()).getNextStartedActivity());
        assertEquals("账户已被冻结，请联系客服！", ShadowToast.getTextOfLatestToast());

        prefs().setToken("");
        // The pause and resume cycle runs with the empty token stored. The next tap then opens
        // LoginActivity and finishes the main screen.
        controller.pause().resume();
        view(R.id.img_scanning).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void statusPushesFillTheRidingPanelAndTheTemporaryLockTogglesTheBike() throws Exception {
        rider();
        openMain();
        // Markers must exist before the ride, so the later check that riding clears them to 0
        // means something.
        waitFor(() -> bikes() > 0);
        startRide("201800100001");
        // Moves server time 31 minutes into the ride, so the next push reports 31 minutes and a
        // price of 2.
        SERVER.advanceClock(31 * 60000);
        waitFor(() -> text(R.id.text_use_time).equals("31"));
        assertEquals("2", text(R.id.text_use_price));
        assertEquals("85%", text(R.id.text_bick_batt));
        // At 85% the battery text is coloured green; the carry-bike test shows 15% in red.
        assertEquals(controller.get().getResources().getColor(R.color.green), ((TextView) view(R.id.text_bick_batt)).getCurrentTextColor());
        assertEquals("6.2km", text(R.id.text_bick_distance));
        assertEquals(View.GONE, view(R.id.img_scanning).getVisibility());
        assertEquals(View.GONE, view(R.id.img_refresh).getVisibility());
        assertEquals(0, bikes());

        view(R.id.text_temporary_lock).performClick();
        // The toast and use_status 5 are awaited together, because the toast can come before the
        // status push.
        waitFor(() -> "锁车成功".equals(ShadowToast.getTextOfLatestToast()) && useStatus().equals("5"));
        assertEquals("继续用车", text(R.id.text_temporary_lock));
        view(R.id.text_temporary_lock).performClick();
        waitFor(() -> "解锁成功".equals(ShadowToast.getTextOfLatestToast()) && useStatus().equals("1"));
        assertEquals("临时停车", text(R.id.text_temporary_lock));
    }

    @Test
    public void endingTheRideShowsTheSummaryAndClosingItLeavesRidingMode() {
        rider();
        openMain();
        startRide("201800100001");
        // The balance is read as 10元 before the ride ends, so the drop to 9元 after the summary
        // shows the charge.
        waitFor(() -> drawerBalance().equals("10元"));
        view(R.id.text_lock).performClick();
        // The confirm dialog is found by its ok button, then its text is checked.
        Dialog confirm = dialogWith(R.id.text_ok);
        assertEquals("您确定要结束用车么？", text(confirm, R.id.text_context));
        confirm.findViewById(R.id.text_ok).performClick();
        Dialog summary = dialogWith(R.id.return_bick_dialog_num);
        assertEquals("201800100001", text(summary, R.id.return_bick_dialog_num));
        assertEquals("1元", text(summary, R.id.return_bick_dialog_pay));
        assertEquals("0分钟", text(summary, R.id.return_bick_dialog_time));
        assertEquals("9.0元", text(summary, R.id.return_bick_dialog_amount));
        // An ordinary return shows neither the red-packet row nor the carry-fee row.
        assertEquals(View.GONE, summary.findViewById(R.id.linear_red).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.linear_carry).getVisibility());

        // Closing the summary leaves riding mode at once: the scan and refresh buttons return and
        // the bike panel hides.
        summary.findViewById(R.id.return_bick_dialog_return).performClick();
        assertEquals(View.VISIBLE, view(R.id.img_scanning).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.linear_bick_information).getVisibility());
        waitFor(() -> drawerBalance().equals("9元") && bikes() > 0);
    }

    @Test
    public void aCarryBikeShowsItsLowBatteryAndReturnedAtItsPointTheRedPacket() {
        rider();
        openMain();
        startRide("201800100003");
        // This bike reports 15% battery, drawn in the red colour.
        assertEquals("15%", text(R.id.text_bick_batt));
        assertEquals(controller.get().getResources().getColor(R.color.red), ((TextView) view(R.id.text_bick_batt)).getCurrentTextColor());
        view(R.id.text_lock).performClick();
        dialogWith(R.id.text_ok).findViewById(R.id.text_ok).performClick();
        Dialog summary = dialogWith(R.id.return_bick_dialog_num);
        // Returned at its point, this ride's summary shows a red packet of 2元 and no carry fee.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.linear_red).getVisibility());
        assertEquals("2元", text(summary, R.id.return_bick_dialog_red));
        assertEquals(View.GONE, summary.findViewById(R.id.linear_carry).getVisibility());
    }

    @Test
    public void offAParkingPointTheReturnIsConfirmedTwice() {
        rider();
        openMain();
        startRide("201800100004");
        view(R.id.text_lock).performClick();
        dialogWith(R.id.text_ok).findViewById(R.id.text_ok).performClick();
        // Off a parking point, a second confirm follows the first before the summary appears.
        Dialog again = dialogWith(R.id.text_ok);
        assertEquals("您当前还车位置不在固定停车点，结束骑行后无法获得骑行红包，是否继续还车？", text(again, R.id.text_context));
        again.findViewById(R.id.text_ok).performClick();
        assertEquals("201800100004", text(dialogWith(R.id.return_bick_dialog_num), R.id.return_bick_dialog_num));
    }

    @Test
    public void outsideTheServiceAreaTheLockIsOfferedAndTheReturnForcedWithTheCarryFee() {
        rider();
        openMain();
        startRide("201800100006");
        // Outside the service area, the temporary lock first shows an offer dialog; its ok button
        // goes on to lock.
        view(R.id.text_temporary_lock).performClick();
        Dialog offer = dialogWith(R.id.return_bick_title);
        assertEquals("临时停车", text(offer, R.id.return_bick_title));
        offer.findViewById(R.id.return_bick_dialog_ok).performClick();
        waitFor(() -> "锁车成功".equals(ShadowToast.getTextOfLatestToast()));

        view(R.id.text_lock).performClick();
        dialogWith(R.id.text_ok).findViewById(R.id.text_ok).performClick();
        Dialog force = dialogWith(R.id.return_bick_title);
        // The return is refused until forced, and the dialog names a carry fee of 12.0元.
        assertEquals("您当前不在服务区内，还车将额外收取搬运费12.0元", text(force, R.id.return_bick_dialog_context));
        assertEquals("强制还车", text(force, R.id.return_bick_dialog_ok));
        force.findViewById(R.id.return_bick_dialog_ok).performClick();
        Dialog summary = dialogWith(R.id.return_bick_dialog_num);
        // After forcing, the summary shows the carry row with 12元 and no red packet.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.linear_carry).getVisibility());
        assertEquals("12元", text(summary, R.id.return_bick_dialog_carry));
        assertEquals(View.GONE, summary.findViewById(R.id.linear_red).getVisibility());
    }

    @Test
    public void beyond30KmNeitherLockNorReturnIsAllowed() {
        rider();
        openMain();
        startRide("201800100007");
        view(R.id.text_temporary_lock).performClick();
        Dialog refusal = dialogWith(R.id.return_bick_title);
        assertEquals("服务区域30公里外不可临时停车。", text(refusal, R.id.return_bick_dialog_context));
        refusal.findViewById(R.id.return_bick_dialog_ok).performClick();
        view(R.id.text_lock).performClick();
        dialogWith(R.id.text_ok).findViewById(R.id.text_ok).performClick();
        assertEquals("服务区域30公里外不可结束骑行。", text(dialogWith(R.id.return_bick_title), R.id.return_bick_dialog_context));
        // Both refusals leave the ride in use_status 1, and the server never answered a templock
        // or return.
        assertEquals("1", useStatus());
        assertTrue(received("/socket/bike/templock").isEmpty() && received("/socket/bike/return").isEmpty());
    }

    @Test
    public void findingTheDetailedBikeSendsFindBySoundAndAnErrorIsToasted() {
        rider();
        openMain();
        waitFor(() -> bikes() > 0);
        idle(1000); // the centre pin comes 500 ms after the map loads
        Marker bike = null;
        // Keeps the marker whose snippet is the bike number. If none matches, bike stays null.
        for (Marker m : map().getMapScreenMarkers()) {
            bike = "201800100001".equals(m.getSnippet()) ? m : bike;
        }
        // The fragment's own listener is called directly, in place of a tap on the map.
        fragment.markerClickListener.onMarkerClick(bike);
        waitFor(() -> view(R.id.linear_bick_detailed).getVisibility() == View.VISIBLE);
        view(R.id.linear_lamp).performClick();
        waitFor(() -> received("/socket/bike/findbysound").size() == 1);
        // The first find-by-sound answer carries state 00.
        assertEquals("00", received("/socket/bike/findbysound").get(0).optString("state"));

        // A marker for a number the server does not know, placed next to the device.
        Marker gone = map().addMarker(new MarkerOptions().position(new LatLng(38.9141, 121.6148)).snippet("999999"));
        fragment.markerClickListener.onMarkerClick(gone);
        waitFor(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Counting toasts lets the test see a second toast with the same text as the one before.
        int toasts = ShadowToast.shownToastCount();
        view(R.id.linear_voice).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("车辆不存在", ShadowToast.getTextOfLatestToast());
        // The second find-by-sound answer carries state 01.
        assertEquals("01", received("/socket/bike/findbysound").get(1).optString("state"));

        closeSocket();                                   // the socket is down: the tap only says so
        view(R.id.linear_lamp).performClick();
        assertEquals("网络连接已断开，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFragmentMadeAnewFromTheDrawerReplacesTheSocketOfTheOldOne() {
        rider();
        openMain();
        // The old socket is kept so the test can check that it closes and is replaced.
        WebSocket first = PlaceholderFragment.myWebSocket;
        AtomicInteger connects = new AtomicInteger();
        SimpleMiddleware counter = counter(connects);
        // The counter is inserted after the first socket is open, so it counts only connects made
        // after this point.
        AsyncHttpClient.getDefaultInstance().insertMiddleware(counter);
        try {
            controller.get().onNavigationDrawerItemSelected(0);
            waitFor(() -> PlaceholderFragment.myWebSocket != null && PlaceholderFragment.myWebSocket != first);
            assertFalse(first.isOpen());
            idle(5000);                                  // the old fragment does not reconnect
            // Exactly one connect happened in those 5 s: the new fragment's.
            assertEquals(1, connects.get());
        } finally {
            AsyncHttpClient.getDefaultInstance().getMiddleware().remove(counter);
        }
    }

    @Test
    public void eachPongSchedulesTheNextPingFifteenSecondsLater() {
        rider();
        openMain();
        // The first pong comes right after the socket opens.
        waitFor(() -> received("/socket/heart/pong").size() == 1);
        // At 14.9 s no second pong has come; 100 ms more makes 15 s and brings it.
        idle(14900);
        assertEquals(1, received("/socket/heart/pong").size());
        idle(100);
        waitFor(() -> received("/socket/heart/pong").size() == 2);
        idle(15000);
        waitFor(() -> received("/socket/heart/pong").size() == 3);
        // The third pong echoes seq 3, so each ping numbers itself one higher than the last.
        assertEquals(3, received("/socket/heart/pong").get(2).optInt("seq"));
    }

    @Test
    public void aDroppedSocketRetriesAfterOneSecondDoublingAndStopsAt64Seconds() {
        rider();
        openMain();
        waitFor(() -> received("/socket/heart/pong").size() == 1);
        // AndroidAsync's own hook for a network without a route: every connect fails.
        SimpleMiddleware networkDown = new SimpleMiddleware() {
            @Override
            public SimpleCancellable getSocket(GetSocketData data) {
                // Completes each connect at once with an IOException, so every retry fails without
                // touching the network.
                data.connectCallback.onConnectCompleted(new IOException("network down"), null);
                return new SimpleCancellable();
            }
        };
        AsyncHttpClient.getDefaultInstance().insertMiddleware(networkDown);
        try {
            // Closing the live socket starts the retry path; the first failure is logged right
            // away.
            PlaceholderFragment.myWebSocket.close();
            failures(1);
            // Trace: wait is 1000, 2000, 4000, 8000, 16000 and 32000 for n = 1 to 6. Each step
            // checks that 100 ms before the retry there are still n failures, and n+1 after it.
            // The next wait, 64000, ends the loop.
            for (int wait = 1000, n = 1; wait < 64000; wait *= 2, n++) {
                idle(wait - 100);
                assertEquals(n, ShadowLog.getLogsForTag("6666666666666").size());
                idle(100);
                failures(n + 1);
            }
            // Two minutes more bring no eighth attempt, and the socket field is left null.
            idle(120000);
            assertEquals(7, ShadowLog.getLogsForTag("6666666666666").size());
            assertNull(PlaceholderFragment.myWebSocket);
        } finally {
            AsyncHttpClient.getDefaultInstance().getMiddleware().remove(networkDown);
        }
    }

    @Test
    public void aRefusedConnectionIsClosedAndNeverRetried() {
        // The server rejects an unknown token; openMain then skips its wait for a socket.
        prefs().setToken("no-such-token");
        AtomicInteger connects = new AtomicInteger();
        SimpleMiddleware counter = counter(connects);
        AsyncHttpClient.getDefaultInstance().insertMiddleware(counter);
        try {
            openMain();
            waitFor(() -> !received("/socket/conn").isEmpty());
            // The server answers the connect with state 09, and the app drops the socket.
            assertEquals("09", received("/socket/conn").get(0).optString("state"));
            assertNull(PlaceholderFragment.myWebSocket);
            idle(120000);
            // Over two minutes only the first connect was made, so a refusal is not retried.
            assertEquals(1, connects.get());
        } finally {
            AsyncHttpClient.getDefaultInstance().getMiddleware().remove(counter);
        }
    }

    /** AndroidAsync's hook on every request it makes: counts the socket's connects. */
    private static SimpleMiddleware counter(AtomicInteger connects) {
        return new SimpleMiddleware() {
            @Override
            public void onRequest(OnRequestData data) {
                // Called once per request the default client makes, so each socket connect adds
                // one.
                connects.incrementAndGet();
            }
        };
    }

    private void openMain() {
        // Sets Frist2 to 1 before the activity is built.
        prefs().setFrist2("1");
        // Places the device beside the test bikes before the map loads.
        locateDevice(38.9140, 121.6147);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen's fragment sits in the container view; the helpers read views through it.
        fragment = (PlaceholderFragment) controller.get().getFragmentManager().findFragmentById(R.id.container);
        // The socket is awaited only for a usable token. With no token or the refused one, it
        // never appears and the wait would time out.
        if (!prefs().getToken("").equals("no-such-token") && !prefs().getToken("").isEmpty()) {
            waitFor(() -> PlaceholderFragment.myWebSocket != null);
        }
    }

    private void startRide(String qr) {
        send("/socket/bike/use", "bike_qr", qr); // the unlock screen's own path is covered above
        // Returns once the using push has reached the panel, so the ride is in progress.
        waitFor(() -> text(R.id.text_bick_qr).equals(qr));
    }

    private static void send(String url, String key, String value) {
        try {
            // Builds the app's request envelope: url, type 0, seq 1, and a data object holding one
            // key.
            PlaceholderFragment.myWebSocket.send(new JSONObject().put("url", url).put("type", 0).put("seq", 1)
                    .put("data", new JSONObject().put(key, value)).toString());
        } catch (Exception e) {
            // Any failure, including a null socket, becomes an AssertionError, so callers declare
            // no exceptions.
            throw new AssertionError(e);
        }
    }

    /** The socket messages the app received (it logs each one), of the given url. */
    private static List<JSONObject> received(String url) {
        List<JSONObject> found = new ArrayList<>();
        // Reads every line the app logged under this tag, oldest first, so the last element is the
        // newest.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("~~~~~~~~~~~")) {
            try {
                // Strips the onStringAvailable prefix. A shorter line or non-JSON text throws and
                // is skipped below.
                JSONObject o = new JSONObject(item.msg.substring("onStringAvailable: ".length()));
                if (o.optString("url").equals(url)) {
                    found.add(o);
                }
            } catch (Exception notJson) {
                // the reconnect log line
            }
        }
        return found;
    }

    /**
     * Requires at least one using push already received; otherwise get throws.
     */
    private static String useStatus() {
        List<JSONObject> pushes = received("/socket/bike/status/using");
        return pushes.get(pushes.size() - 1).optJSONObject("data").optString("use_status");
    }

    /** Waits until the app has logged n socket failures; each is logged after its message 4 is sent. */
    private static void failures(int n) {
        waitFor(() -> ShadowLog.getLogsForTag("6666666666666").size() == n);
        // Runs tasks that the failure posted, such as scheduling the next retry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(300); // lets anything wrongly sent during the wait come back
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs whatever the socket threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] qrFrame(String text) throws Exception {
        // Encodes the text as a 300×300 QR bit matrix.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // 640×480 NV21 needs 460800 bytes: 307200 of luminance followed by chroma, which stays 0.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The code is centred: (640−300)/2 = 170 and (480−300)/2 = 90, so it covers x
                // 170–469 and y 90–389.
                boolean dark = x >= 170 && x < 470 && y >= 90 && y < 390 && qr.get(x - 170, y - 90);
                // Only the luminance plane is written: dark modules are 0, everything else is 255.
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    private static Dialog dialogWith(int id) {
        // Waits for the newest dialog that is showing and holds the view. A dialog shown earlier
        // without it is passed over.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private View view(int id) {
        // Looks only inside the fragment's view, not the drawer.
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String drawerBalance() {
        // The drawer has its own text_use_price, and so does the ride panel, so the search starts
        // at navigation_drawer.
        return ((TextView) controller.get().findViewById(R.id.navigation_drawer).findViewById(R.id.text_use_price)).getText().toString();
    }

    private com.amap.api.maps.AMap map() {
        return ((MapView) view(R.id.map)).getMap();
    }

    private int bikes() {
        int n = 0;
        for (Marker m : map().getMapScreenMarkers()) {
            // Only markers tagged with the object "bick" count, so the centre pin and markers
            // added by tests are left out.
            n += "bick".equals(m.getObject()) ? 1 : 0;
        }
        return n;
    }
}
