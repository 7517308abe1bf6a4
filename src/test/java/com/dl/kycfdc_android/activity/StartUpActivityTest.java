/*
 * Exercises the launch flow: the splash countdown and first-run guide, the advertisement picture
 * and its tap, and the main screen's course dialog. It also covers the version check and update
 * download, the web page, the crash handler and back-press handling. The splash timer is advanced
 * by idling the main looper in one-second steps, while network answers arrive on other threads, so
 * tests poll with waitFor. Any server data a test changes goes through seed, which keeps the
 * previous value returned by SERVER.setSeed, and the @After method writes those values back. field
 * reads private fields by reflection to observe state the views do not show.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.view.CourseDialog;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class StartUpActivityTest extends AppTestBase {
    /**
     * The page address the server's ad record gives unless a test seeds otherwise.
     */
    private static final String AD_URL = "https://www.bikeshare.example/wc/splash.html";
    /**
     * Each entry holds key, index, field name and the value that field had before seeding.
     */
    private final List<Object[]> seeds = new ArrayList<>();

    @After
    public void restoreSeed() throws Exception {
        // Every change recorded by seed during the test is written back, so the next test sees the
        // server's usual data.
        for (Object[] s : seeds) {
            SERVER.setSeed((String) s[0], (Integer) s[1], (String) s[2], s[3]);
        }
    }

    @Test
    public void firstLaunchCountsDownThenLeadsThroughTheGuideToTheMainScreen() {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        TextView time = startUp.findViewById(R.id.text_time);
        // The label shows 3, 2 and 1 at one-second intervals, then 0 once three seconds have
        // passed.
        for (String left : new String[]{"3", "2", "1"}) {
            assertEquals(left, time.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("0", time.getText().toString());
        Intent guide = timerOpens();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // After a first launch the first-run flag holds "1", so later launches skip the guide.
        assertEquals("1", prefs().getFrist(""));

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ViewPager pager = guideActivity.findViewById(R.id.viewpager);
        View start = guideActivity.findViewById(R.id.button_start);
        // The guide has three pages, and the start button is visible only on the last.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterLaunchByTimerOpensOnlyTheMainScreen() {
        // With the flag already "1", the timer must open the main screen directly.
        prefs().setFrist("1");
        Robolectric.buildActivity(StartUpActivity.class).setup();
        assertEquals(MainActivity.class.getName(), timerOpens().getComponent().getClassName());
    }

    @Test
    public void laterLaunchOpensTheMapWithTheLoggedOutDrawer() {
        prefs().setFrist("1");
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Tapping the countdown area skips the rest of the wait.
        startUp.findViewById(R.id.linear_time).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the timer that would open a second screen is cancelled by the skip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(startUp.getApplication()).getNextStartedActivity());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertNotNull(mainActivity.findViewById(R.id.map));
        assertNotNull(mainActivity.findViewById(R.id.text_login));
        // No course dialog appears while nobody is logged in.
        assertEquals(0, courseDialogs());
    }

    @Test
    public void adPictureTapOpensTheAdThenTheMainScreen() throws Exception {
        prefs().setFrist("1");
        // A real uploaded picture is made the ad's image so Glide can load it.
        seed("ads", 0, "pic_url", uploadPicture(login()));
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        ImageView image = startUp.findViewById(R.id.image);
        // The view holds a GlideBitmapDrawable only after the downloaded picture has replaced the
        // default image.
        waitFor(() -> image.getDrawable() instanceof GlideBitmapDrawable);
        image.performClick();
        Intent ad = nextStarted();
        assertEquals(AdvertisementActivity.class.getName(), ad.getComponent().getClassName());
        // After the ad is opened, the remaining timer must not also start the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AdvertisementActivity adActivity = Robolectric.buildActivity(AdvertisementActivity.class, ad).setup().get();
        assertEquals(AD_URL, shadowOf((WebView) adActivity.findViewById(R.id.webview)).getLastLoadedUrl());
        adActivity.findViewById(R.id.image_back).performClick();
        // Leaving the ad continues to the main screen rather than back to the splash.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backDuringTheWaitOpensNothingLaterAndTheLateAdIsNotLoaded() throws Exception {
        prefs().setFrist("1");
        // The lifecycle is driven step by step so the screen can be taken through pause, stop and
        // destroy right after the back press.
        ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class).create().start().resume();
        StartUpActivity startUp = controller.get();
        startUp.onBackPressed();
        controller.pause().stop().destroy();
        // The ad answer is still on its way; busy-waiting on pic_url shows when it has been
        // handled. The loop has no time limit.
        while (field(startUp, "pic_url") == null) {    // the ad arrives after the screen is gone
            Thread.sleep(20);
        }
        // Neither the late answer nor the cancelled timer may start any screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void inactiveAdShowsNoPictureAndIgnoresTaps() throws Exception {
        prefs().setFrist("1");
        // Status 0 marks the ad as inactive.
        seed("ads", 0, "status", 0);
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // advertisement_url being set shows that the ad answer was handled, and the idle then runs
        // any UI work it posted.
        waitFor(() -> AD_URL.equals(field(startUp, "advertisement_url")));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = startUp.findViewById(R.id.image);
        // No tag and the default drawable image_0 show that no picture was loaded.
        assertNull(image.getTag());
        assertEquals(R.drawable.image_0, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void courseDialogShowsOnceForALoggedInUser() {
        login();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first main screen after login shows exactly one course dialog.
        assertEquals(1, courseDialogs());
        Dialog course = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CourseDialog).findFirst().get();
        course.findViewById(R.id.dialog_course_close).performClick();
        assertFalse(course.isShowing());
        // getShownDialogs keeps every dialog shown in the test, so a count still at 1 means the
        // second main screen showed none.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, courseDialogs());
    }

    @Test
    public void sameVersionShowsNoUpdate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object fragment = main.getFragmentManager().findFragmentById(R.id.container);
        // the answer is handled once "open" is stored and no OkHttp callback is still running
        waitFor(() -> field(fragment, "open") != null && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("OkHttp http")));
        // The idle runs whatever the version answer posted to the main thread before the dialog
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anotherVersionWithUpdateType1ShowsTheNotice() {
        // A version name different from the server's makes the check report an update.
        setVersionName("0.9");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Unseeded, the app record's update type yields only this notice.
        assertEquals("有新版本请及时更新！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anotherVersionWithUpdateType2DownloadsAndInstalls() throws Exception {
        // Update type "2" makes the app download and install the package itself.
        seed("app", 0, "update_type", "2");
        setVersionName("0.9");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Intent install = nextStarted();
        // The map screen may request permissions before the install intent is started.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(install.getAction())) {
            install = nextStarted(); // the map asks for the location permission first
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Once the download finishes, the dialog shows full progress and is dismissed.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.dialog_update_text)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.dialog_update_progress)).getProgress());
        assertFalse(dialog.isShowing());
        // The installer's content uri must serve the downloaded file, whose first line is the
        // package text the server sends.
        try (Scanner apk = new Scanner(app().getContentResolver().openInputStream(install.getData()), "UTF-8")) {
            assertEquals("stand-in app package, version 1.0", apk.nextLine());
        }
    }

    @Test
    public void webPageShowsTitleAndUrlFromTheExtrasAndBackClosesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.image_shuoming).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, nextStarted()).setup().get();
        assertEquals("用车说明", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
        assertEquals("https://www.bikeshare.example/wc/userInstructions/userInstructions.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.findViewById(R.id.image_back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsLoggedWithItsStackTraceThenHandedOnOnce() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The default handler collects whatever the app's crash handler passes on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two main screens are built so that a handler installed once per screen would log or pass
        // on twice.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("刹车失灵");
        });
        crashing.start();
        crashing.join();
        // Exactly one DEBUG entry under the tag must carry the exception line followed by stack
        // frames.
        assertEquals(1, ShadowLog.getLogsForTag("kycfdc").stream().filter(l -> l.type == Log.DEBUG
                && l.msg.startsWith("java.lang.IllegalStateException: 刹车失灵") && l.msg.contains("\tat ")).count());
        assertEquals(1, handedOn.size());
        assertEquals("刹车失灵", handedOn.get(0).getMessage());
    }

    @Test
    public void oneBackPressOnTheMainScreenAsksForASecond() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single back key-down event only warns and leaves the screen open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    /** Lets the splash timer run out and returns the one screen it opened. */
    private static Intent timerOpens() {
        // A one-element array lets the polling lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll advances the clock by one second, so the timer runs out within a few
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        // Four more seconds with no start prove that the timer fired only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return next[0];
    }

    private void seed(String key, int index, String name, Object value) throws Exception {
        // setSeed returns the field's previous value, which is kept for restoreSeed.
        seeds.add(new Object[]{key, index, name, SERVER.setSeed(key, index, name, value)});
    }

    private static void setVersionName(String name) {
        // Changing the shadow package info's version name alters the version the app reads for its
        // update check.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = name;
    }

    private static long courseDialogs() {
        // Counts every CourseDialog shown so far in the test, including ones already closed.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CourseDialog).count();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so inherited fields throw
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Uploads a picture to the server and returns the url it is served at. */
    private static String uploadPicture(String token) throws Exception {
        // The form sends the token, file_type "2" and a PNG read from the app's drawable folder, a
        // path relative to the working directory.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("file_type", "2")
                .addFormDataPart("file", "ad.png", RequestBody.create(MediaType.parse("image/png"),
                        Files.readAllBytes(Paths.get("src/main/res/drawable/bike_marker.png")))).build();
        Request request = new Request.Builder().url(SERVER.baseUrl() + "/upload/file").post(body).build();
        // The url is read from the answer's data object, and a missing key throws JSONException.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data").getString("url");
    }
}
