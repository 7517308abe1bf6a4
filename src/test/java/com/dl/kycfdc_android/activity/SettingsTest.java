/*
 * Drives the personal and system settings screens under Robolectric against the test server
 * reached through the base class. Each change is checked both on screen and through the server's
 * /user/getinfo answer. Each screen is built from the intent the previous click started, and
 * asynchronous results are awaited with waitFor. The logout helpers share one check: the login
 * screen must open as a fresh task, and the stored token, phone number and nickname must all be
 * empty. text and type are package-visible so other tests in this package can read and fill
 * TextViews.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.koushikdutta.async.http.WebSocket;
import com.yanzhenjie.durban.Durban;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The mode is set on the class, so it holds for every test here, including those that draw no
 * pictures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)      // Durban decodes and writes real pictures
public class SettingsTest extends AppTestBase {

    @Test
    public void nicknameIsSavedAndShownOnReturn() throws Exception {
        // The token is kept so the server's record can be queried directly instead of trusting
        // only what the screen shows.
        String token = login();
        ActivityController<PersonalSettingActivity> personal = Robolectric.buildActivity(PersonalSettingActivity.class).setup();
        // A fresh login has no nickname, so the row shows its placeholder text until one is saved.
        assertEquals("未设置", text(personal.get(), R.id.text_nick_name));
        personal.get().findViewById(R.id.linear_nick_name).performClick();
        // The nickname screen is built from the intent the click started, so it receives whatever
        // extras the personal screen put on it.
        SettingNickNameActivity nick = Robolectric.buildActivity(SettingNickNameActivity.class, nextStarted()).setup().get();
        // Saving with the field still empty must only raise a toast and leave the screen open.
        nick.findViewById(R.id.button_save).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        type(nick, R.id.edit_nick_name, "阿骑");
        nick.findViewById(R.id.button_save).performClick();
        // The save goes through the server asynchronously, and the screen finishes only after it
        // succeeds, so the server is queried only after that.
        waitFor(nick::isFinishing);
        assertEquals("阿骑", getinfo(token).getString("nick_name"));
        // Cycling the still-living personal screen through pause, stop, restart and resume proves
        // that the name is re-read when the user returns, not only at creation.
        personal.pause().stop().restart().resume();
        assertEquals("阿骑", text(personal.get(), R.id.text_nick_name));
    }

    @Test
    public void avatarGoesThroughCroppingToTheServerAndTheDrawer() throws Exception {
        String token = login();
        PersonalSettingActivity personal = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        // camera, preview, crop, upload
        personal.findViewById(R.id.linear_portrait).performClick();
        // This dialog option is the one that starts the camera, as the next lines check.
        ShadowDialog.getLatestDialog().findViewById(R.id.customer_dalian).performClick();
        IntentForResult camera = shadowOf(personal).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 300x200 bitmap in the "data" extra is the thumbnail form of a camera result, returned
        // when no output file was requested.
        shadowOf(personal).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data",
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        preview(personal);
        // preview and crop step the screen through its preview and crop screens, and the crop
        // result is parsed to the cropped file path.
        File cropped = new File(Durban.parseResult(crop(personal)).get(0));

        // The upload runs in the background, and pic_url is empty until the server has stored the
        // new picture.
        waitFor(() -> !getinfo(token).getString("pic_url").isEmpty());
        String url = getinfo(token).getString("pic_url");
        // The bytes served at the url must equal the cropped file exactly, so nothing may
        // re-encode the picture between cropping and upload.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()),
                new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building the main screen makes the drawer fetch the user's data, and the wait ends once
        // the stored picture url matches the server's.
        waitFor(() -> url.equals(prefs().getPicUrl("")));
    }

    @Test
    public void numberChangeNeedsTheNewNumbersCodeAndLogsOut() throws Exception {
        login();
        // A non-empty nickname lets the logout check prove that the stored values were really
        // cleared.
        prefs().setNickName("阿骑");
        PersonalSettingActivity personal = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        personal.findViewById(R.id.linear_number).performClick();
        SettingNumberActivity number = Robolectric.buildActivity(SettingNumberActivity.class, nextStarted()).setup().get();
        String pn = prefs().getUserPn("");
        // The number is masked by keeping the first three and the last four characters of an
        // 11-digit number, for example 13812345678 shows as 138****5678.
        assertEquals(pn.substring(0, 3) + "****" + pn.substring(7), text(number, R.id.text_number));
        number.findViewById(R.id.button_change).performClick();
        VerificationNumberActivity verify = Robolectric.buildActivity(VerificationNumberActivity.class, nextStarted()).setup().get();

        // This number fails the format check, so the toast appears and no code is sent.
        type(verify, R.id.edit_pn, "15412345678");
        verify.findViewById(R.id.getcode_btn_register).performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        String newPn = newPhone();
        type(verify, R.id.edit_pn, newPn);
        verify.findViewById(R.id.getcode_btn_register).performClick();
        // Waiting for both conditions ensures that a code was recorded for this number and that
        // the button has begun its countdown, so the code typed next is the one just sent.
        waitFor(() -> SERVER.lastSmsCode(newPn) != null && text(verify, R.id.getcode_btn_register).equals("60秒"));
        type(verify, R.id.edit_code, SERVER.lastSmsCode(newPn));
        verify.findViewById(R.id.button_verification).performClick();
        // A successful number change ends the session the same way a logout does.
        assertLoggedOutToLogin();
    }

    @Test
    public void realNameNeedsAnEighteenCharacterId() throws Exception {
        String token = login();
        RealNameActivity realName = Robolectric.buildActivity(RealNameActivity.class).setup().get();
        type(realName, R.id.edit_name, "张三");
        // A 14-character id must be refused and the screen must stay open.
        type(realName, R.id.edit_id_num, "21020219900101");
        realName.findViewById(R.id.button_submit).performClick();
        // The toast is awaited rather than read at once, because the refusal may arrive after the
        // submit has returned.
        waitFor(() -> "身份证号格式错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(realName.isFinishing());
        // 18 characters, the last of which may be X, pass the check.
        type(realName, R.id.edit_id_num, "21020219900101123X");
        realName.findViewById(R.id.button_submit).performClick();
        waitFor(realName::isFinishing);
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertEquals("-2", getinfo(token).getString("auth_status"));     // next gate: no balance
    }

    @Test
    public void logoutEndsTheSessionAlsoWhenTheServerNoLongerKnowsTheToken() throws Exception {
        String token = login();
        prefs().setNickName("阿骑");
        // A one-element array lets the proxy's lambda set the flag.
        boolean[] closed = {false};
        MainActivity.PlaceholderFragment.isSeq = true;
        // The proxy implements WebSocket and records in closed[0] whether close was called. Logout
        // must close the socket and then clear the static field.
        MainActivity.PlaceholderFragment.myWebSocket = (WebSocket) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebSocket.class}, (proxy, method, args) -> closed[0] |= method.getName().equals("close"));
        logout();
        assertTrue(closed[0]);
        assertNull(MainActivity.PlaceholderFragment.myWebSocket);
        // After logout the server reports state "09" for the old token.
        assertEquals("09", getinfo(token).getString("state"));

        // The new token is logged out on the server first, so the next logout runs with a token
        // the server rejects. It must still clear local data, open login and show the
        // expired-login toast.
        post("/auth/logout", new JSONObject().put("token", login()));        // from another device
        logout();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPagesOpenTheirDocumentsAndAbout() {
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        // Each row holds the view id to click, the expected page title and the file name the page
        // url must end with.
        Object[][] pages = {{R.id.linear_deposit, "押金说明", "deposit.html"}, {R.id.linear_recharge, "充值协议", "userchange.html"},
                {R.id.linear_agreement, "用户协议", "UserAgree.html"}};
        for (Object[] page : pages) {
            settings.findViewById((Integer) page[0]).performClick();
            Intent web = nextStarted();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(page[1], web.getStringExtra("activity_title"));
            // Only the end of the url is checked, so the test does not depend on the server's
            // host.
            assertTrue(web.getStringExtra("activity_url").endsWith("/wc/" + page[2]));
        }
        settings.findViewById(R.id.linear_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().get();
        assertEquals("版本号：V1.0", text(about, R.id.text_version));
    }

    private static void logout() {
        // A new system settings screen is built for each logout, so the helper can be called
        // repeatedly within one test.
        Robolectric.buildActivity(SystemSettingActivity.class).setup().get().findViewById(R.id.button_out).performClick();
        assertLoggedOutToLogin();
    }

    private static void assertLoggedOutToLogin() {
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must match exactly, so any additional flag on the login intent fails the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // With "" as every default, the joined string is empty only when all three values were
        // removed or are empty.
        assertEquals("", prefs().getToken("") + prefs().getUserPn("") + prefs().getNickName(""));
    }

    private static JSONObject getinfo(String token) throws Exception {
        JSONObject answer = post("/user/getinfo", new JSONObject().put("token", token));
        // Answers without "data", such as error answers, are returned whole, so a later getString
        // on a missing key throws JSONException.
        return answer.has("data") ? answer.getJSONObject("data") : answer;
    }

    static String text(Activity activity, int id) {
        // The id must belong to a TextView or one of its subclasses, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
