/*
 * Shows the user's wallet and routes to the deposit, refund, recharge, red-packet and
 * account-detail screens. When the activity is created, and again each time it restarts,
 * balanceThread posts the stored token to the balance endpoint. OkHttp runs the callback on a
 * background thread, which saves four amount strings into fields and posts message 2 to the
 * main-thread handler. That handler closes the loading dialog, shows the balance and switches the
 * deposit row between its pay and refund looks. Failures become message 1, which shows a toast.
 * The refund and deposit taps read the same fields, so they do nothing until a response has
 * arrived.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MyWalletActivity extends BaseActivity {
    private TextView textRed;
    //返回
    private ImageView imageBack;
    //我的红包
    private LinearLayout linearRed;
    //余额
    private TextView textBalance;
    //充值
    private TextView textRecharge;
    //退款
    private LinearLayout linearRefund;

    private TextView textWalletBottom;

    private TextView textWalletBottom2;

    private ImageView imageWalletBottom;
    //判断订金 缴纳还是退还
    private LinearLayout linearWalletBottom;
    //账户明细
    private LinearLayout linearAccountDetailed;

    /**
     * These four amounts are written on OkHttp's callback thread and read on the main thread. They
     * stay null until the first successful response.
     */
    private String realTotalAmount;//可用余额
    private String accountAmount;//账户余额
    private String depositAmount;//押金
    private String discountAmount;//优惠余额

    /**
     * Replaced by each reload, so the handler closes the dialog that belongs to the latest
     * request.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        initView();
    }

    //初始化view
    private void initView() {
        textRed = (TextView) findViewById(R.id.text_red);
        imageBack = (ImageView) findViewById(R.id.image_back);
        linearRed = (LinearLayout) findViewById(R.id.linear_red);

        textBalance = (TextView) findViewById(R.id.text_balance);//余额
        textRecharge = (TextView) findViewById(R.id.text_recharge);//充值
        linearRefund = (LinearLayout) findViewById(R.id.linear_refund);//退款的文本显示
        textWalletBottom = (TextView) findViewById(R.id.text_wallet_bottom);
        textWalletBottom2 = (TextView) findViewById(R.id.text_wallet_bottom2);

        imageWalletBottom = (ImageView) findViewById(R.id.image_wallet_bottom);

        linearWalletBottom = (LinearLayout) findViewById(R.id.linear_wallet_bottom);//跳转支付订金和退款 布局

        linearAccountDetailed = (LinearLayout) findViewById(R.id.linear_account_detailed);//账户详情


        imageBack.setOnClickListener(this);
        linearRed.setOnClickListener(this);
        textRecharge.setOnClickListener(this);
        linearRefund.setOnClickListener(this);
        linearWalletBottom.setOnClickListener(this);

        linearAccountDetailed.setOnClickListener(this);



        // The dialog exists before the request is sent, so both handler branches always have a
        // dialog to close.
        dialog = DialogUtils.createLoadingDialog(this,"加载中...");
        //系统可用余额(总钱)
        balanceThread();
    }

    //余额线程
    private void balanceThread(){

        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_BALANCE;



        JSONObject jsonObj = new JSONObject();

        try {
            // The token comes from preferences, with "" as the default. If the put throws, the
            // body is sent without a token.
            jsonObj.put("token",PreferenceClass.getInstance(this).getToken(""));
        }catch (Exception e){
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());


        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = client.newCall(request);
        // enqueue runs these callbacks off the main thread, so no view is touched here. Each
        // result is handed to the handler as a message instead.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1,"网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.e("http",responseText);

                try {
                    JSONObject object = new JSONObject(responseText);
                    // optString returns "" when "state" is absent, so a missing state goes to the
                    // failure branch, just like a non-OK one.
                    if (object.optString("state").equals(HttpURL.URL_ISOK)){
                        // If "data" is missing, getJSONObject throws a JSONException, which the
                        // catch below turns into the network-error toast.
                        object = object.getJSONObject("data");
                        // optString stores "" for any missing key rather than null, so a partial
                        // response still leaves every field non-null.
                        depositAmount = object.optString("deposit_amount");//押金
                        accountAmount = object.optString("account_amount");//账户余额
                        discountAmount = object.optString("discount_amount");//优惠余额
                        realTotalAmount = object.optString("real_total_amount");
                        // Sent only after all four fields are assigned, because message 2 reads
                        // them.
                        handler.sendEmptyMessage(2);

                    }else{
                        handler.obtainMessage(1,object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable replies are reported with the same text as a failed connection.
                    handler.obtainMessage(1,"网络异常").sendToTarget();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            //返回
            case R.id.image_back:
                finish();
                break;
            //账户明细
            case R.id.linear_account_detailed:
                //点击跳到账户明细界面
                Intent detailedIntent = new Intent(MyWalletActivity.this, AccountDetailedActivity.class);
                startActivity(detailedIntent);
                break;
            //我的红包
            case R.id.linear_red:
                Intent MyRedIntent = new Intent(MyWalletActivity.this, MyRedActivity.class);

                // Forwards whatever textRed currently displays as the "textred" extra.
                MyRedIntent.putExtra("textred", textRed.getText().toString());

                startActivity(MyRedIntent);
                break;
            //退款
            case R.id.linear_refund:
                // Until the balance has arrived there is nothing to refund yet.
                if (accountAmount == null) {
                    break;
                }
                Intent refundIntent = new Intent(MyWalletActivity.this, RefundActivity.class);
                // Integer division turns hundredths into whole units and drops the remainder. For
                // example, "12345" becomes "123", which is passed as the "realtotalamount" extra.
                refundIntent.putExtra("realtotalamount",""+Integer.parseInt(accountAmount)/100);
                startActivity(refundIntent);
                break;
            //缴纳/退还订金
            case R.id.linear_wallet_bottom:
                // Until the balance has arrived it is not known whether a deposit is paid.
                if (depositAmount == null) {
                    break;
                }

                // Only the exact string "0" counts as no deposit. Anything else opens the
                // refund-deposit screen, which matches the row style set by message 2.
                if(depositAmount.equals("0")){
                    //点击跳到缴纳订金界面
                    Intent intnetWei = new Intent(MyWalletActivity.this, PayDepositActivity.class);
                    startActivity(intnetWei);
                }else{
                    //点击跳到退还订金界面
                    Intent intentYi = new Intent(MyWalletActivity.this, DepositActivity.class);
                    startActivity(intentYi);
                }
                break;
            //充值
            case R.id.text_recharge:
                //点击跳到充值界面
                Intent BalanceIntent = new Intent(MyWalletActivity.this,BalanceRechargeActivity.class);
                startActivity(BalanceIntent);


                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning to this screen, for example after a recharge or a deposit payment, fetches the
        // amounts again so the display is current.
        dialog = DialogUtils.createLoadingDialog(this,"加载中...");
        //系统可用余额(总钱)
        balanceThread();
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
                        Toast.makeText(MyWalletActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    DialogUtils.closeDialog(dialog);
                    // Each part is divided by 100 separately before the two are added. For
                    // example, account "12345" and discount "500" give 123 + 5 = "128元".
                    textBalance.setText((Integer.parseInt(accountAmount)/100 + Integer.parseInt(discountAmount)/100)+"元");//余额真钱加优惠余额
                   // Deposit "0" gives the orange row that invites payment. Any other value gives
                   // the white row that offers a refund.
                   if(depositAmount.equals("0")){//判断是否有押金
                       textWalletBottom2.setText("缴纳押金");
                       textWalletBottom.setText(R.string.wallet_deposit_wei);
                       textWalletBottom.setTextColor(getResources().getColor(R.color.white));

                       imageWalletBottom.setBackgroundResource(R.drawable.image_deposit_wei);
                       linearWalletBottom.setBackgroundResource(R.color.orange);

                   }else{
                       textWalletBottom2.setText("退还押金");
                       textWalletBottom.setText(R.string.wallet_deposit_yi);
                       textWalletBottom.setTextColor(getResources().getColor(R.color.orange));

                       imageWalletBottom.setBackgroundResource(R.drawable.image_deposit_yi);
                       linearWalletBottom.setBackgroundResource(R.color.white);
                   }
                    break;

            }
        }
    };

}
