/*
 * Exercises the report screens (repair, illegal parking, unlock problem, feedback), manual number
 * entry and the QR scanner under Robolectric. A number enters either through scan, which opens
 * ScanningActivity from the screen and shows its shadow camera a synthetic NV21 frame, or through
 * type, which commits digits into BickView's input connection. photo picks an album picture and
 * crops it in Durban; tests read the crop before submitting and later download the report's url to
 * compare the bytes. report reads SERVER.reports() filtered by the stored pn and waits until
 * enough have arrived.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.view.BickView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yanzhenjie.durban.Durban;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)      // Durban decodes and writes real pictures
public class ReportAndScanTest extends AppTestBase {

    @Test
    public void repairWithPhotoUploadsTheCropThenReportsMarkedPartsAndCloses() throws Exception {
        login();
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class).setup().get();
        // Submitting with no number yet only toasts.
        repair.findViewById(R.id.button_ok).performClick();
        assertEquals("请扫描车辆二维码或者手动输入正确编号", ShadowToast.getTextOfLatestToast());
        scan(repair, "201800100001");
        repair.findViewById(R.id.button_ok).performClick();
        // With a number but no fault type, the submit toasts again.
        assertEquals("请选择车辆故障类型！", ShadowToast.getTextOfLatestToast());

        // Four clicks, with liantiao clicked twice, yield just the two codes 3,2 in the report.
        click(repair, R.id.image_chedeng, R.id.image_shache_hou, R.id.image_liantiao, R.id.image_liantiao);
        // The cropped bytes are read before submitting, so the upload can be compared byte for
        // byte.
        byte[] cropped = Files.readAllBytes(photo(repair).toPath());
        repair.findViewById(R.id.button_ok).performClick();
        JSONObject report = report(1);
        assertEquals("3,2", report.getString("fault_code"));
        assertEquals("201800100001", report.getString("bike_qr"));
        // The uploaded file is fetched back from the report's url.
        assertArrayEquals(cropped, get(report.getString("url")));
        waitFor(repair::isFinishing);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repairCodesFollowTheFixedOrderWithSharedPartsOnceAndNoUrlWithoutPhoto() throws Exception {
        login();
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class).setup().get();
        scan(repair, "201800100004");
        // Every part is clicked, then submit, in one call; the clicks come in a different order
        // from the codes.
        click(repair, R.id.image_erweima, R.id.image_chekuang, R.id.image_chedeng, R.id.image_dianji,
                R.id.image_liantiao, R.id.image_zuodie, R.id.image_chelun_qian, R.id.image_luntai_hou,
                R.id.image_shache_qian, R.id.image_shache_hou, R.id.button_ok);
        JSONObject report = report(1);
        // The codes follow a fixed order and do not depend on click order.
        assertEquals("3,4,5,6,7,2,99", report.getString("fault_code"));
        // Without a photo the report has no url key and an empty mark.
        assertFalse(report.has("url"));
        assertEquals("", report.getString("mark"));
    }

    @Test
    public void failedPhotoUploadToastsAndSendsNoReport() throws Exception {
        login();
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class).setup().get();
        scan(repair, "201800100001");
        click(repair, R.id.image_cheti);
        // Emptying the crop file makes the upload fail.
        Files.write(photo(repair).toPath(), new byte[0]);
        // Reports are counted first, so the test can check that none was added.
        int before = SERVER.reports().size();
        repair.findViewById(R.id.button_ok).performClick();
        waitFor(() -> "上传文件有误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, SERVER.reports().size());
        assertFalse(repair.isFinishing());
    }

    @Test
    public void illegalParkingWaitsForANumberAndReportsWithAndWithoutPhoto() throws Exception {
        login();
        IllegalParkingActivity illegal = Robolectric.buildActivity(IllegalParkingActivity.class).setup().get();
        // The submit button stays disabled until a number is set.
        assertFalse(illegal.findViewById(R.id.button_ok).isEnabled());
        scan(illegal, "201800100002");
        ((EditText) illegal.findViewById(R.id.edit_text)).setText("停在盲道上");
        illegal.findViewById(R.id.button_ok).performClick();
        JSONObject report = report(1);
        // A parking report carries code 11 and the typed text as its mark.
        assertEquals("11", report.getString("fault_code"));
        assertEquals("停在盲道上", report.getString("mark"));
        assertFalse(report.has("url"));
        waitFor(illegal::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        illegal = Robolectric.buildActivity(IllegalParkingActivity.class).setup().get();
        scan(illegal, "201800100003");
        byte[] cropped = Files.readAllBytes(photo(illegal).toPath());
        illegal.findViewById(R.id.button_ok).performClick();
        // This is the second report of the same user, so n is 2.
        report = report(2);
        assertEquals("201800100003", report.getString("bike_qr"));
        assertArrayEquals(cropped, get(report.getString("url")));
        waitFor(illegal::isFinishing);
    }

    @Test
    public void typedNumberFillsTheIllegalScreenAndAnEmptyOneGreysItsButton() {
        login();
        IllegalParkingActivity illegal = Robolectric.buildActivity(IllegalParkingActivity.class).setup().get();
        // The illegal screen is already open; the manual screen is told to fill it by its activity
        // extra.
        ManualActivity manual = manual("illegal");
        type(manual, "123456789012");
        manual.findViewById(R.id.button_ok).performClick();
        assertTrue(manual.isFinishing());
        // The typed number reaches the open screen and enables its button.
        assertTrue(illegal.findViewById(R.id.button_ok).isEnabled());
        illegal.findViewById(R.id.button_ok).performClick();
        waitFor(() -> "车辆编号不存在".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown number is toasted and the screen stays open.
        assertFalse(illegal.isFinishing());

        manual = manual("illegal");
        // Confirming with no digits toasts, greys the illegal screen's button and hides its number
        // text.
        manual.findViewById(R.id.button_ok).performClick();
        assertEquals("车辆编号有误", ShadowToast.getTextOfLatestToast());
        assertFalse(illegal.findViewById(R.id.button_ok).isEnabled());
        assertEquals(View.GONE, illegal.findViewById(R.id.text_scan).getVisibility());
    }

    @Test
    public void typedNumberFillsTheUnlockAndRepairScreens() {
        // No sign-in is needed: only the screens' fields are checked.
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class).setup().get();
        for (String from : new String[]{"unlock", "repair"}) {
            ManualActivity manual = manual(from);
            type(manual, "123456789012");
            manual.findViewById(R.id.button_ok).performClick();
            assertTrue(manual.isFinishing());
        }
        assertEquals("车辆编号：123456789012", ((TextView) unlock.findViewById(R.id.text_scan)).getText().toString());
        assertTrue(unlock.findViewById(R.id.button_ok).isEnabled());
        assertEquals(View.VISIBLE, repair.findViewById(R.id.text_scan).getVisibility());
    }

    @Test
    public void unlockProblemFromTheServiceDialogIsReportedWithCodeOne() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_service).performClick();
        // The service dialog's unlock entry starts UnlockActivity, which the next line builds from
        // that started intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_kaisuo).performClick();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, nextStarted()).setup().get();
        assertFalse(unlock.findViewById(R.id.button_ok).isEnabled());
        scan(unlock, "201800100008");
        ((EditText) unlock.findViewById(R.id.edit_text)).setText("扫码后没有开锁");
        unlock.findViewById(R.id.button_ok).performClick();
        JSONObject report = report(1);
        // An unlock problem is reported with code 1 and the typed text as its mark.
        assertEquals("1", report.getString("fault_code"));
        assertEquals("201800100008", report.getString("bike_qr"));
        assertEquals("扫码后没有开锁", report.getString("mark"));
        waitFor(unlock::isFinishing);
    }

    @Test
    public void feedbackNeedsFiveCharactersAndSendsTheUploadedPhoto() throws Exception {
        login();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View ok = feedback.findViewById(R.id.button_ok);
        EditText text = feedback.findViewById(R.id.edit_feedback);
        assertFalse(ok.isEnabled());
        // Two characters enable the button, but submit refuses anything under five.
        text.setText("太慢");
        assertTrue(ok.isEnabled());
        int before = SERVER.reports().size();
        ok.performClick();
        assertEquals("请输入至少5个字", ShadowToast.getTextOfLatestToast());
        assertEquals(before, SERVER.reports().size());

        byte[] cropped = Files.readAllBytes(photo(feedback).toPath());
        // Waits for the latest dialog to close before submitting.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        text.setText("希望多投放车辆");
        ok.performClick();
        JSONObject report = report(1);
        // Feedback is reported with code 9.
        assertEquals("9", report.getString("fault_code"));
        assertEquals("希望多投放车辆", report.getString("mark"));
        assertArrayEquals(cropped, get(report.getString("url")));
        waitFor(feedback::isFinishing);
    }

    @Test
    public void typedNumberFromMainOpensUnlockingAndDeleteClearsIt() {
        ManualActivity manual = manual("main");
        type(manual, "123456789012");
        // Delete removes the last digit, leaving 11, so confirm toasts that the entry is
        // incomplete.
        manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        manual.findViewById(R.id.button_ok).performClick();
        assertEquals("请将信息填写完整后再试", ShadowToast.getTextOfLatestToast());
        // Typing 9 makes 12 digits again: 123456789019.
        type(manual, "9");
        manual.findViewById(R.id.button_ok).performClick();
        Intent riding = nextStarted();
        assertEquals(GetRidingRecordActivity.class.getName(), riding.getComponent().getClassName());
        assertEquals("123456789019", riding.getStringExtra("bike_qr"));
        assertTrue(manual.isFinishing());
    }

    @Test
    public void flashlightTogglesOnlyWhereTheDeviceHasOne() throws Exception {
        ManualActivity manual = manual("main");
        manual.findViewById(R.id.img_manual).performClick();
        // Without FEATURE_CAMERA_FLASH the tap only toasts, and the torch is not set.
        assertEquals("您的设备没有闪光灯!", ShadowToast.getTextOfLatestToast());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(manual).getParameters().getFlashMode());

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        manual.findViewById(R.id.img_manual).performClick();
        // With the feature on, taps alternate between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(manual).getParameters().getFlashMode());
        manual.findViewById(R.id.img_manual).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(manual).getParameters().getFlashMode());

        manual.findViewById(R.id.img_manual).performClick();       // torch on, then the screen is left
        Camera held = camera(manual);
        // Pausing the screen releases the camera it held.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(manual);
        assertTrue(shadowOf(held).isReleased());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(manual);
        manual.findViewById(R.id.img_manual).performClick();
        // After resume, the field holds a camera again and a tap turns its torch on.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(manual).getParameters().getFlashMode());
    }

    @Test
    public void scannedCodeFromMainOpensUnlockingAndManualKeepsTheCaller() throws Exception {
        Intent intent = new Intent(app(), ScanningActivity.class).putExtra("activity", "main");
        ScanningActivity scanning = startScanning(intent);
        // A blank frame decodes nothing, so the scanner stays open.
        shadowOf(camera(scanning)).invokePreviewCallback(frame(null));
        assertFalse(scanning.isFinishing());
        shadowOf(camera(scanning)).invokePreviewCallback(frame("201800100001"));
        Intent riding = nextStarted();
        assertEquals(GetRidingRecordActivity.class.getName(), riding.getComponent().getClassName());
        assertEquals("201800100001", riding.getStringExtra("bike_qr"));
        assertTrue(scanning.isFinishing());

        scanning = startScanning(intent);
        scanning.findViewById(R.id.button_manual).performClick();
        Intent manual = nextStarted();
        assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
        // The manual screen receives the scanner's caller, main, in its activity extra.
        assertEquals("main", manual.getStringExtra("activity"));
    }

    private static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** Opens the screen's scanner and shows the camera a QR code of the number. */
    private static void scan(Activity from, String code) throws Exception {
        from.findViewById(R.id.linear_scan).performClick();
        ScanningActivity scanning = startScanning(nextStarted());
        shadowOf(camera(scanning)).invokePreviewCallback(frame(code));
        // The scanner closes once it decodes the code, handing the number back to the screen.
        assertTrue(scanning.isFinishing());
    }

    private static ScanningActivity startScanning(Intent intent) {
        // Camera permission is granted before build, since the scanner opens the camera during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanningActivity.class, intent).setup().get();
    }

    private static ManualActivity manual(String from) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The activity extra names the screen that started it.
        return Robolectric.buildActivity(ManualActivity.class,
                new Intent(app(), ManualActivity.class).putExtra("activity", from)).setup().get();
    }

    private static void type(ManualActivity manual, String digits) {
        BickView bickView = manual.findViewById(R.id.bick_view);
        // Focus comes first; commitText then inserts the digits through the view's input
        // connection.
        bickView.requestFocus();
        bickView.onCreateInputConnection(new EditorInfo()).commitText(digits, 1);
    }

    private static Camera camera(Activity activity) throws Exception {
        // getDeclaredField searches only the runtime class, so mCamera must be declared there and
        // not in a superclass.
        Field field = activity.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /** A 640x480 NV21 preview frame, white, with the QR code of text (if any) in its luminance plane. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Starts fully white, chroma included.
        Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (qr.get(x, y)) {
                        // Offsets of 90 rows and 170 columns centre the 300×300 code in the frame.
                        nv21[(y + 90) * 640 + x + 170] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** Picks a photo in the album, crops it in Durban's screen and returns the file Durban wrote. */
    private static File photo(Activity activity) throws Exception {
        // The feedback image opens a chooser dialog; customer_haerbin in it starts the album pick
        // for a result.
        activity.findViewById(R.id.image_yijian).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.customer_haerbin).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Answers the pick with the file from picture().
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        // crop runs Durban's screen; parseResult lists the written paths, and the first is
        // returned.
        return new File(Durban.parseResult(crop(activity)).get(0));
    }

    /** The n-th fault report of the signed-in user, waiting for it. */
    private static JSONObject report(int n) {
        String pn = prefs().getUserPn("");
        ArrayList<JSONObject> mine = new ArrayList<>();
        waitFor(() -> {
            // The list is refilled on each poll, so repeated polls add no duplicates.
            mine.clear();
            for (JSONObject r : SERVER.reports()) {
                if (pn.equals(r.optString("pn"))) {
                    mine.add(r);
                }
            }
            return mine.size() >= n;
        });
        // n counts from 1, so the first report is index 0.
        return mine.get(n - 1);
    }

    private static byte[] get(String url) throws Exception {
        // A blocking GET that returns the whole body.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }
}
