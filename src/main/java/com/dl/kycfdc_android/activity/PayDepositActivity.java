/*
 * Lets the user pay the deposit through Alipay. On creation, getChargeThread posts charge_type 2
 * to the charge-list endpoint and keeps the first entry's price in chargeAmount, which message 3
 * then displays. Tapping OK calls chargeThread, which posts the token, amount, trade type and
 * channel. From the response it keeps charge_token and order_id and saves the order id to
 * preferences. Message 2 then runs Alipay's PayTask on a new thread with that token. The result
 * reaches mHandler, which opens the payment-result screen or shows a cancel toast. Message 1
 * reports errors. A charge is only sent after a price has loaded.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.alipay.PayResult;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDepositActivity extends BaseActivity {
    private ImageView imageOk;
    //返回image
    private ImageView imageBack;
    private Dialog dialog;
    //金额
    private int chargeAmount;

    private TextView textExplain;//押金说明

    private TextView textChargeAmount;//动态充值金额

    /**
     * The order string passed to PayTask.payV2. It is set only by a successful chargeThread
     * response.
     */
    private String chargeToken;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_deposit);
        initView();
    }


    //初始化事件
    private void initView() {
        imageOk = (ImageView) findViewById(R.id.image_ok);
        imageBack = (ImageView) findViewById(R.id.image_back);
        textExplain = (TextView) findViewById(R.id.text_explain);//押金说明


        textChargeAmount = (TextView) findViewById(R.id.text_charge_amount);//动态充值金额

        imageOk.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        textExplain.setOnClickListener(this);

        // Created before the price request so that message 3 or message 1 can close it.
        dialog = DialogUtils.createLoadingDialog(this,"加载中...");
        getChargeThread();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tap creates a fresh dialog, which the handler closes when this request's
            // message arrives.
            case R.id.image_ok:
                //押金
                dialog = DialogUtils.createLoadingDialog(this,"加载中...");
                // Without a loaded price the tap loads it again instead of charging 0.
                if (chargeAmount == 0) {
                    getChargeThread();
                } else {
                    chargeThread();
                }
                break;
            case R.id.image_back:
                //返回
                finish();
                break;
            case R.id.text_explain:
                //跳转网络界面显示押金说明
                Intent extlainInent = new Intent(PayDepositActivity.this,WebActivity.class);
                // The fixed page address and title reach WebActivity through the "activity_url"
                // and "activity_title" extras.
                extlainInent.putExtra("activity_url","https://www.wallet-app.example/wc/deposit.html");
                extlainInent.putExtra("activity_title","押金说明");
                startActivity(extlainInent);
                break;
        }
    }
    //获取押金金额接口请求
    private void getChargeThread(){

        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_GETCHARGELIST;



        JSONObject jsonObj = new JSONObject();

        try {
            // Asks for the list with charge_type 2. Only the first entry's price is used.
            jsonObj.put("charge_type",2);
        }catch (Exception e){
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());


        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1,"网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.e("getChargehttp",responseText);

                try {
                    JSONObject object = new JSONObject(responseText);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)){
                        object = object.getJSONObject("data");
                        JSONArray list = object.getJSONArray("list");
                        // An empty list makes getJSONObject(0) throw. The catch then shows the
                        // network-error toast, and chargeAmount stays 0, so the next OK tap
                        // reloads the price instead of paying.
                        object = list.getJSONObject(0);
                        // getInt throws if "price" is missing or not a number, which leads to the
                        // same error path.
                        chargeAmount = object.getInt("price");
                        handler.sendEmptyMessage(3);

                    }else{
                        handler.obtainMessage(1,object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1,"网络异常").sendToTarget();
                }
            }
        });
    }

    //动态押金充值--------接口
    private void chargeThread(){

        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ACCOUNT_CHARGE;



        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("token",PreferenceClass.getInstance(this).getToken(""));
            // Sends the price last loaded by getChargeThread. onClick does not charge while the
            // field is still 0.
            jsonObj.put("pay_amount",chargeAmount);//金额
            jsonObj.put("trade_type",1);//押金
            jsonObj.put("pay_channel",1);//支付宝
        }catch (Exception e){
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());


        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1,"网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.e("chargehttp",responseText);

                try {
                    JSONObject object = new JSONObject(responseText);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)){
                        object = object.getJSONObject("data");

                        // If either key is missing, getString throws and no payment is started.
                        chargeToken = object.getString("charge_token");//支付宝签名的地方
                        orderId = object.getString("order_id");
                        // Saving the order id in preferences keeps it available after this
                        // activity finishes.
                        PreferenceClass.getInstance(PayDepositActivity.this).setOrderId(orderId);

                        // Sent only after chargeToken is set, because message 2 hands it to
                        // Alipay.
                        handler.sendEmptyMessage(2);



                    }else{
                        handler.obtainMessage(1,object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1,"网络异常").sendToTarget();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    DialogUtils.closeDialog(dialog);
                    if(msg.obj != null){
                        Toast.makeText(PayDepositActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2://动态充值
                    DialogUtils.closeDialog(dialog);

                    // Copied into a final local so the pay thread uses the token from this
                    // response, even if a later tap overwrites the field.
                    final String orderInfo = chargeToken;   // 订单信息

                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // payV2 blocks its thread until the Alipay flow ends and returns the
                            // result as a map. Passing true asks the SDK to show its own loading
                            // indicator.
                            PayTask alipay = new PayTask(PayDepositActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Message msg = new Message();
                            msg.obj = result;
                            // The pay thread cannot touch views, so the result map goes to
                            // mHandler on the main thread.
                            mHandler.sendMessage(msg);
                        }
                    };
                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                  break;
                case 3:
                    // Shown in yuan with the cents kept: 9900 shows "99" and 9950 "99.5".
                    textChargeAmount.setText(new DecimalFormat("#.##").format(chargeAmount/100.0));
                    DialogUtils.closeDialog(dialog);//关闭loading
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            Intent intent = new Intent(PayDepositActivity.this,PaymentResultActivity.class);
            // On success, the result screen opens with "ok", and this activity finishes so Back
            // does not return to it.
            if (TextUtils.equals(resultStatus, "9000")) {
                intent.putExtra("imagepayment","ok");
                intent.putExtra("textpayment","支付成功");
                startActivity(intent);
                finish();
            } else {
                // 6001 为支付取消，其余视为支付失败
                if (TextUtils.equals(resultStatus, "6001")){
                    // On cancel, the user stays here. Tapping OK again creates a new order, since
                    // chargeAmount is already non-zero.
                    Toast.makeText(PayDepositActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                } else {
                    // Every status other than success or cancel, including an empty one, opens the
                    // result screen with "no" and finishes this activity.
                    intent.putExtra("imagepayment","no");
                    intent.putExtra("textpayment","支付失败");
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

}
