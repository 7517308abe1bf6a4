/*
 * Lists the user's account bills page by page in a pull-to-refresh list. Each load posts the
 * token, the page number and a page size of 10 from an OkHttp worker thread. The callback turns
 * the reply into rows or an error text and hands it to the Handler. Only the Handler changes
 * listData, and it runs on the main thread. A pull-down restarts at page 1, a load-more appends
 * the next page, and each load shows a loading dialog that the Handler closes.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.adapter.AccountDetailedAdapter;
import com.dl.kycfdc_android.bean.AccountDetailedBean;
import com.dl.kycfdc_android.tool.CustomDate;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;
import com.dl.kycfdc_android.view.XListView;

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

/**
 * 账户明细
 */
public class AccountDetailedActivity extends BaseActivity implements XListView.IXListViewListener {

    private ImageView imageBack;
    private XListView xlistview;
    private LinearLayout linearNoData;
    /**
     * Shared with the adapter by reference, so rows added here appear once the adapter is
     * notified.
     */
    private List<AccountDetailedBean> listData;
    private AccountDetailedAdapter accountDetailedAdapter;
    /**
     * Time label shown as the list's last refresh time. It holds the time of the previous
     * completed load, not the current one.
     */
    private String txtShowDate;
    /**
     * 1-based page number, 10 items per page.
     */
    private int page = 1;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detailed);
        initView();
    }

    private void initView() {
        listData = new ArrayList<>();
        txtShowDate = new CustomDate().getDate();
        accountDetailedAdapter = new AccountDetailedAdapter(this, listData);

        imageBack = (ImageView) findViewById(R.id.image_back);
        xlistview = (XListView) findViewById(R.id.xlistview);
        linearNoData = (LinearLayout) findViewById(R.id.linear_no_data);

        xlistview.setPullLoadEnable(true);

        imageBack.setOnClickListener(this);
        xlistview.setAdapter(accountDetailedAdapter);
        xlistview.setXListViewListener(this);

        // The reply is handled on the main thread only after this method returns, so the dialog
        // created on the next line exists before the Handler closes it.
        billThread();
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
        }
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        listData.clear();
        accountDetailedAdapter.notifyDataSetChanged();
        page = 1;
        billThread();
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
    }

    //加载更多
    @Override
    public void onLoadMore() {
        // Increments before the request because billThread reads page when it builds the body;
        // e.g. from page 2, page 3 is requested.
        page++;
        billThread();
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
    }

    //停止刷新，停止加载，设置刷新时间
    private void onLoad() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        // The label gets the stored stamp before a new one is taken, so each load shows when the
        // load before it finished.
        xlistview.setRefreshTime(txtShowDate);
        txtShowDate = new CustomDate().getDate();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The rows of a reply join the adapter's list here, on the main thread.
            if (msg.what == 2) {
                listData.addAll((List<AccountDetailedBean>) msg.obj);
            }
            if (listData.size() == 0) {
                linearNoData.setVisibility(View.VISIBLE);
            } else {
                linearNoData.setVisibility(View.GONE);
            }
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    // Undoes the increment from onLoadMore so the next load-more asks for the same
                    // page again. Page 1 is the floor, so a failed refresh stays on page 1.
                    if (page > 1) {
                        page--;
                    }
                    if (msg.obj != null) {
                        Toast.makeText(AccountDetailedActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    onLoad();
                    break;
                case 2:
                    accountDetailedAdapter.notifyDataSetInvalidated();
                    onLoad();
                    break;
            }
        }
    };

    private void billThread() {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BILLLIST;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            jsonObj.put("page", page);
            jsonObj.put("size", 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = client.newCall(request);
        // Both callbacks run on an OkHttp worker thread, so they only post messages: what 1
        // carries an error text and what 2 carries the parsed rows.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("httpbilllist~~~~~~~", str);
                try {
                    JSONObject object = new JSONObject(str);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        // data is read as a string and then parsed again, which accepts it whether
                        // the server sends a JSON array or a string holding one.
                        JSONArray billArray = new JSONArray(object.getString("data"));
                        List<AccountDetailedBean> rows = new ArrayList<>();
                        // Each row needs all four string fields. A missing one throws
                        // JSONException, and the whole page is reported as a network error with no
                        // rows added.
                        for (int j = 0; j < billArray.length(); j++) {
                            JSONObject billObject = billArray.getJSONObject(j);
                            AccountDetailedBean accountDetailedBean = new AccountDetailedBean();
                            accountDetailedBean.setBill_time(billObject.getString("bill_time"));
                            accountDetailedBean.setBill_type(billObject.getString("bill_type"));
                            accountDetailedBean.setPay_type(billObject.getString("pay_type"));
                            accountDetailedBean.setBill_amount(billObject.getString("bill_amount"));
                            rows.add(accountDetailedBean);
                        }
                        // Rows are built in a local list and added to listData only on the main
                        // thread, so the adapter never sees a half-filled page.
                        handler.obtainMessage(2, rows).sendToTarget();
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
