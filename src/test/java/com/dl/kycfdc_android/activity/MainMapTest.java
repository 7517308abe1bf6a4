/*
 * Tests the map tab of the main screen with the device at HOME and the server's seeded bikes,
 * fences and parking points. Helpers build the screen, wait for the first load, move the camera,
 * tap the map view and find markers by their snippet or object tag. Each test then checks one
 * behaviour: which bikes show and with which icon, when a camera move reloads them, the parking
 * tab, a bike's detail panel, the help dial number, the service dialog's pages and the delayed ad
 * line. Holding the server's lock and reading private fields let some tests observe the state
 * between a request and its reply.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The map screen (MainActivity.PlaceholderFragment) with a device fix at the stand-in's centre. */
public class MainMapTest extends AppTestBase {
    /**
     * The device location used by every test; the walk distances shown in panels start here.
     */
    private static final LatLng HOME = new LatLng(38.9140, 121.6147);
    private MainActivity main;
    private AMap map;

    @Before
    public void noMarkerSelected() {
        // The flag is static on the fragment class, so it is set again before each test to keep
        // one test's value from reaching the next.
        MainActivity.PlaceholderFragment.isOnMarker = true;
    }

    /** Builds the screen for the signed-in user (course dialog already seen) with a GPS fix at HOME. */
    private void build() {
        prefs().setFrist2("1");
        locateDevice(HOME.latitude, HOME.longitude);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = ((MapView) main.findViewById(R.id.map)).getMap();
    }

    /** Opens the map and waits until bikes and fences show; then zooms out one step (no reload). */
    private void open() {
        login();
        build();
        // Three seconds of main-looper time let the first load's delayed work run.
        idle(3000);
        waitFor(() -> bikes().size() == 5 && map.getPolygons().size() == 2);
        map.moveCamera(CameraUpdateFactory.zoomTo(15));
        idle(0);
    }

    /** Moves the camera along HOME's latitude, at zoom 15. */
    private void pan(double lng) {
        // Zoom 15, tilt 0, bearing 0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(HOME.latitude, lng), 15, 0, 0)));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** bike_qr -> icon of every bike marker. */
    private Map<String, Integer> bikes() {
        Map<String, Integer> bikes = new HashMap<>();
        for (Marker m : map.getMapScreenMarkers()) {
            // Only markers tagged "bick" are bikes, and each one's snippet holds the bike's code.
            if ("bick".equals(m.getObject())) bikes.put(m.getSnippet(), m.getIcon().getResId());
        }
        return bikes;
    }

    private Marker marker(String snippetOrObject) {
        for (Marker m : map.getMapScreenMarkers()) {
            // Returns the first marker whose snippet or object tag matches.
            if (snippetOrObject.equals(m.getSnippet()) || snippetOrObject.equals(m.getObject())) return m;
        }
        throw new AssertionError("no marker " + snippetOrObject);
    }

    /** A finger tap on the map view, just above a point (markers hang above their position). */
    private void tap(LatLng p) {
        Point s = map.getProjection().toScreenLocation(p);
        View view = main.findViewById(R.id.map);
        // Ten pixels above the point, with down and then up 10 ms later, so the map sees a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s.x, s.y - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, s.x, s.y - 10, 0));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    private int color(int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void nearbyBikesAndFencesShowAroundTheDeviceLocation() {
        open();
        assertEquals(HOME.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(HOME.longitude, map.getCameraPosition().target.longitude, 1e-6);
        Map<String, Integer> expected = new HashMap<>();
        // Three bikes get the normal icon and two get the red one.
        for (String qr : new String[]{"201800100001", "201800100004", "201800100008"}) expected.put(qr, R.drawable.bike_marker);
        expected.put("201800100002", R.drawable.bike_marker_red);
        expected.put("201800100003", R.drawable.bike_marker_red);
        assertEquals(expected, bikes()); // 201800100005 (status 1) has none
        // Both the refresh and the location buttons must replace every marker object with a fresh
        // set of the same bikes and both fences.
        for (int button : new int[]{R.id.img_refresh, R.id.img_location}) {
            Marker old = marker("201800100001");
            main.findViewById(button).performClick();
            waitFor(() -> !map.getMapScreenMarkers().contains(old) && bikes().equals(expected) && map.getPolygons().size() == 2);
        }
    }

    @Test
    public void onlyACameraMoveOver500mReloadsTheBikes() {
        open();
        // A degree of longitude here is about 111.3 km × cos 38.914° ≈ 86.6 km. So 0.0035° is
        // about 300 m and 0.0173° about 1.5 km; only the second passes 500 m.
        Marker old = marker("201800100001");
        pan(121.6112); // 300 m
        idle(0);
        // The same marker object still being on the map shows that no reload happened.
        assertTrue(map.getMapScreenMarkers().contains(old));
        pan(121.6320); // 1.5 km from the last load
        waitFor(() -> !map.getMapScreenMarkers().contains(old) && bikes().size() == 5);
        assertFalse(bikes().containsKey("201800100006")); // status 4, now in range, gets no marker
    }

    @Test
    public void parkingTabShowsPointsAndTheWalkToTheTappedOne() {
        open();
        main.findViewById(R.id.text_ting).performClick();
        // The parking tab swaps the bike markers for parking points.
        waitFor(() -> map.getMapScreenMarkers().size() == 4); // centre pin + 3 points
        assertTrue(bikes().isEmpty());
        Marker square = marker("人民广场停车点");
        assertEquals(R.drawable.bike_stop, square.getIcon().getResId());
        // Tapping a point opens its panel, showing its name and the walk to it.
        tap(square.getPosition());
        idle(0);
        assertEquals(View.VISIBLE, shown(R.id.linear_tingchedian_xinxi));
        assertEquals("人民广场停车点", text(R.id.text_tingche_weizhi));
        assertEquals("114米", text(R.id.text_tingche_m));
        assertEquals("2分钟", text(R.id.text_tingche_min));

        // About 7.4 km east (0.0853° of longitude), where the server reports no parking point
        // nearby.
        pan(121.70);
        idle(0);
        main.findViewById(R.id.text_ting).performClick();
        waitFor(() -> "附近无停车点".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingABikeShowsItsDetailsAndTheWalkToIt() {
        open();
        tap(marker("201800100003").getPosition());
        waitFor(() -> shown(R.id.linear_bick_detailed) == View.VISIBLE);
        // A battery level of 15 is drawn in red.
        assertEquals("15", text(R.id.text_batt));
        assertEquals(main.getResources().getColor(R.color.red), color(R.id.text_batt));
        assertEquals("6", text(R.id.text_distance));
        assertEquals("火车站搬运停车点", text(R.id.text_bickloca));
        assertEquals("1", text(R.id.text_om_price));
        assertEquals("每30分钟", text(R.id.text_om_price_min));
        assertEquals("搬运车", text(R.id.text_bike_status));
        // This bike's status is 搬运车, and it shows the red-packet row with its amount.
        assertEquals(View.VISIBLE, shown(R.id.linear_red));
        assertEquals("还到搬运停车点可得红包2.0元", text(R.id.text_red));
        assertEquals("423米", text(R.id.text_m));
        assertEquals("6分钟", text(R.id.text_min));
    }

    @Test
    public void aFullBikeIsBlackAnUnknownOneShowsTheServerMessageAndAMapTapResets() {
        open();
        tap(marker("201800100004").getPosition());
        waitFor(() -> "70".equals(text(R.id.text_batt)));
        // A battery level of 70 is drawn in black, with no red-packet row for a 正常 bike.
        assertEquals(main.getResources().getColor(R.color.black), color(R.id.text_batt));
        assertEquals("正常", text(R.id.text_bike_status));
        assertEquals(View.GONE, shown(R.id.linear_red));
        // a marker the server no longer knows; its walk still starts where the first one did
        Marker stale = map.addMarker(new MarkerOptions().position(new LatLng(38.9170, HOME.longitude)).snippet("999999"));
        tap(stale.getPosition());
        waitFor(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("333米", text(R.id.text_m)); // from HOME, not from the moved camera
        // A tap near the top-left corner hits no marker: the panel closes and the camera returns
        // to HOME at zoom 15.
        tap(map.getProjection().fromScreenLocation(new Point(5, 20)));
        idle(0);
        assertEquals(View.GONE, shown(R.id.linear_bick_detailed));
        assertEquals(HOME.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        // Five bike markers show again after the reset.
        waitFor(() -> bikes().size() == 5);
    }

    @Test
    public void helpDialsTheDefaultNumberUntilTheServiceNumberLoads() {
        login();
        synchronized (SERVER) { // the stand-in answers nothing while this is held
            build();
            main.findViewById(R.id.img_help).performClick();
            // Before any answer arrives, the help icon dials the default number.
            Intent dial = nextStarted();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:000-00000000", dial.getDataString());
        }
        // Once the lock is released the service number arrives and is saved in prefs, and the next
        // tap dials it.
        waitFor(() -> !prefs().getServiceNum("").isEmpty());
        main.findViewById(R.id.img_help).performClick();
        assertEquals("tel:0411-88886666", nextStarted().getDataString());
    }

    @Test
    public void serviceRowsAndTheInstructionsOpenTheirPages() {
        open();
        int[] rows = {R.id.linear_kaisuo, R.id.linear_weiting, R.id.linear_baoxiu, R.id.linear_wenti};
        Class<?>[] pages = {UnlockActivity.class, IllegalParkingActivity.class, RepairActivity.class, WebActivity.class};
        Intent started = null;
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(R.id.img_service).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each round opens a fresh dialog: a row opens its page and closes the dialog.
            dialog.findViewById(rows[i]).performClick();
            started = nextStarted();
            assertEquals(pages[i].getName(), started.getComponent().getClassName());
            assertFalse(dialog.isShowing());
        }
        // The last row, linear_wenti, opens the user guide in WebActivity.
        assertEquals("https://www.bikeshare.example/wc/userGuide.html", started.getStringExtra("activity_url"));
        main.findViewById(R.id.image_shuoming).performClick();
        started = nextStarted();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.bikeshare.example/wc/userInstructions/userInstructions.html", started.getStringExtra("activity_url"));
        // the activities icon appears once the server's activity list has loaded
        waitFor(() -> main.findViewById(R.id.image_activity).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.image_activity).performClick();
        assertEquals(BickActivityActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void adLineShowsASecondAfterTheScreenAndOpensItsPage() throws Exception {
        login();
        build();
        // strWord is private to the fragment, so it is read by reflection.
        Field word = MainActivity.PlaceholderFragment.class.getDeclaredField("strWord");
        word.setAccessible(true);
        Object fragment = main.getFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> word.get(fragment) != null); // the ad answer, before the second passes
        // The ad text has arrived, but its line stays hidden until a second of main-looper time
        // passes.
        assertEquals(View.GONE, shown(R.id.linear_paoma));
        idle(1000);
        assertEquals(View.VISIBLE, shown(R.id.linear_paoma));
        assertEquals("红包车骑到红包停车点还车可得骑行红包", text(R.id.text_paoma));
        main.findViewById(R.id.linear_paoma).performClick();
        assertEquals("https://www.bikeshare.example/wc/redpacket.html", nextStarted().getStringExtra("activity_url"));
    }
}
