/*
 * Shows the scanned bike number and, on open, sends an unlock request over the static WebSocket
 * held by MainActivity.PlaceholderFragment. If that socket is absent, it toasts and closes at
 * once. Otherwise the screen stays open until the back arrow or setFinish closes it.
 */
package com.dl.kycfdc_android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dl.kycfdc_android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开锁中. Asks the server over the ride WebSocket to unlock the bike in the "bike_qr" extra.
 * MainActivity calls setFinish() when the server answers /socket/bike/use.
 */
public class GetRidingRecordActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so outside code reaches either a live instance or
	 * null.
	 */
	public static GetRidingRecordActivity getRidingRecordActivity;

	private ImageView imageBack;
	private TextView textBikeQr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_riding_record);
		getRidingRecordActivity = this;
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getRidingRecordActivity = null;
	}

	private void initView() {
		String bikeQr = getIntent().getStringExtra("bike_qr");
		imageBack = (ImageView) findViewById(R.id.image_back);
		textBikeQr = (TextView) findViewById(R.id.text_bike_qr);
		imageBack.setOnClickListener(this);
		textBikeQr.setText("车辆编号：" + bikeQr);

		if (MainActivity.PlaceholderFragment.myWebSocket != null) {
			try {
				// If the extra is missing, bikeQr is null and org.json's put drops the key, so
				// data goes out empty.
				JSONObject data = new JSONObject().put("bike_qr", bikeQr);
				JSONObject jsonObject = new JSONObject().put("url", "/socket/bike/use").put("type", 0)
						.put("seq", 1).put("data", data);
				MainActivity.PlaceholderFragment.myWebSocket.send(jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "网络连接已断开，请稍后再试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_back) {
			finish();
		}
	}

	public void setFinish() {
		finish();
	}
}
