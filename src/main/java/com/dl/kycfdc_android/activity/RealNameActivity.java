/*
 * Collects a name and an ID number and posts them, with the stored token, as JSON to the real-name
 * endpoint. onClick checks both fields, opens the loading dialog and calls realNameThread. OkHttp
 * runs the callback off the main thread, so the callback only sends messages to handler. handler
 * then closes the dialog on the main thread and either shows a toast or closes the screen. The
 * dialog field links the tap to the reply.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
 * 实名认证
 */
public class RealNameActivity extends BaseActivity {
    private ImageView imageBack;
    private EditText editName, editIdNum;
    private Button buttonSubmit;
    /**
     * Loading dialog from the latest submit. handler closes it whatever the reply is.
     */
    private Dialog dialog;

    // what 1: toast msg.obj; 2: verified, toast and close.
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch, so the dialog also closes for a what value the switch
            // ignores.
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(RealNameActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Toast.makeText(RealNameActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        editName = (EditText) findViewById(R.id.edit_name);
        editIdNum = (EditText) findViewById(R.id.edit_id_num);
        buttonSubmit = (Button) findViewById(R.id.button_submit);
        imageBack.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.button_submit:
                // Both fields are checked after trim, so input of only spaces counts as empty.
                // realNameThread sends the same trimmed values.
                if (editName.getText().toString().trim().equals("") || editIdNum.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "请输入姓名和身份证号", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is assigned before the request is queued, so handler can close it
                    // when the reply arrives.
                    dialog = DialogUtils.createLoadingDialog(this, "提交中...");
                    realNameThread();
                }
                break;
        }
    }

    /**
     * 实名认证线程
     */
    private void realNameThread() {
        JSONObject jsonObj = new JSONObject();
        try {
            // getToken gets "" as its default when no token is stored.
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            jsonObj.put("name", editName.getText().toString().trim());
            jsonObj.put("id_num", editIdNum.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        Request request = new Request.Builder().url(HttpURL.URL_COMM + HttpURL.URL_REAL_NAME).post(requestBody).build();
        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so they post to
        // handler instead of touching views or showing toasts.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for no connection, a timeout or a cancelled call. A reply with an HTTP
                // error status goes to onResponse instead.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it, so it can be called
                // only once per response.
                String str = response.body().string();
                Log.e("http", str);
                try {
                    JSONObject object = new JSONObject(str);
                    // Only a state equal to HttpURL.URL_ISOK counts as verified. Any other reply
                    // shows the server's state_info text as the toast.
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        handler.sendEmptyMessage(2);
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
