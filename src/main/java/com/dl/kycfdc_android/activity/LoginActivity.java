/*
 * Signs the user in with a phone number and an SMS code. The code button checks the number against
 * a phone pattern and asks the server to send a code. The login button checks lengths and posts
 * the number and code. Both requests go through post, whose OkHttp callback sends messages to the
 * Handler. A login success saves the token and phone number and opens MainActivity; a sent code
 * starts the button's countdown.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.tool.SendValidateButton;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录（手机号 + 短信验证码）
 */
public class LoginActivity extends BaseActivity {
    private EditText editPn, editCode;
    private ImageView imageBack;
    private SendValidateButton btnCode;
    private Button buttonLogin;
    private Dialog dialog;

    // what 1: toast msg.obj; 2: login ok (obj = token); 3: code sent, start the countdown.
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message. A code request creates no new dialog, so dialog is whatever
            // the last login attempt left.
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    PreferenceClass.getInstance(LoginActivity.this).setToken(msg.obj.toString());
                    // The phone number is read from the field when the reply arrives, not when the
                    // request was sent.
                    PreferenceClass.getInstance(LoginActivity.this).setUserPn(editPn.getText().toString().trim());
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                    break;
                case 3:
                    // The countdown starts only after the server confirms the send, so a failed
                    // request leaves it off.
                    btnCode.startTickWork();
                    Toast.makeText(LoginActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        editPn = (EditText) findViewById(R.id.edit_pn);
        editCode = (EditText) findViewById(R.id.edit_code);
        imageBack = (ImageView) findViewById(R.id.image_back);
        btnCode = (SendValidateButton) findViewById(R.id.getcode_btn_register);
        buttonLogin = (Button) findViewById(R.id.button_login);
        imageBack.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.getcode_btn_register:
                // Same phone pattern as VerificationNumberActivity.
                if (Pattern.compile("^((13[0-9])|(15[^4,\\D])|(14[7])|(18[0-9])|(17[0-9])|(19[0-9]|(16[0-9])))\\d{8}$")
                        .matcher(editPn.getText().toString().trim()).matches()) {
                    // The pattern takes 11 digits starting with 13, 147, 15 with any third digit
                    // but 4, 16, 17, 18 or 19; e.g. 13812345678 passes and 15412345678 fails.
                    getCodeThread();
                } else Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                break;
            case R.id.button_login:
                // Only lengths are checked here: 11 characters for the phone and 6 for the code. A
                // 5-character code, for example, shows the input-error toast and sends nothing.
                if (editPn.getText().toString().trim().length() == 11 && editCode.getText().toString().trim().length() == 6) {
                    // The dialog is made before loginThread enqueues the call, so it exists before
                    // any reply is handled.
                    dialog = DialogUtils.createLoadingDialog(this, "登录中...");
                    loginThread();
                } else {
                    Toast.makeText(this, "输入信息有误", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 登录线程
     */
    private void loginThread() {
        JSONObject jsonObj = new JSONObject();
        try {
            // Both values are trimmed the same way as in the checks above, so the server receives
            // what was validated.
            jsonObj.put("pn", editPn.getText().toString().trim());
            jsonObj.put("vc", editCode.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(HttpURL.URL_COMM + HttpURL.URL_LOGIN, jsonObj, 2);
    }

    /**
     * 获取验证码线程
     */
    private void getCodeThread() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("pn", editPn.getText().toString().trim());
            jsonObj.put("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(HttpURL.URL_COMM + HttpURL.URL_CODE, jsonObj, 3);
    }

    /** Posts the body; "00" sends message okWhat (login: with data.token), else toasts state_info. */
    private void post(String url, JSONObject jsonObj, final int okWhat) {
        // Each call builds its own OkHttpClient and posts the JSON text as application/json in
        // UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("http", str);
                try {
                    JSONObject object = new JSONObject(str);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        // A success reply without data.token throws JSONException and ends as the
                        // network-error toast, so message 2 always carries a token.
                        Object token = okWhat == 2 ? object.getJSONObject("data").getString("token") : null;
                        handler.obtainMessage(okWhat, token).sendToTarget();
                    } else {
                        // The server's state_info becomes the toast; optString gives an empty
                        // string if it is absent.
                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }
}
