/*
 * Robolectric tests of MainActivity's navigation drawer: what it shows logged out and logged in,
 * where each row leads, and how it reacts when the token is revoked or an answer arrives after the
 * screen is gone. Server state is prepared by posting to the server before MainActivity is built.
 * The drawer's views are polled with waitFor because the profile loads asynchronously.
 */
package com.dl.kycfdc_android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.activity.ListScreensTest;
import com.dl.kycfdc_android.activity.LoginActivity;
import com.dl.kycfdc_android.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NavigationDrawerFragmentTest extends AppTestBase {

    @Test
    public void loggedOutDrawerOnlyOffersLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = drawer(main);
        assertNull(drawer.findViewById(R.id.text_name));
        drawer.findViewById(R.id.text_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedInDrawerShowsTheProfileAndOpensEachScreen() throws Exception {
        String token = rider();
        ListScreensTest.ride(token, 75, "201800100001", "201800100004", "201800100008", "201800100009");   // 3 yuan, 15 km
        // A recharge of 2000 with discount 200 adds 1800 to the balance and 200 to the gift
        // amount; the exchange code adds one unused voucher, counted as 1张.
        JSONObject order = post("/account/charge", new JSONObject().put("token", token).put("pay_amount", 2000)
                .put("discount", 200).put("trade_type", 2).put("pay_channel", 1));
        post("/account/chargecb", new JSONObject().put("token", token).put("order_id", order.getJSONObject("data").getString("order_id")));
        post("/raffle/exchangecode", new JSONObject().put("token", token).put("code", "WELCOME10"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View drawer = drawer(main.get());
        waitFor(() -> "27元".equals(text(drawer, R.id.text_use_price)));      // 25 balance + 2 gift
        String pn = prefs().getUserPn("");
        // With no nickname set, the name is the masked phone number: the first 3 digits, ****,
        // then everything from index 7, so 12345678901 gives 123****8901.
        assertEquals(pn.substring(0, 3) + "****" + pn.substring(7), text(drawer, R.id.text_name));
        // The stub's /user/getinfo sums trip distance in metres. 15000 m gives calories 15000 * 40
        // = 600000 and reduce_co2 Math.round(412.5) / 100 = 4.13; the drawer shows them as 15,
        // 600.00 and 4.13.
        Object[][] shown = {{R.id.text_red, "1张"}, {R.id.text_credit, "100分"}, {R.id.text_distance, "15"},
                {R.id.text_calories, "600.00"}, {R.id.text_reduce_co2, "4.13"}};
        for (Object[] field : shown) {
            assertEquals(field[1], text(drawer, (Integer) field[0]));
        }

        post("/user/updateinfo", new JSONObject().put("token", token).put("nick_name", "阿骑"));
        // Pausing and resuming fetches the profile again, so the new nickname replaces the masked
        // number.
        main.pause().resume();
        waitFor(() -> "阿骑".equals(text(drawer, R.id.text_name)));

        // Drains the intents started so far, so each nextStarted below belongs to the click just
        // made.
        while (shadowOf(main.get().getApplication()).getNextStartedActivity() != null) {
        }
        // Some screens have more than one entry point, such as text_credit and both integral
        // views, and each one must start the named screen.
        Object[][] rows = {{R.id.linear_trip, "Trip"}, {R.id.linear_my_wallet, "MyWallet"}, {R.id.linear_coupon, "Coupon"},
                {R.id.text_credit, "Credit"}, {R.id.linear_integral, "Integral"}, {R.id.text_integral, "Integral"},
                {R.id.linear_friend, "Friend"}, {R.id.linear_feedback, "Feedback"}, {R.id.linear_system, "SystemSetting"},
                {R.id.text_about, "About"}, {R.id.text_user, "UserGuide"}, {R.id.profile_image, "PersonalSetting"}};
        for (Object[] row : rows) {
            drawer.findViewById((Integer) row[0]).performClick();
            Intent started = nextStarted();
            assertEquals("com.dl.kycfdc_android.activity." + row[1] + "Activity", started.getComponent().getClassName());
            if (row[1].equals("Credit")) {
                assertEquals("100", started.getStringExtra("strCredit"));
            }
        }
    }

    @Test
    public void invalidTokenLogsOutToLogin() throws Exception {
        String token = login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the first profile so that the later failure comes from the resume and not from
        // setup.
        waitFor(() -> !text(drawer(main.get()), R.id.text_name).isEmpty());
        post("/auth/logout", new JSONObject().put("token", token));       // from another device
        main.pause().resume();
        waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // Other screens may be started first, so intents are skipped until LoginActivity appears.
        while (!nextStarted().getComponent().getClassName().equals(LoginActivity.class.getName())) {
        }
        assertEquals("", prefs().getToken(""));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aProfileThatComesAfterTheScreenIsGoneIsDropped() throws Exception {
        login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !text(drawer(main.get()), R.id.text_name).isEmpty());
        // Taken before destroy so the test can still reach the fragment's handler afterwards.
        NavigationDrawerFragment fragment = (NavigationDrawerFragment) main.get().getFragmentManager().findFragmentById(R.id.navigation_drawer);
        main.pause().resume();                         // asks for the profile again,
        main.pause().stop().destroy();                 // and the screen is gone before it comes
        // Polls every 10 ms until the handler holds a message with what 2, then runs the main
        // looper so that message is handled after destroy. The test expects no exception and a
        // detached fragment.
        while (!fragment.handler.hasMessages(2)) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getActivity());
    }

    private static View drawer(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
