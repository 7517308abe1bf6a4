/*
 * Runs the settings screen. It handles logout and opens the About page or web pages with the
 * deposit, recharge and user agreements. The activity is its own click listener, and onClick
 * dispatches by view id. Logout shows a loading dialog and posts the stored token. The OkHttp
 * callback turns the reply into message 2 on success or message 1 otherwise. Both branches of the
 * handler close the dialog. On success, or when the server answers with state "09", the stored
 * nickname, token and phone are cleared, the static socket state held by
 * MainActivity.PlaceholderFragment is reset, and LoginActivity opens as a fresh task.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;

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
 * 系统设置
 */
public class SystemSettingActivity extends BaseActivity {
    /**
     * Created when logout is clicked and closed by whichever handler branch answers the request.
     */
    private Dialog dialog;
    private ImageView imageBack;
    private Button buttonOut;
    private LinearLayout linearAbout, linearDeposit, linearRecharge, linearAgreement;
    /**
     * Starts as "" in initView. It is set only when the reply is not OK, and handler case 1 reads
     * it. A network failure leaves the earlier value in place.
     */
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        initView();
    }

    private void initView() {
        state = "";
        imageBack = findViewById(R.id.image_back);
        buttonOut = findViewById(R.id.button_out);
        linearAbout = findViewById(R.id.linear_about);
        linearDeposit = findViewById(R.id.linear_deposit);
        linearRecharge = findViewById(R.id.linear_recharge);
        linearAgreement = findViewById(R.id.linear_agreement);

        // Every listener here is the activity itself. onClick below tells the views apart by id.
        buttonOut.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        linearAbout.setOnClickListener(this);
        linearDeposit.setOnClickListener(this);
        linearRecharge.setOnClickListener(this);
        linearAgreement.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_out:
                // The dialog is shown before the request goes out so that it exists when the
                // handler closes it.
                dialog = DialogUtils.createLoadingDialog(this, "加载中...");
                outThread();
                break;
            case R.id.image_back:
                this.finish();
                break;
            case R.id.linear_about:
                Intent aboutIntent = new Intent(SystemSettingActivity.this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.linear_deposit:
                // Each agreement row opens the same WebActivity and passes the page address and
                // the screen title as the "activity_url" and "activity_title" extras.
                Intent extlainInent = new Intent(SystemSettingActivity.this, WebActivity.class);
                extlainInent.putExtra("activity_url", "https://www.rideapp.example/wc/deposit.html");
                extlainInent.putExtra("activity_title", "押金说明");
                startActivity(extlainInent);
                break;
            case R.id.linear_recharge:
                Intent rechargeInent = new Intent(SystemSettingActivity.this, WebActivity.class);
                rechargeInent.putExtra("activity_url", "https://www.rideapp.example/wc/userchange.html");
                rechargeInent.putExtra("activity_title", "充值协议");
                startActivity(rechargeInent);
                break;
            case R.id.linear_agreement:
                Intent agreementInent = new Intent(SystemSettingActivity.this, WebActivity.class);
                agreementInent.putExtra("activity_url", "https://www.rideapp.example/wc/UserAgree.html");
                agreementInent.putExtra("activity_title", "用户协议");
                startActivity(agreementInent);
                break;
        }
    }

    /**
     * Runs on the main thread, so it may close the dialog, show toasts and start activities for
     * the network callback.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    DialogUtils.closeDialog(dialog);
                    // The text is either the network-error message from onFailure or a parse
                    // error, or the server's state_info.
                    if (msg.obj != null) {
                        Toast.makeText(SystemSettingActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    // State "09" ends the session just as a successful logout does. Any other
                    // failed state only shows the toast and stays on this screen.
                    if (state.equals("09")) {
                        PreferenceClass.getInstance(SystemSettingActivity.this).setNickName("");
                        PreferenceClass.getInstance(SystemSettingActivity.this).setToken("");
                        PreferenceClass.getInstance(SystemSettingActivity.this).setUserPn("");
                        // isSeq is compared with null, so it is a boxed Boolean. It is set to
                        // false only when it already holds a value.
                        if (MainActivity.PlaceholderFragment.isSeq != null) {
                            MainActivity.PlaceholderFragment.isSeq = false;
                        }
                        if (MainActivity.PlaceholderFragment.myWebSocket != null) {
                            MainActivity.PlaceholderFragment.myWebSocket.close();
                            MainActivity.PlaceholderFragment.myWebSocket = null;
                        }
                        Intent intent = new Intent(SystemSettingActivity.this, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                        // Back from the login screen cannot return to logged-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                case 2:
                    DialogUtils.closeDialog(dialog);
                    PreferenceClass.getInstance(SystemSettingActivity.this).setNickName("");
                    PreferenceClass.getInstance(SystemSettingActivity.this).setToken("");
                    PreferenceClass.getInstance(SystemSettingActivity.this).setUserPn("");
                    // In this branch, isSeq and the socket are reset only when both are non-null.
                    if (MainActivity.PlaceholderFragment.isSeq != null && MainActivity.PlaceholderFragment.myWebSocket != null) {
                        MainActivity.PlaceholderFragment.isSeq = false;
                        MainActivity.PlaceholderFragment.myWebSocket.close();
                        MainActivity.PlaceholderFragment.myWebSocket = null;
                    }
                    Intent intent = new Intent(SystemSettingActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Sends the stored token. The reply is routed as follows: an OK state gives message 2, and any
     * other state is saved in state and gives message 1 with state_info. A network failure or a
     * parse error gives message 1 with the network-error text.
     */
    private void outThread() {
        final String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_OUT;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());

        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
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
                        handler.sendEmptyMessage(2);
                    } else {
                        // state is written before the message is sent, so the handler reads the
                        // new value when it runs.
                        state = object.optString("state");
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
