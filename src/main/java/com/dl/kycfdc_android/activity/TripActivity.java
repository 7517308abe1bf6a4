/*
 * Shows the user's trips as a list with pages, pull-to-refresh and load-more. Each load asks for
 * 10 items of the current page and shows a loading dialog. The OkHttp callback turns the data
 * array into TripBean rows and sends them as message 2, or sends message 1 with error text. The
 * handler, on the main thread, adds the rows to the adapter's list, toggles the empty view, closes
 * the dialog and stops the XListView indicators. On a failure it also steps page back.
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
import com.dl.kycfdc_android.adapter.TripAdapter;
import com.dl.kycfdc_android.bean.TripBean;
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
 * 行程
 */
public class TripActivity extends BaseActivity implements XListView.IXListViewListener {

    private ImageView imageBack;
    private XListView xlistview;
    private LinearLayout linearNoData;
    private List<TripBean> listData;
    private TripAdapter tripAdapter;
    /**
     * The time of the previous load. onLoad shows it as the refresh time and then records the
     * current time for the next load.
     */
    private String txtShowDate;
    /**
     * Reused only as a temporary while the callback loop runs. Each item gets a new instance, so
     * the rows stay separate.
     */
    private TripBean tripBean;
    /**
     * Sent with every request and starts at 1. Load-more raises it, refresh resets it to 1, and a
     * failure lowers it, never below 1.
     */
    private int page = 1;
    /**
     * Replaced on every request and closed by the handler for either outcome.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        initView();
    }

    private void initView() {
        listData = new ArrayList<>();
        txtShowDate = new CustomDate().getDate();
        tripAdapter = new TripAdapter(this, listData);//初始化适配器

        imageBack = findViewById(R.id.image_back);
        xlistview = findViewById(R.id.xlistview);
        linearNoData = findViewById(R.id.linear_no_data);

        // Turns on the load-more footer, which calls onLoadMore.
        xlistview.setPullLoadEnable(true);

        imageBack.setOnClickListener(this);
        xlistview.setAdapter(tripAdapter);
        xlistview.setXListViewListener(this);

        // The request goes out before the dialog is created. The reply still cannot close it too
        // early, because handler messages run on the main thread only after this code returns.
        tripThread();

        dialog = DialogUtils.createLoadingDialog(TripActivity.this, "加载中...");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                this.finish();
                break;
        }
    }

    //下拉刷新重写方法
    @Override
    public void onRefresh() {
        // The list is emptied and page reset before the request, so the reply replaces the old
        // entries instead of appending to them. The adapter is told of the empty list at once.
        listData.clear();
        tripAdapter.notifyDataSetChanged();
        page = 1;
        tripThread();
        dialog = DialogUtils.createLoadingDialog(TripActivity.this, "加载中...");
    }

    //加载更多
    @Override
    public void onLoadMore() {
        // New results are appended to the pages already shown. A failure takes page back (handler
        // case 1), so the same page is asked for again.
        page++;
        tripThread();
        dialog = DialogUtils.createLoadingDialog(TripActivity.this, "加载中...");
    }

    //停止刷新，停止加载，设置刷新时间
    private void onLoad() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        // The shown time lags by one load. The label shows when the previous load finished, not
        // the current one.
        xlistview.setRefreshTime(txtShowDate);
        txtShowDate = new CustomDate().getDate();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reply's items join the adapter's list here on the main thread, in the same
            // message that notifies the adapter.
            if (msg.what == 2) {
                listData.addAll((List<TripBean>) msg.obj);
            }
            // Checked after every reply. A failed load-more keeps the earlier rows and the empty
            // view stays hidden. A failed first load shows it.
            if (listData.size() == 0) {
                linearNoData.setVisibility(View.VISIBLE);
            } else {
                linearNoData.setVisibility(View.GONE);
            }
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    // Undoes the increment from onLoadMore. For example, if page 3 fails, page
                    // goes back to 2 and the next pull asks for 3 again. After a failed first
                    // load, page stays at 1.
                    if (page > 1) {
                        page--;
                    }
                    if (msg.obj != null) {
                        Toast.makeText(TripActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    onLoad();//停止刷新，停止加载
                    break;
                case 2:
                    // The adapter works on listData itself, so the rows added above appear once it
                    // is notified.
                    tripAdapter.notifyDataSetInvalidated();
                    onLoad();//停止刷新，停止加载
                    break;
            }
        }
    };

    /**
     * Posts the token, page and a fixed size of 10, then hands the work to the OkHttp callback,
     * which talks to the UI only through the handler.
     */
    private void tripThread() {
        final String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_TRIP;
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

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String str = response.body().string();
                Log.e("httptrip~~~~~~~~~~~", str);
                try {
                    JSONObject object = new JSONObject(str);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        // The "data" value is read as a string and parsed as an array. Each
                        // element becomes a TripBean, and the "bike_qr" field is stored as the
                        // bike id.
                        JSONArray bickArray = new JSONArray(object.getString("data"));
                        List<TripBean> rows = new ArrayList<>();

                        for (int j = 0; j < bickArray.length(); j++) {
                            JSONObject tripObject = (JSONObject) bickArray.get(j);

                            tripBean = new TripBean();

                            tripBean.setBegin_time(tripObject.getString("begin_time"));
                            tripBean.setBike_id(tripObject.getString("bike_qr"));
                            tripBean.setOrder_id(tripObject.getString("order_id"));
                            tripBean.setReal_pay(tripObject.getString("real_pay"));
                            tripBean.setUse_time(tripObject.getString("use_time"));

                            rows.add(tripBean);
                        }
                        // The rows travel as msg.obj and are added to listData only on the main
                        // thread.
                        handler.obtainMessage(2, rows).sendToTarget();
                    } else {
                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A parse error ends like a network failure. Entries parsed before the error
                    // are not shown.
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }
}
