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
import com.dl.kycfdc_android.adapter.CreditHistoryAdapter;
import com.dl.kycfdc_android.bean.CreditHistoryBean;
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
 * Paged list of credit changes. Pull-to-refresh starts again at page 1, and load-more appends the
 * next page of 10 rows.
 */
public class CreditHistoryActivity extends BaseActivity implements XListView.IXListViewListener {

    // 控件
    private ImageView            imageBack;
    private XListView            xlistview;
    private LinearLayout         linearNoData;

    /**
     * 1-based page number sent with each request. onRefresh resets it to 1, and onLoadMore raises
     * it before the request is sent. A failed load-more takes it back in handler case 1.
     */
    private int page = 1;                                 // 加载更多页

    /**
     * The adapter holds this same list. Rows parsed by the network callback travel in message 2
     * and are added on the main thread, right before the notify.
     */
    private List<CreditHistoryBean> listData;        // 加载的数据
    private CreditHistoryAdapter creditHistoryAdapter;

    private CreditHistoryBean       creditHistoryBean;
    /**
     * Shown as the last refresh time. onLoad displays the stored value and then stores the current
     * time, so the header always shows when the previous load finished.
     */
    private String               txtShowDate;
    private Dialog               dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_history);

        initView();
    }

    // 实例化控件
    private void initView() {

        listData = new ArrayList<CreditHistoryBean>();
        txtShowDate = new CustomDate().getDate();
        creditHistoryAdapter = new CreditHistoryAdapter(CreditHistoryActivity.this, listData);

        // 实例化控件
        imageBack = (ImageView) findViewById(R.id.image_back);
        xlistview = (XListView) findViewById(R.id.xlistview);
        linearNoData = (LinearLayout) findViewById(R.id.linear_no_data);
        xlistview.setPullLoadEnable(true);

        // 设置事件监听
        imageBack.setOnClickListener(this);

        xlistview.setAdapter(creditHistoryAdapter);
        xlistview.setXListViewListener(this);

        // 加载listview数据
        creditListThread();

        // The handler closes this dialog for every result message, success or error.
        dialog = DialogUtils.createLoadingDialog(CreditHistoryActivity.this, "加载中...");
    }

    /**
     * Created as a field on the main thread, so handleMessage runs on the UI thread. The OkHttp
     * callbacks post here instead of touching views. what=1 shows optional toast text, and what=2
     * refreshes the list; both end the pull or load-more state.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 2) {
                                listData.addAll((List<CreditHistoryBean>) msg.obj);
                            }

                            // The empty view is updated for every message, errors included, so a
                            // failed first load shows the no-data layout.
                            if (listData.size() == 0) {
                                linearNoData.setVisibility(View.VISIBLE);
                            } else {
                                linearNoData.setVisibility(View.GONE);
                            }

                            DialogUtils.closeDialog(dialog);

                            switch (msg.what) {
                                case 1:
                                    if (page > 1) {
                                        page--;
                                    }
                                    if (msg.obj != null) {
                                        Toast.makeText(CreditHistoryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                    onLoad();
                                    break;
                                case 2:
                                    creditHistoryAdapter.notifyDataSetInvalidated();
                                    onLoad();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

    // 按钮监听事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // 关闭页面
            case R.id.image_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the list before page 1 is requested, so rows from later pages are not kept above the
     * new first page. The adapter is told of the empty list at once.
     */
    @Override
    public void onRefresh() {
        listData.clear();
        creditHistoryAdapter.notifyDataSetChanged();
        page = 1;
        creditListThread();

        dialog = DialogUtils.createLoadingDialog(CreditHistoryActivity.this, "加载中...");
    }

    @Override
    public void onLoadMore() {

        page += 1;

        // 加载下一页listview数据
        creditListThread();

        dialog = DialogUtils.createLoadingDialog(CreditHistoryActivity.this, "加载中...");
    }

    private void onLoad() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        // This order matters: the stamp is shown first and only then replaced.
        xlistview.setRefreshTime(txtShowDate);
        txtShowDate = new CustomDate().getDate();
    }

    // 请求积分记录数据
    private void creditListThread() {
        // Posts token, page and a fixed size of 10. The outcome, with the parsed rows, is reported
        // to the handler.
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_CREDIT;

        JSONObject jsonObj = new JSONObject();
        try {
            // The token falls back to "" when none is stored.
            jsonObj.put("token", PreferenceClass.getInstance(CreditHistoryActivity.this).getToken(""));
            jsonObj.put("page", page);
            jsonObj.put("size", 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        final Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp background thread, so the error goes through the handler.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("httpcreditList", str);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // "00" means success. optString gives "" for a missing state, so such a reply
                    // counts as a failure and its state_info is shown.
                    if (jsonObject.optString("state").equals(HttpURL.URL_ISOK)) {
                        // data is read as a string and parsed again, so it works whether the
                        // server sends an array or a string holding one.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));

                        JSONObject creditObject = null;
                        List<CreditHistoryBean> rows = new ArrayList<CreditHistoryBean>();

                        for (int j = 0; j < jsonArray.length(); j++) {

                            creditObject = (JSONObject) jsonArray.get(j);
                            creditHistoryBean = new CreditHistoryBean();

                            // getString throws if any field is missing.
                            creditHistoryBean.setChangeType(creditObject.getString("change_type"));
                            creditHistoryBean.setChangeValue(creditObject.getString("change_value"));
                            creditHistoryBean.setCreateTime(creditObject.getString("create_time"));
                            creditHistoryBean.setType(creditObject.getString("type_des"));

                            rows.add(creditHistoryBean);
                        }
                        handler.obtainMessage(2, rows).sendToTarget();
                    } else {
                        handler.obtainMessage(1, jsonObject.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // A parse error ends like a network failure; no row of that reply is shown.
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }
}
