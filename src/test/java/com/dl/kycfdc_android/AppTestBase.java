package com.dl.kycfdc_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.dl.kycfdc_android.activity.MainActivity;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.yanzhenjie.album.GalleryActivity;
import com.yanzhenjie.durban.DurbanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.StubServer;

/**
 * Every test runs the app against the server stand-in, started once and named in the app's server
 * setting (HttpURL reads it when first loaded). Each test signs in a user of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final StubServer SERVER = startServer();
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private static StubServer startServer() {
        try {
            StubServer server = new StubServer("stubs/server/data.json", 200);
            System.setProperty("kycfdc.server", server.start(0));
            System.setProperty("kycfdc.socket", server.wsUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetAppState() throws Exception {
        // PreferenceClass keeps the first context's preferences for the life of the process.
        Field preference = PreferenceClass.class.getDeclaredField("preference");
        preference.setAccessible(true);
        preference.set(null, null);
        PayTask.testPaid = false;
    }

    @After
    public void closeSocket() {
        if (MainActivity.PlaceholderFragment.myWebSocket != null) {
            MainActivity.PlaceholderFragment.isSeq = false;
            MainActivity.PlaceholderFragment.myWebSocket.close();
            MainActivity.PlaceholderFragment.myWebSocket = null;
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PreferenceClass prefs() {
        return PreferenceClass.getInstance(app());
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A real picture file, 300x200 (decodable under the native graphics mode). */
    protected static File picture() throws Exception {
        File file = File.createTempFile("photo", ".png", app().getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the Album preview that the activity started, confirms it and hands its result back. */
    protected static Intent preview(Activity from) {
        return runStarted(from, GalleryActivity.class, g -> g.findViewById(android.R.id.button1).performClick());
    }

    /** Opens Durban's crop screen that the activity started, confirms it and hands its result back. */
    protected static Intent crop(Activity from) {
        // the user allows the storage access that Durban asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return runStarted(from, DurbanActivity.class,
                d -> d.onOptionsItemSelected(new RoboMenuItem(com.yanzhenjie.durban.R.id.menu_action_ok)));
    }

    /** Builds the screen that from started for a result, presses it and returns its own result to from. */
    private static <T extends Activity> Intent runStarted(Activity from, Class<T> screen, Consumer<T> press) {
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), app().getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
        T started = Robolectric.buildActivity(screen, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        press.accept(started);
        waitFor(started::isFinishing);
        ShadowActivity shadow = shadowOf(started);
        shadowOf(from).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        return shadow.getResultIntent();
    }

    /** Grants the location permission and gives the device a GPS fix there, before the map is built. */
    protected static void locateDevice(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Posts straight to the server, as a second device of the same user would. */
    protected static JSONObject post(String path, JSONObject body) {
        try {
            Request request = new Request.Builder().url(SERVER.baseUrl() + path)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
            return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String newPhone() {
        return "139" + String.format("%08d", PHONES.incrementAndGet());
    }

    /** Signs a new user in and stores token and phone as LoginActivity does. */
    protected static String login() {
        try {
            String pn = newPhone();
            post("/auth/requestsmsvc", new JSONObject().put("pn", pn).put("type", 1));
            JSONObject answer = post("/auth/register", new JSONObject().put("pn", pn).put("vc", SERVER.lastSmsCode(pn)));
            String token = answer.getJSONObject("data").getString("token");
            prefs().setToken(token);
            prefs().setUserPn(pn);
            return token;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A signed-in user who is verified and has paid a balance of 10 yuan, so auth_status is "0". */
    protected static String rider() {
        try {
            String token = login();
            post("/auth/realname", new JSONObject().put("token", token).put("name", "张三").put("id_num", "210202199001011234"));
            JSONObject charge = post("/account/charge", new JSONObject().put("token", token).put("pay_amount", 1000)
                    .put("discount", 0).put("trade_type", 2).put("pay_channel", 1));
            post("/account/chargecb", new JSONObject().put("token", token)
                    .put("order_id", charge.getJSONObject("data").getString("order_id")));
            prefs().setAuthStatus("0");
            return token;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
