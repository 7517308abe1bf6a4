/*
 * Drives the login screen against the server. A fresh number gets a code that the server records,
 * and entering it signs in, opens the main screen and saves the number and a working token. A
 * number with an unknown prefix is refused. A wrong code leaves the user signed out and shows the
 * server's message.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void codeFromTheServerLogsInAndOpensTheMap() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String pn = newPhone();
        SettingsTest.type(login, R.id.edit_pn, pn);
        TextView getCode = login.findViewById(R.id.getcode_btn_register);
        getCode.performClick();
        // After a code request the button counts down from 60秒 and stays disabled.
        waitFor(() -> "60秒".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());
        // The code is the last SMS the server recorded for this number.
        SettingsTest.type(login, R.id.edit_code, SERVER.lastSmsCode(pn));
        login.findViewById(R.id.button_login).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(pn, prefs().getUserPn(""));
        // The saved token is accepted by the server.
        assertEquals("00", post("/user/getinfo", new JSONObject().put("token", prefs().getToken(""))).optString("state"));
    }

    @Test
    public void badNumberIsRefusedAndWrongCodeShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String pn = "154" + newPhone().substring(3);     // 1 + 10 digits, but no such prefix
        SettingsTest.type(login, R.id.edit_pn, pn);
        login.findViewById(R.id.getcode_btn_register).performClick();
        // The toast is read right after the tap, with no wait for any reply.
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());

        SettingsTest.type(login, R.id.edit_pn, newPhone());
        SettingsTest.type(login, R.id.edit_code, "123456");       // no code was sent to it
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs().getToken(""));
        assertFalse(login.isFinishing());
        // No code was ever recorded for the refused number.
        assertNull(SERVER.lastSmsCode(pn));
    }
}
