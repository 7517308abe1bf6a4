/*
 * Reports an unlock problem for one bike. The bike code arrives through setUnlockView, which
 * ScanningActivity or ManualActivity reach through the static unlockActivity field. initView sets
 * that field and onDestroy clears it. Only a non-empty code enables the submit button. faultThread
 * then posts the token, the code, fault code "1" and the remark as JSON. Its worker-thread
 * callback hands the result to handler, which closes the loading dialog and then shows a toast or
 * closes the screen on the main thread.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 开锁问题上报. The bike code arrives through setUnlockView, called by ScanningActivity or
 * ManualActivity through the static reference below; the report goes out with fault_code "1".
 */
public class UnlockActivity extends BaseActivity {

	private Button buttonOk;
	private EditText editText;
	private ImageView imageBack;
	private TextView textScan;
	private LinearLayout linearScan;

	/**
	 * Set in initView and cleared in onDestroy. Screens that check it for null skip the call once
	 * this screen is gone.
	 */
	public static UnlockActivity unlockActivity;

	/**
	 * Stays empty until setUnlockView receives a non-empty code. button_ok checks it before
	 * sending.
	 */
	private String bickCode;

	private Dialog loadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		// Keeps the soft keyboard closed when the screen opens, even though it has a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unlockActivity = null;
	}

	private void initView() {
		bickCode = "";
		unlockActivity = this;

		textScan = (TextView) findViewById(R.id.text_scan);
		buttonOk = (Button) findViewById(R.id.button_ok);
		editText = (EditText) findViewById(R.id.edit_text);
		imageBack = (ImageView) findViewById(R.id.image_back);
		linearScan = (LinearLayout) findViewById(R.id.linear_scan);

		buttonOk.setOnClickListener(this);
		imageBack.setOnClickListener(this);
		linearScan.setOnClickListener(this);

		// Stays disabled until setUnlockView receives a non-empty code.
		buttonOk.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			// Checks the stored code, not the button state, before sending, and shows a hint when
			// no code has arrived yet.
			if (!bickCode.equals("")) {
				loadDialog = DialogUtils.createLoadingDialog(this, "加载中...");
				faultThread();
			} else {
				Toast.makeText(this, "请扫描车辆二维码或者手动输入正确编号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.image_back:
			finish();
			break;
		case R.id.linear_scan:
			Intent intentScanning = new Intent(this, ScanningActivity.class);
			// With "unlock", ScanningActivity hands its result to setUnlockView and closes itself.
			// This screen stays open underneath.
			intentScanning.putExtra("activity", "unlock");
			startActivity(intentScanning);
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before the switch, so every outcome removes the loading dialog.
			DialogUtils.closeDialog(loadDialog);
			switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						Toast.makeText(UnlockActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					Toast.makeText(UnlockActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 提交开锁问题: token, bike_qr, fault_code "1", mark
	 */
	private void faultThread() {
		String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BIKE_FAULTREPORT;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", PreferenceClass.getInstance(this).getToken(""));// 令牌
			jsonObject.put("bike_qr", bickCode);// 车辆编号
			jsonObject.put("fault_code", "1");// 故障代码
			// The remark is sent untrimmed and may be empty; only the bike code is required.
			jsonObject.put("mark", editText.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		OkHttpClient client = new OkHttpClient();
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, jsonObject.toString());
		Request request = new Request.Builder().url(requestUrl).post(body).build();
		Call call = client.newCall(request);
		// enqueue returns at once. Both callbacks run on an OkHttp worker thread, so they only
		// post to handler.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Reached for no connection, a timeout or a cancelled call. An HTTP error status
				// arrives in onResponse.
				handler.obtainMessage(1, "网络异常").sendToTarget();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// string() reads the whole body and closes it, so it is called only once.
				String str = response.body().string();
				Log.e("http~~~faultThread", str);
				try {
					JSONObject jsonObject = new JSONObject(str);
					// Only a state equal to HttpURL.URL_ISOK counts as submitted. Any other reply
					// shows state_info.
					if (jsonObject.optString("state").equals(HttpURL.URL_ISOK)) {
						handler.sendEmptyMessage(2);
					} else {
						handler.obtainMessage(1, jsonObject.optString("state_info")).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(1, "网络异常").sendToTarget();
				}
			}
		});
	}

	/**
	 * Same rules as IllegalParkingActivity.setillegalParkingView: an empty code hides the scan text,
	 * greys and disables the button and shows an error toast.
	 */
	public void setUnlockView(String code) {
		// code must not be null, because equals is called on it. It is not trimmed here, so a
		// string of spaces counts as a code.
		if (!code.equals("")) {
			bickCode = code;
			textScan.setText("车辆编号：" + code);
			textScan.setVisibility(View.VISIBLE);
			// Orange marks the button as ready; the else branch turns it gray.
			buttonOk.setBackgroundResource(R.color.orange);
			buttonOk.setEnabled(true);
		} else {
			textScan.setVisibility(View.GONE);
			buttonOk.setBackgroundResource(R.color.gray);
			buttonOk.setEnabled(false);
			Toast.makeText(this, "车辆编号有误", Toast.LENGTH_SHORT).show();
		}
	}
}
