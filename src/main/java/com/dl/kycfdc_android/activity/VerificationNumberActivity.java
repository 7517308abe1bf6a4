/*
 * Lets the user switch the account to a new phone number. The number must match a mobile-number
 * pattern before a verification code is requested. The number, the 6-digit code and the stored
 * token are then posted to a user-update endpoint. Both requests run on OkHttp background threads
 * and report back only through the handler's message codes. initView, called from onCreate, must
 * run before any click, because every click path reads the views it looks up.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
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
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.tool.SendValidateButton;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;
import java.util.regex.Matcher;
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
 * 更换号码
 */
public class VerificationNumberActivity extends BaseActivity {
    private EditText editPn, editCode;
    private ImageView imageBack;
    private SendValidateButton btnCode;
    private Button buttonVerification;

    /**
     * Created on the main thread, so OkHttp callbacks, which run on background threads, post here
     * instead of touching views or starting activities themselves. Codes: 1 shows msg.obj as a
     * toast, 2 means the number was changed, 3 means a code was sent.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A null obj shows nothing. A reply without state_info reaches this case as an
                // empty string, because optString returns "" for a missing key, so it shows an
                // empty toast.
                case 1:
                    //显示提示信息
                    if (msg.obj != null) {
                        Toast.makeText(VerificationNumberActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // The stored nickname, token and phone are cleared, so the user must log in
                    // again under the new number. NEW_TASK together with CLEAR_TASK removes this
                    // activity and everything beneath it from the back stack.
                    PreferenceClass.getInstance(VerificationNumberActivity.this).setNickName("");
                    PreferenceClass.getInstance(VerificationNumberActivity.this).setToken("");
                    PreferenceClass.getInstance(VerificationNumberActivity.this).setUserPn("");
                    Intent intent = new Intent(VerificationNumberActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    break;
                case 3:
                    // The countdown starts only after the server confirms the send, so a failed
                    // request leaves the button ready to press again.
                    btnCode.startTickWork();
                    Toast.makeText(VerificationNumberActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_number);

        initView();
    }

    private void initView() {
        editPn = (EditText) findViewById(R.id.edit_pn);
        editCode = (EditText) findViewById(R.id.edit_code);
        imageBack = (ImageView) findViewById(R.id.image_back);
        btnCode = (SendValidateButton) findViewById(R.id.getcode_btn_register);
        buttonVerification = (Button) findViewById(R.id.button_verification);
        btnCode.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        buttonVerification.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.getcode_btn_register:
                String telStr = editPn.getText().toString().trim();
                // Matches 11 digits: a listed 3-digit prefix and then 8 more digits. For example,
                // "13812345678" matches. "15412345678" fails, because 15[^4,\D] accepts any digit
                // after 15 except 4.
                Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(14[7])|(18[0-9])|(17[0-9])|(19[0-9]|(16[0-9])))\\d{8}$");
                Matcher myNum = p.matcher(telStr);
                if (myNum.matches()) {
                    getCodeThread();
                } else Toast.makeText(VerificationNumberActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                break;
            case R.id.button_verification:
                // Only the lengths are checked here (11 and 6). The phone pattern used for the
                // code request is not applied again.
                if (editPn.getText().length() == 11 && editCode.getText().length() == 6) {
                    numberThread();
                } else {
                    Toast.makeText(VerificationNumberActivity.this, "输入信息有误", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 更换手机号线程
     */
    private void numberThread() {
        // The body carries the stored token, the number as typed (not trimmed) and the code under
        // "vc". If a put throws, the error is only logged and the request still goes out.
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_UPDATE;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(VerificationNumberActivity.this).getToken(""));
            jsonObj.put("phone_num", editPn.getText().toString());
            jsonObj.put("vc", editCode.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        final Request request = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once. A reply that is not JSON ends in the JSONException branch
                // and shows the network-error toast.
                String str = response.body().string();
                Log.e("http", str);
                try {
                    JSONObject object = new JSONObject(str);
                    // Only a state equal to HttpURL.URL_ISOK counts as success. Any other state
                    // shows the server's state_info text instead.
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }

    /**
     * 获取验证码线程
     */
    private void getCodeThread() {
        // Posts the trimmed number as "pn" together with a fixed type of 2. The same handler codes
        // report the outcome, with 3 on success.
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_CODE;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("pn", editPn.getText().toString().trim());
            jsonObj.put("type", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        final Request request = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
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
                        handler.sendEmptyMessage(3);
                    } else {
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
