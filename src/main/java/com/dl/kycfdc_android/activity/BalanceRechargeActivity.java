/*
 * Lets the user choose one of two preset top-up amounts fetched from the server, or type a custom
 * whole-yuan amount, then creates an Alipay order and runs the Alipay SDK payment. onCreate shows
 * a loading dialog and calls getChargeThread; its OkHttp callback fills chargeAmount1/2 and
 * discount1/2, then posts message 3 so handler updates the views on the main thread. Tapping
 * image_ok checks the input, sets chargeAmount and calls chargeThread, whose reply stores
 * chargeToken and posts message 2 to start PayTask on a new thread. The payment result returns
 * through mHandler, which opens PaymentResultActivity or shows a toast. Amounts are kept in fen
 * and shown divided by 100; discount and chargeAmount are shared fields that are read when the
 * order is built.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.alipay.PayResult;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;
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

/**
 * 余额充值
 * 
 *
 */
public class BalanceRechargeActivity extends BaseActivity {
	private TextView text1, text1_1, text2, text2_2, text3, text4, text5, textTiShi, textJinE, textShuoMing,textQiTa, textQiTa2,textQiXing, textAgreement;
	private LinearLayout linear_1, linear_2, linearQiTa,linearQiXing;
	private EditText editQiTa;
	/**
	 * Bonus of the current selection. It is set from discount1 or discount2 by a preset tap, reset
	 * to 0 for the custom option, and added to pay_amount in chargeThread.
	 */
	private int discount = 0;// 优惠金额（单位：分），默认为0
	private int discount1 = 0;// 优惠金额（单位：分），默认为0
	private int discount2 = 0;// 优惠金额（单位：分），默认为0
	private int chargeAmount1 = 0;// 充值金额（单位：分）,默认为0
	private int chargeAmount2 = 0;// 充值金额（单位：分）,默认为0
	private int chargeAmount3 = 0;// 充值金额（单位：分）,默认为0
	private int chargeAmount4 = 0;// 充值金额（单位：分）,默认为0
	private int chargeAmount5 = 0;// 充值金额（单位：分）,默认为0
	/**
	 * Amount for the order. It is set by a preset tap, defaulted to chargeAmount1 by message 3, or
	 * parsed from editQiTa when image_ok is tapped.
	 */
	private int chargeAmount = 0;// 充值金额（单位：分）,默认为0
	private ImageView imageBack, imageOk;
	private Dialog dialog;
	/**
	 * Order string from the charge reply, passed unchanged to PayTask.payV2 in message 2.
	 */
	private String chargeToken;// alipay充值token
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_recharge);
		initView();
		// Created before the request starts so that handler can close it when message 1 or 3
		// arrives.
		dialog = DialogUtils.createLoadingDialog(this, "加载中...");
		getChargeThread();
	}

	private void initView() {
		text1 = (TextView) findViewById(R.id.text1);
		text1_1 = (TextView) findViewById(R.id.text1_1);
		text2 = (TextView) findViewById(R.id.text2);
		text2_2 = (TextView) findViewById(R.id.text2_2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);
		textTiShi = (TextView) findViewById(R.id.text_tishi);
		textJinE = (TextView) findViewById(R.id.text_jine);
		textShuoMing = (TextView) findViewById(R.id.text_shuoming);
		imageOk = (ImageView) findViewById(R.id.image_ok);
		textQiTa = (TextView) findViewById(R.id.text_qita);
		textQiTa2 = (TextView) findViewById(R.id.text_qita2);
		textQiXing = (TextView) findViewById(R.id.text_qixing);
		editQiTa = (EditText) findViewById(R.id.edit_qita);
		imageBack = (ImageView) findViewById(R.id.image_back);
		textAgreement = (TextView) findViewById(R.id.text_agreement);
		linear_1 = (LinearLayout) findViewById(R.id.linear_1);
		linear_2 = (LinearLayout) findViewById(R.id.linear_2);
		linearQiTa = (LinearLayout) findViewById(R.id.linear_qita);
		linearQiXing = (LinearLayout) findViewById(R.id.linear_qixing);
		linear_1.setOnClickListener(this);
		linear_2.setOnClickListener(this);
		linearQiTa.setOnClickListener(this);
		imageOk.setOnClickListener(this);
		imageBack.setOnClickListener(this);
		textShuoMing.setOnClickListener(this);
		textAgreement.setOnClickListener(this);
		editQiTa.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Copies the typed whole-yuan value into both the amount and ride-value labels with no
			// bonus, because choosing the custom option sets discount to 0. An empty field shows
			// 0元.
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !s.toString().equals("")) {
					textJinE.setText(Integer.parseInt(s.toString()) + "元");
					textQiXing.setText(Integer.parseInt(s.toString()) + "元");
				} else {
					textJinE.setText("0元");
					textQiXing.setText("0元");
				}
			}
		});
		String content = "可骑行范围请点击<font color='red'>《用车说明》</font>";
		textShuoMing.setText(Html.fromHtml(content));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.image_ok:
			// The field is visible only after linear_qita was chosen, so only the custom amount is
			// checked here. For a preset, chargeAmount was already set by the tap or by message 3.
			if (editQiTa.getVisibility() == View.VISIBLE) {
				if (!editQiTa.getText().toString().equals("")) {
					// The typed yuan value is compared in fen against the first preset. If
					// chargeAmount1 is 1000, typing 5 gives 500 < 1000 and shows the toast; typing
					// 10 passes and sets chargeAmount to 1000. The toast quotes text1, which shows
					// that preset in yuan.
					if (Integer.parseInt(editQiTa.getText().toString()) == 0 || Integer.parseInt(editQiTa.getText().toString()) * 100 < chargeAmount1) {
						Toast.makeText(BalanceRechargeActivity.this, "充值金额必须大于等于" + text1.getText().toString(), Toast.LENGTH_SHORT).show();
						return;
					}
					chargeAmount = Integer.parseInt(editQiTa.getText().toString()) * 100;
				} else {
					Toast.makeText(BalanceRechargeActivity.this, "请填写充值金额", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// A fresh dialog replaces the field, so the closeDialog call in message 1 or 2 closes
			// this one.
			dialog = DialogUtils.createLoadingDialog(this, "加载中...");
			chargeThread();
			break;
		case R.id.linear_1:
			chargeAmount = chargeAmount1;
			discount = discount1;
			// Each term is divided separately, which drops any fen below a yuan. Example: 5000 +
			// 1000 shows 60元.
			textQiXing.setText(chargeAmount / 100 + discount / 100 + "元");
			setTextBack(linearQiTa, linear_2, linear_1, false);
			break;
		case R.id.linear_2:
			chargeAmount = chargeAmount2;
			discount = discount2;
			textQiXing.setText(chargeAmount / 100 + discount / 100 + "元");
			setTextBack(linearQiTa, linear_1, linear_2, false);
			break;
		case R.id.linear_qita:
			// With no bonus, the order carries only the amount typed later. chargeAmount is not
			// changed here; image_ok sets it from the field.
			discount = 0;
			setTextBack(linear_1, linear_2, linearQiTa, true);
			textJinE.setText("0元");
			textQiXing.setText("0元");
			break;
		case R.id.text_agreement:// 《充值协议》
			// The page address and title go to WebActivity as extras.
			Intent intentAgreement = new Intent(BalanceRechargeActivity.this, WebActivity.class);
			intentAgreement.putExtra("activity_url", "https://www.bikerental.example/wc/amount.html");
			intentAgreement.putExtra("activity_title", "充值协议");
			startActivity(intentAgreement);
			break;
		case R.id.text_shuoming:// 《用车说明》
			Intent intentShuoMing = new Intent(BalanceRechargeActivity.this, WebActivity.class);
			intentShuoMing.putExtra("activity_url", "https://www.bikerental.example/wc/userInstructions/userInstructions.html");
			intentShuoMing.putExtra("activity_title", "用车说明");
			startActivity(intentShuoMing);
			break;
		}
	}

	/**
	 * Marks the third layout as selected and the other two as unselected. If showEdit is true, the
	 * custom field is shown and emptied. If false, it is hidden and the current chargeAmount is
	 * shown.
	 */
	private void setTextBack(LinearLayout unselected1, LinearLayout unselected2, LinearLayout selected, boolean showEdit) {
		unselected1.setBackgroundResource(R.drawable.image_zhifu_2);
		unselected2.setBackgroundResource(R.drawable.image_zhifu_2);
		selected.setBackgroundResource(R.drawable.image_zhifu_1);
		if (showEdit) {
			editQiTa.setVisibility(View.VISIBLE);
			editQiTa.setText("");
		} else {
			editQiTa.setVisibility(View.GONE);
			// Callers passing false set chargeAmount first, so the label shows the new preset.
			textJinE.setText(chargeAmount / 100 + "元");
		}
	}

	/**
	 * Created on the main thread, so network callbacks post here to touch views. Message 1 shows
	 * an error toast, 2 starts payment and 3 fills in the preset options. All three close the
	 * loading dialog.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				DialogUtils.closeDialog(dialog);
				if (msg.obj != null) {
					Toast.makeText(BalanceRechargeActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				DialogUtils.closeDialog(dialog);
				// Copied into a final local so the runnable can read it.
				final String orderInfo = chargeToken;
				// payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its
				// result map is posted to mHandler.
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						PayTask alipay = new PayTask(BalanceRechargeActivity.this);
						Map<String, String> result = alipay.payV2(orderInfo, true);
						Message msg = new Message();
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
				break;
			case 3:
				// If neither preset has a bonus, the bonus hint, the second custom label and the
				// ride-value row are hidden and the custom label uses larger text.
				if (discount1 <= 0 && discount2 <= 0) {
					textQiTa.setTextSize(14);
					textQiTa2.setVisibility(View.GONE);
					textTiShi.setVisibility(View.GONE);
					linearQiXing.setVisibility(View.GONE);
				} else {
					textQiTa.setTextSize(12);
					textQiTa2.setVisibility(View.VISIBLE);
					textTiShi.setVisibility(View.VISIBLE);
					linearQiXing.setVisibility(View.VISIBLE);
				}
				// Example: chargeAmount1 2000 with discount1 500 shows text1 as 20元 and text1_1 as
				// 充20元赠5元.
				if (discount1 > 0) {
					text1.setText(chargeAmount1 / 100 + "元");
					text1_1.setText("充" + chargeAmount1 / 100 + "元赠" + (discount1 / 100) + "元");
					text1_1.setVisibility(View.VISIBLE);
					text1.setTextSize(12);
				} else {
					text1.setText(chargeAmount1 / 100 + "元");
					text1_1.setVisibility(View.GONE);
					text1.setTextSize(14);
				}
				if (discount2 > 0) {
					text2.setText(chargeAmount2 / 100 + "元");
					text2_2.setText("充" + chargeAmount2 / 100 + "元赠" + (discount2 / 100) + "元");
					text2_2.setVisibility(View.VISIBLE);
					text2.setTextSize(12);
				} else {
					text2.setText(chargeAmount2 / 100 + "元");
					text2_2.setVisibility(View.GONE);
					text2.setTextSize(14);
				}
				// The first preset is the default. discount was already set to discount1 in the
				// reply callback, so the ride-value label shows their sum.
				chargeAmount = chargeAmount1;
				textQiXing.setText(chargeAmount / 100 + discount / 100 + "元");
				textJinE.setText(chargeAmount / 100 + "元");
				DialogUtils.closeDialog(dialog);
				break;
			}
		};
	};

	/**
	 * 获取充值金额列表
	 */
	private void getChargeThread() {
		String requestUrl = HttpURL.URL_COMM + HttpURL.URL_GETCHARGELIST;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("charge_type", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		OkHttpClient client = new OkHttpClient();
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
		Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
		Call call = client.newCall(request);
		// The callback runs on an OkHttp worker thread. It only writes fields and sends messages,
		// leaving all view changes to handler.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handler.obtainMessage(1, "网络异常").sendToTarget();
				discount = 0;
			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				String response = httpResponse.body().string();
				Log.e("getChargehttp", response);
				try {
					JSONObject js = new JSONObject(response);
					// Only a state equal to HttpURL.URL_ISOK counts as success. Any other state
					// shows the server's state_info text.
					if (js.optString("state").equals(HttpURL.URL_ISOK)) {
						js = js.getJSONObject("data");
						// Only the first two list entries are read. A list with fewer entries, or
						// an entry missing a key, throws JSONException and leads to the 网络异常
						// toast.
						JSONArray ja = js.getJSONArray("list");
						js = ja.getJSONObject(0);
						chargeAmount1 = js.getInt("real_price");
						discount1 = js.getInt("discount");
						js = ja.getJSONObject(1);
						chargeAmount2 = js.getInt("real_price");
						discount2 = js.getInt("discount");
						// The fields are written before message 3 is sent, so handler sees the new
						// values.
						discount = discount1;
						handler.sendEmptyMessage(3);
					} else {
						discount = 0;
						handler.obtainMessage(1, js.optString("state_info")).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					discount = 0;
					handler.obtainMessage(1, "网络异常").sendToTarget();
				}
			}
		});
	}

	/**
	 * 充值
	 */
	private void chargeThread() {
		String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ACCOUNT_CHARGE;
		JSONObject jsonObj = new JSONObject();
		try {
			// The saved login token is read from PreferenceClass.
			jsonObj.put("token", PreferenceClass.getInstance(BalanceRechargeActivity.this).getToken(""));
			// pay_amount is the charge plus the bonus, for example 5000 + 1000 = 6000, and the
			// bonus is also sent on its own.
			jsonObj.put("pay_amount", chargeAmount + discount);
			jsonObj.put("discount", discount);
			jsonObj.put("trade_type", 2);
			jsonObj.put("pay_channel", 1);// 1 aliPay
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
			public void onResponse(Call call, Response httpResponse) throws IOException {
				String response = httpResponse.body().string();
				Log.e("chargehttp", response);
				try {
					JSONObject js = new JSONObject(response);
					if (js.optString("state").equals(HttpURL.URL_ISOK)) {
						js = js.getJSONObject("data");
						chargeToken = js.getString("charge_token");
						orderId = js.getString("order_id");
						// The order id is saved to preferences before payment starts.
						PreferenceClass.getInstance(BalanceRechargeActivity.this).setOrderId(orderId);
						handler.sendEmptyMessage(2);
					} else {
						handler.obtainMessage(1, js.optString("state_info")).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(1, "网络异常").sendToTarget();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e("chargehttp", msg.obj.toString());
			// PayResult reads the status from the SDK's result map.
			PayResult payResult = new PayResult((Map<String, String>) msg.obj);

			String resultStatus = payResult.getResultStatus();
			Intent intent = new Intent(BalanceRechargeActivity.this, PaymentResultActivity.class);
			// 判断resultStatus 为9000则代表支付成功
			if (TextUtils.equals(resultStatus, "9000")) {
				intent.putExtra("imagepayment", "ok");
				intent.putExtra("textpayment", "支付成功");
				startActivity(intent);
				finish();
			} else if (TextUtils.equals(resultStatus, "6001")) {
				// "支付取消"
				Toast.makeText(BalanceRechargeActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
			} else {
				// "支付失败"
				intent.putExtra("imagepayment", "no");
				// Any status other than 9000 and 6001 is treated as a failure.
				intent.putExtra("textpayment", "支付失败");
				startActivity(intent);
				finish();
			}
		}

	};
}
