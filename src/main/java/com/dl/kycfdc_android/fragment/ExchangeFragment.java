/*
 * Lets the user redeem a code typed into a text field. A button click sends the non-empty text
 * with the stored token as a JSON POST. The OkHttp callback runs off the main thread and reduces
 * the reply to message 1 with text to show, or to message 2 for success. The handler turns these
 * into a toast and clears the field on success. Nothing is kept between requests.
 */
package com.dl.kycfdc_android.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeFragment extends Fragment implements View.OnClickListener {
	private LinearLayout drawerLay;
	private EditText editExchange;
	private Button buttonExchange;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		drawerLay = (LinearLayout) inflater.inflate(
				R.layout.fragment_exchange, container, false);
		initView(drawerLay);
		return drawerLay;
	}
	
	private void initView(View drawerLay) {
		editExchange=(EditText)drawerLay.findViewById(R.id.edit_exchange);
		buttonExchange=(Button)drawerLay.findViewById(R.id.button_exchange);
		buttonExchange.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_exchange://兑换
			// Only an empty field is refused; text of spaces alone counts as a code and is sent as
			// typed.
			if(editExchange.getText().length()>0){
				exchangeThread(editExchange.getText().toString());
			}
			else{
				Toast.makeText(getActivity(), "请填写兑换码！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply that comes after the fragment has left its activity has nothing to show.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// The text is either the server's state_info or the fixed network-error message
				// from the callback.
				if(msg.obj!=null){
					Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// The field is cleared only on success, so after a failure the code stays for the
				// user to correct or send again.
				editExchange.setText("");
				Toast.makeText(getActivity(), "兑换成功！", Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};
	
	/**
	 * 兑换
	 */
	private void exchangeThread(String code) {
			final String requestUrl=HttpURL.URL_COMM + HttpURL.URL_EXCHANGECODE;
			JSONObject jsonObj=new JSONObject();
			try {
				jsonObj.put("token", PreferenceClass.getInstance(getActivity()).getToken(""));
				jsonObj.put("code", code);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A fresh client is made for each click. enqueue returns at once and the callbacks
			// below run on an OkHttp thread, so they report only through the handler.
			OkHttpClient client = new OkHttpClient();
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
			Request request = new Request.Builder()
			.url(requestUrl)  //url
			.post(requestBody)//传递请求体
			.build();
			Call call = client.newCall(request);
			call.enqueue(new okhttp3.Callback(){

				@Override
				public void onFailure(Call call, IOException e) {
					handler.obtainMessage(1, "网络异常").sendToTarget();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String str=response.body().string();
					Log.e("http",str);
					try {
						JSONObject object=new JSONObject(str);
						// Success depends only on the state field matching HttpURL.URL_ISOK; no
						// other data from the reply is used.
						if(object.optString("state").equals(HttpURL.URL_ISOK)){
							handler.sendEmptyMessage(2);
						}
						else{
							handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
						}
					} catch (JSONException e) {
						// A reply that is not JSON is reported with the same text as a connection
						// failure.
						e.printStackTrace();
						handler.obtainMessage(1, "网络异常").sendToTarget();
					}
				}
			});
	}
}
