/*
 * Shows a list of promotional activities fetched from the server. initView builds an empty list
 * and its adapter, starts the request in activityThread and then creates the loading dialog. The
 * OkHttp callback parses each entry into a new list off the main thread and posts it as message 2,
 * or posts message 1 with error text. handler appends the rows, shows the no-data panel if the
 * list is still empty, closes the dialog, and then refreshes the adapter or shows a toast.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.adapter.BickActivityAdapter;
import com.dl.kycfdc_android.bean.BickActivityBean;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class BickActivityActivity extends BaseActivity{
	/**
	 * The same instance is held by the adapter, and it is only changed in handler on the main
	 * thread.
	 */
	private List<BickActivityBean> listData;
	private BickActivityAdapter bickActivityAdapter;
	private ListView xlistview;
	private ImageView imageBack;
	private LinearLayout linearNoData;
	private BickActivityBean bickActivityBean;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bick_activity);
		initView();
	}

	private void initView() {
		listData = new ArrayList<>();
		bickActivityAdapter = new BickActivityAdapter(BickActivityActivity.this, listData);
		imageBack = (ImageView) findViewById(R.id.image_back);
		xlistview = (ListView) findViewById(R.id.xlistview);
		linearNoData = (LinearLayout) findViewById(R.id.linear_no_data);
		imageBack.setOnClickListener(this);
		xlistview.setAdapter(bickActivityAdapter);
		// The request starts before the dialog exists. This works because its reply is handled
		// through the main-thread message queue only after onCreate has returned and dialog has
		// been set.
		activityThread();
		dialog = DialogUtils.createLoadingDialog(this, "加载中...");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取优惠活动信息
	 */
	private void activityThread() {
		String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ACTIVITY_QUERY;
		OkHttpClient client = new OkHttpClient();
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		// The request is posted with an empty body.
		RequestBody requestBody = RequestBody.create(JSON, "");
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
				Log.e("httpactivity", response);
				try {
					JSONObject js = new JSONObject(response);
					if (js.optString("state").equals(HttpURL.URL_ISOK)) {
						js = js.getJSONObject("data");
						// getString returns the JSON text whether list is an array or a string
						// that holds one, and that text is then parsed as an array.
						JSONArray ja = new JSONArray(js.getString("list"));
						List<BickActivityBean> rows = new ArrayList<>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject json = (JSONObject) ja.get(i);
							bickActivityBean = new BickActivityBean();
							// Every field is required. One missing field throws, the toast shows
							// 网络异常, and no entry of the reply is shown.
							bickActivityBean.setActivity_url(json.getString("activity_url"));
							bickActivityBean.setActivity_desc(json.getString("activity_desc"));
							bickActivityBean.setActivity_image(json.getString("activity_image"));
							bickActivityBean.setActivity_title(json.getString("activity_title"));
							bickActivityBean.setActivity_end_time(json.getString("activity_end_time"));
							// listData is the list the adapter holds. These rows join it on the
							// main thread when message 2 notifies the adapter.
							rows.add(bickActivityBean);
						}
						// A reply with an empty list still sends message 2, so the no-data panel
						// appears.
						handler.obtainMessage(2, rows).sendToTarget();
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
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Rows are appended before the size check, so the panel reflects the new rows. Message
			// 1 also runs the check, so a failed first load shows the panel.
			if (msg.what == 2) {
				listData.addAll((List<BickActivityBean>) msg.obj);
			}
			if (listData.size() == 0) {
				linearNoData.setVisibility(View.VISIBLE);
			} else {
				linearNoData.setVisibility(View.GONE);
			}
			DialogUtils.closeDialog(dialog);
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					Toast.makeText(BickActivityActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// Makes the ListView redraw from listData after the rows are added.
				bickActivityAdapter.notifyDataSetInvalidated();
				break;
			}
		};
	};
}
