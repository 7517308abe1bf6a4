/*
 * The icon and text follow the extras. The confirmation request posts the token and the stored
 * order id to the charge-callback endpoint from an OkHttp worker thread. Its result returns
 * through the Handler, which closes the loading dialog on the main thread and toasts either the
 * server's message or 已到账. The screen stays open either way until the back arrow closes it.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
 * 支付结果. Extras "imagepayment" (ok|no) and "textpayment". A paid order (ok) is confirmed to the
 * server with the order id PayDepositActivity/BalanceRechargeActivity stored.
 */
public class PaymentResultActivity extends BaseActivity {
    private ImageView imageBack;
    private ImageView imagePayment;
    private TextView textPayment;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_result);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        imagePayment = (ImageView) findViewById(R.id.image_payment);
        textPayment = (TextView) findViewById(R.id.text_payment);
        imageBack.setOnClickListener(this);

        // A missing textpayment extra gives null, which TextView shows as empty text.
        textPayment.setText(getIntent().getStringExtra("textpayment"));
        // Calling equals on the literal keeps a missing extra from throwing. Anything other than
        // ok, including null, shows the busy icon and sends nothing.
        if ("ok".equals(getIntent().getStringExtra("imagepayment"))) {
            imagePayment.setImageResource(android.R.drawable.presence_online);
            // The dialog exists before the request is enqueued; the Handler closes it when the
            // reply or the failure arrives.
            dialog = DialogUtils.createLoadingDialog(this, "加载中...");
            chargeCbThread();
        } else {
            imagePayment.setImageResource(android.R.drawable.presence_busy);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogUtils.closeDialog(dialog);
            // An error message with a null text only closes the dialog, and what 2 needs no
            // payload.
            if (msg.what == 1 && msg.obj != null) {
                Toast.makeText(PaymentResultActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Toast.makeText(PaymentResultActivity.this, "已到账", Toast.LENGTH_SHORT).show();
            }
        }
    };

    //充值回调: token, order_id
    private void chargeCbThread() {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ACCOUNT_CHARGECB;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            // The order id is read from preferences, where the payment screens stored it, so it
            // must be saved before this screen opens.
            jsonObj.put("order_id", PreferenceClass.getInstance(this).getOrderId(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        // Both callbacks run off the main thread, so they only send messages to the Handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("httpchargecb~~~~~~~", str);
                try {
                    JSONObject object = new JSONObject(str);
                    // Only the success state counts as credited; any other state shows the
                    // server's state_info.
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
