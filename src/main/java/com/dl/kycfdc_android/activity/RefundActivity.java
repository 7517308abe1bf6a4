/*
 * Shows the balance handed over in the intent and, on one tap, posts a refund request with the
 * stored token and trade_type 2. onClick opens the loading dialog and calls refundThread. The
 * OkHttp callback runs on a worker thread and only sends what 1 or 2 to handler. On the main
 * thread, handler closes the dialog, then either shows the error or confirms and closes the
 * screen.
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
 * 余额退款. Shows the balance passed by MyWalletActivity ("realtotalamount", whole yuan) and asks
 * for its refund (trade_type 2).
 */
public class RefundActivity extends BaseActivity {
    private ImageView imageBack;
    private TextView textAmount;
    private Button buttonRefund;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textAmount = (TextView) findViewById(R.id.text_amount);
        buttonRefund = (Button) findViewById(R.id.button_refund);
        // The extra is shown as it is; if it is missing, string concatenation shows "null元".
        textAmount.setText(getIntent().getStringExtra("realtotalamount") + "元");
        imageBack.setOnClickListener(this);
        buttonRefund.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.button_refund:
                // There is no input to check, so a tap goes straight to the request. The dialog is
                // set first so that handler can close it.
                dialog = DialogUtils.createLoadingDialog(this, "加载中...");
                refundThread();
                break;
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages are
     * handled there. what 1 shows msg.obj if present; what 2 confirms and closes the screen.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch, so any reply removes the loading dialog.
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(RefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Toast.makeText(RefundActivity.this, "退款申请成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    private void refundThread() {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ACCOUNT_REFUND;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            // Sent as a JSON number, not a string.
            jsonObj.put("trade_type", 2);// 1 押金 2 余额
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for no connection, a timeout or a cancelled call. An HTTP error status
                // comes through onResponse instead.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so it is called only once.
                String str = response.body().string();
                Log.e("httprefund~~~~~~~", str);
                try {
                    JSONObject object = new JSONObject(str);
                    // Only a state equal to HttpURL.URL_ISOK counts as success. Any other reply
                    // shows the server's state_info text.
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
}
