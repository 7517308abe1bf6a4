/*
 * Shows the user's paid deposit and sends a refund request for it. On open it posts the token to
 * the balance endpoint. The refund button posts the token with trade_type 1 to the refund
 * endpoint. Both requests go through post, whose OkHttp callback runs on a worker thread and
 * reports by sending messages to the Handler. The Handler closes the loading dialog and updates
 * the screen on the main thread.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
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
 * 退还押金. Loads the paid deposit and asks for its refund (trade_type 1).
 */
public class DepositActivity extends BaseActivity {
    private ImageView imageBack;
    private TextView textDeposit;
    private Button buttonRefund;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textDeposit = (TextView) findViewById(R.id.text_deposit);
        buttonRefund = (Button) findViewById(R.id.button_refund);
        imageBack.setOnClickListener(this);
        buttonRefund.setOnClickListener(this);

        // The dialog is created before the request, so it exists before any reply can be handled.
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
        amountThread();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.button_refund:
                // Each tap makes a new loading dialog and a new request, and the Handler closes
                // whichever dialog was created last.
                dialog = DialogUtils.createLoadingDialog(this, "加载中...");
                refundThread();
                break;
        }
    }

    /**
     * 1 toast msg.obj, 2 deposit loaded (msg.obj in fen), 3 refunded.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(DepositActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // The amount arrives as an integer in fen and is divided by 100 in integer
                    // arithmetic; e.g. 19900 shows 199元, and 19950 also shows 199元.
                    textDeposit.setText((Integer) msg.obj / 100 + "元");
                    break;
                case 3:
                    Toast.makeText(DepositActivity.this, "押金退还申请成功", Toast.LENGTH_SHORT).show();
                    // The toast is created before finish, so it stays visible after the screen
                    // closes.
                    finish();
                    break;
            }
        }
    };

    private void amountThread() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // true tells post to read deposit_amount from the reply and send message 2.
        post(HttpURL.URL_COMM + HttpURL.URL_USER_BALANCE, jsonObj, true);
    }

    private void refundThread() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            jsonObj.put("trade_type", 1);// 1 押金 2 余额
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false makes a successful reply send message 3, so the refund ends with the success toast
        // and finish.
        post(HttpURL.URL_COMM + HttpURL.URL_ACCOUNT_REFUND, jsonObj, false);
    }

    /**
     * Posts the JSON body; on "00" sends message 2 with data.deposit_amount (amount) or 3 (refund).
     */
    private void post(String url, JSONObject jsonObj, final boolean isAmount) {
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("httpdeposit~~~~~~~", str);
                try {
                    JSONObject object = new JSONObject(str);
                    // Any state other than the success code is shown as the server's state_info
                    // text, which optString gives as an empty string if the field is missing.
                    if (!object.optString("state").equals(HttpURL.URL_ISOK)) {
                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                    } else if (isAmount) {
                        // A reply without a data object, or with a deposit_amount the library
                        // cannot read as an int, throws JSONException and ends as the
                        // network-error toast.
                        handler.obtainMessage(2, object.getJSONObject("data").getInt("deposit_amount")).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }
}
