/*
 * Shows the user's coupons as a paged list that grows on pull-up and starts over on pull-down.
 * Each load posts the stored token, the current page and a page size of 10 through OkHttp. The
 * callback, on a background thread, turns a good reply into CouponBean rows, or the reply into an
 * error text, and hands the result to the handler. The handler appends the rows, toggles the
 * empty-state layout, closes the loading dialog and ends the pull state. The page field is shared
 * between request building and the handler, which steps it back after a failed page.
 */
package com.dl.kycfdc_android.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.adapter.CouponAdapter;
import com.dl.kycfdc_android.bean.CouponBean;
import com.dl.kycfdc_android.tool.CustomDate;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;
import com.dl.kycfdc_android.view.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends Fragment implements XListView.IXListViewListener {
	private LinearLayout drawerLay;
	private List<CouponBean> listData;
	private CouponBean couponBean;
	private String txtShowDate;
	private XListView xlistview;
	private CouponAdapter couponAdapter;
	/**
	 * The 1-based page the next request asks for. onRefresh resets it to 1 and onLoadMore raises
	 * it by one, so after three pull-ups the request carries page 4.
	 */
	private int page=1;
	/**
	 * A new loading dialog replaces this on every request, and the handler closes whichever dialog
	 * the field holds when a reply arrives.
	 */
	private Dialog dialog;
	private LinearLayout linearNoData;//无数据显示的布局
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		drawerLay = (LinearLayout) inflater.inflate(
				R.layout.fragment_coupon, container, false);
		initView(drawerLay);
		return drawerLay;
	}
	
	@SuppressWarnings("deprecation")
	private void initView(View view) {
		listData=new ArrayList<CouponBean>();
		txtShowDate = new CustomDate().getDate();
		couponAdapter=new CouponAdapter(getActivity(), listData);
		xlistview=(XListView)view.findViewById(R.id.xlistview);
		linearNoData=(LinearLayout)view.findViewById(R.id.linear_no_data);//无数据
		xlistview.setPullLoadEnable(true);//设置上拉加载可用
		xlistview.setAdapter(couponAdapter);
		xlistview.setXListViewListener(this);//设置事件监听接口
		couponThread();
		dialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");//加载对话框
	}
	
	@Override
	public void onRefresh() {
		// The list is cleared and the adapter told at once.
		listData.clear();
		couponAdapter.notifyDataSetChanged();
		// The page is reset before couponThread reads it, so the request asks for the first page,
		// and the reply fills a list that was just emptied instead of adding to old rows.
		page=1;
		couponThread();
		dialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");//加载对话框
	}

	@Override
	public void onLoadMore() {
		// The page number advances before the request. A failure takes it back (handler case 1), so
		// the next load asks for the same page again.
		page++;
		couponThread();
		dialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");//加载对话框
	}

	/**
     * 停止刷新，恢复上拉下拉的状态
     */
    private void onLoad() {
        // Both pull states are ended because the handler does not track whether a refresh or a
        // load-more started the request.
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        // The header gets the time stored at the previous reply, and only then is the current time
        // saved. If the first reply comes at 10:00 and a refresh finishes at 10:05, the header
        // reads 10:00 after the refresh, and 10:05 is kept for the next one.
        xlistview.setRefreshTime(txtShowDate);
        //设置更新时间
        txtShowDate = new CustomDate().getDate();
        
    }
	
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply that comes after the fragment has left its activity has nothing to show.
			if (getActivity() == null) {
				return;
			}
			// The rows of a reply join the adapter's list here, on the main thread.
			if (msg.what == 2) {
				listData.addAll((List<CouponBean>) msg.obj);
			}
			// This check runs for both messages, so a failed first page also leaves the empty
			// layout showing.
			if(listData.size()==0){
				linearNoData.setVisibility(View.VISIBLE);
			}
			else{
				linearNoData.setVisibility(View.GONE);
			}
			DialogUtils.closeDialog(dialog);
			switch (msg.what) {
			case 1:
				// Page 1 is never stepped back, so a failed refresh retries page 1, while a failed
				// fifth page returns page to 4.
				if (page > 1) {
					page--;
				}
				if(msg.obj!=null){
					Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				onLoad();
				break;
			case 2:
				// Message 2 brings a parsed page, already added to listData above.
				couponAdapter.notifyDataSetInvalidated();
				onLoad();
				break;

			}
		}
	};
	
	/**
	 * 我的券
	 */
	private void couponThread() {
			final String requestUrl=HttpURL.URL_COMM + HttpURL.URL_QUERYUSERRAFFLELIST;
			JSONObject jsonObj=new JSONObject();
			try {
				jsonObj.put("token", PreferenceClass.getInstance(getActivity()).getToken(""));
				jsonObj.put("page", page);
				jsonObj.put("page_size", 10);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A new client is made for each request. enqueue returns at once and its callbacks run
			// on an OkHttp thread, which is why results reach the views only through the handler.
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
					Log.e("httptrip~~~queryu~~~",page+str);
					try {
						JSONObject object=new JSONObject(str);
						// Only a state equal to HttpURL.URL_ISOK counts as success. Any other
						// state sends its state_info text to be shown.
						if(object.optString("state").equals(HttpURL.URL_ISOK)){
							object=object.getJSONObject("data");
							// The list value is read as a string and parsed again, so it is
							// accepted whether it is a JSON array or text holding one.
							JSONArray array=new JSONArray(object.getString("list"));
							List<CouponBean> rows=new ArrayList<CouponBean>();
							for (int k = 0; k < array.length(); k++) {
								// getString throws if an entry lacks any field, and the catch
								// below then reports a network error.
								JSONObject couponObject = (JSONObject) array.get(k);
								couponBean=new CouponBean();
								couponBean.setRaffle_url(couponObject.getString("raffle_url"));
								couponBean.setExpire_time(couponObject.getString("expire_time"));
								couponBean.setRaffle_name(couponObject.getString("raffle_name"));
								couponBean.setRaffle_amount(couponObject.getString("raffle_amount"));
								couponBean.setRaffle_type(couponObject.getString("raffle_type"));
								couponBean.setState(couponObject.getString("state"));
								rows.add(couponBean);
							}
							// An empty list still sends message 2, which adds nothing and lets the
							// handler show the empty layout when listData is empty.
							handler.obtainMessage(2, rows).sendToTarget();
						}
						else{
							handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						// A malformed or non-JSON reply also ends here and is reported with the
						// same text as a failed connection.
						handler.obtainMessage(1, "网络异常").sendToTarget();
					}
				}
			});
	}
	
}
