/*
 * Lists the user's red-envelope bills page by page in a pull-to-refresh list. Each request posts
 * the token, the page and a size of 10 as JSON. The background callback parses the data array into
 * beans and posts either the rows (what 2) or an error text (what 1). The handler runs on the main
 * thread: it appends the rows, switches the no-data layout, closes the loading dialog and ends the
 * refresh or load-more animation. A refresh clears the list and resets page to 1, and a load-more
 * raises page by one.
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
import com.dl.kycfdc_android.adapter.RedDetailedAdapter;
import com.dl.kycfdc_android.bean.RedDetailedBean;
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
 * 红包明细界面
 */

public class RedDetailedActivity extends BaseActivity implements XListView.IXListViewListener {

    private ImageView imageBack;            //返回键
    private XListView xlistview;            //列表组件
    private LinearLayout linearNoData;      //无数据时的布局
    private RedDetailedAdapter redDetailedAdapter;  //适配器
    private List<RedDetailedBean> listData;         //详情数据
    /**
     * Holds the bean being parsed and is reassigned for every row on the callback thread. The rows
     * themselves live in listData.
     */
    private RedDetailedBean redDetailedBean;
    /**
     * Replaced by a new loading dialog on each request. The handler closes whichever one was
     * assigned last.
     */
    private Dialog dialog;
    /**
     * The page to request next. It starts at 1, and each request asks for 10 rows. A failed
     * load-more takes it back in handler case 1.
     */
    private int page = 1;
    /**
     * The time shown as the last refresh. onLoad displays the previous value and then records the
     * current time for the next refresh.
     */
    private String txtShowDate;

    /**
     * The empty check runs for both message kinds, so a failure while the list has no rows also
     * shows the no-data layout.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The rows of a reply join the adapter's list here, on the main thread.
            if (msg.what == 2) {
                listData.addAll((List<RedDetailedBean>) msg.obj);
            }
            if (listData.size() == 0) {
                linearNoData.setVisibility(View.VISIBLE);
            } else {
                linearNoData.setVisibility(View.GONE);
            }
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    // For example, a load-more that moved page from 1 to 2 and then failed sets it
                    // back to 1. A failure on page 1 leaves it at 1.
                    if (page > 1) {
                        page--;
                    }
                    if (null != msg.obj) {
                        Toast.makeText(RedDetailedActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    onLoad();
                    break;
                case 2:
                    redDetailedAdapter.notifyDataSetInvalidated();
                    onLoad();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_detailed);
        initView();
    }

    private void initView() {
        listData = new ArrayList<>();
        txtShowDate = new CustomDate().getDate();

        redDetailedAdapter = new RedDetailedAdapter(this, listData);        //适配器
        imageBack = (ImageView) findViewById(R.id.image_back);
        xlistview = (XListView) findViewById(R.id.xlistview);
        linearNoData = (LinearLayout) findViewById(R.id.linear_no_data);
        // Turns on pull-up loading, which calls onLoadMore.
        xlistview.setPullLoadEnable(true);                  //是否可以上拉加载更多

        imageBack.setOnClickListener(this);
        xlistview.setAdapter(redDetailedAdapter);
        xlistview.setXListViewListener(this);
        // The dialog is assigned after the request starts. This still works because the reply is
        // handled on the main thread only after initView returns.
        RedDetailListThread();      //请求明细信息（调用接口）
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The list is cleared before page is reset to 1, so refreshed rows replace the old ones
        // instead of being appended to them. The adapter is told of the empty list at once.
        listData.clear();
        redDetailedAdapter.notifyDataSetChanged();
        page = 1;
        RedDetailListThread();      //请求明细信息（调用接口）
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
    }

    @Override
    public void onLoadMore() {
        // The page size stays 10, so page n asks for rows 10(n-1)+1 to 10n.
        page = page + 1;
        RedDetailListThread();      //请求明细信息（调用接口）
        dialog = DialogUtils.createLoadingDialog(this, "加载中...");
    }

    /**
     * Ends whichever animation is running, refresh or load-more. Calling both stop methods covers
     * either case.
     */
    private void onLoad() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        xlistview.setRefreshTime(txtShowDate);
        txtShowDate = new CustomDate().getDate();
    }

    /**
     * 异步请求红包明细（调用接口）
     */
    private void RedDetailListThread() {

        final String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_REDENVELOPE;
        JSONObject jsonObj = new JSONObject();
        try {
            // The JSON fields token, page and size form the request body. The catch only covers
            // errors from put.
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            jsonObj.put("page", page);
            jsonObj.put("size", 10);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());

        Request request = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                Log.e("RedDetailListThread", responseString);
                try {
                    JSONObject object = new JSONObject(responseString);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        // getString throws if "data" is missing, and new JSONArray throws if its
                        // value is not an array. Both land in the catch below.
                        JSONArray array = new JSONArray(object.getString("data"));
                        List<RedDetailedBean> rows = new ArrayList<>();
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject billObject = (JSONObject) array.get(j);
                            redDetailedBean = new RedDetailedBean();
                            redDetailedBean.setOrderId(billObject.getString("order_id"));
                            redDetailedBean.setBillTime(billObject.getString("bill_time"));
                            redDetailedBean.setBillAmount(billObject.getString("bill_amount"));
                            redDetailedBean.setBillType(billObject.getString("bill_type"));
                            rows.add(redDetailedBean);
                        }
                        // The rows are built entirely off the main thread and then handed over
                        // whole. listData is changed only on the main thread.
                        handler.obtainMessage(2, rows).sendToTarget();
                    } else {
                        // A state other than URL_ISOK carries the server's state_info to the toast
                        // in handler case 1.
                        Message message = handler.obtainMessage(1, object.optString("state_info"));
                        message.sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error ends like a network failure; no row of that reply is shown.
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

            }
        });
    }
}
