/*
 * Edits the user's nickname. The field starts with the locally stored value. A non-blank entry is
 * posted with the token to the user-update endpoint. The OkHttp callback runs on a worker thread
 * and passes the outcome to handler. On success, handler writes the sent name to preferences and
 * closes the screen; otherwise it shows the error. The loading dialog field is shared by onClick
 * and handler.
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
 * 设置昵称
 */
public class SettingNickNameActivity extends BaseActivity {
    private ImageView imageBack;
    private EditText editNickName;
    private Button buttonSave;
    private Dialog dialog;

    // what 1: toast msg.obj; 2: saved, keep the new nickname and close.
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch, so the loading dialog closes for every outcome.
            DialogUtils.closeDialog(dialog);
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(SettingNickNameActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // msg.obj is the trimmed name captured in nickNameThread. The stored nickname
                    // is therefore what was sent, even if the field changed in the meantime. The
                    // screen closes without a toast.
                    PreferenceClass.getInstance(SettingNickNameActivity.this).setNickName(msg.obj.toString());
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_nick_name);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        editNickName = (EditText) findViewById(R.id.edit_nick_name);
        buttonSave = (Button) findViewById(R.id.button_save);
        // Filled with the stored nickname, or "" if none is stored. The selection moves the cursor
        // to the end so typing appends.
        editNickName.setText(PreferenceClass.getInstance(this).getNickName(""));
        editNickName.setSelection(editNickName.getText().length());
        imageBack.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.button_save:
                // A name of only spaces is rejected, the same as an empty field.
                if (editNickName.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
                } else {
                    dialog = DialogUtils.createLoadingDialog(this, "保存中...");
                    nickNameThread();
                }
                break;
        }
    }

    /**
     * 修改昵称线程
     */
    private void nickNameThread() {
        // Read and trimmed once and made final, so the callback can pass this exact value back to
        // handler for saving.
        final String nickName = editNickName.getText().toString().trim();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            jsonObj.put("nick_name", nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        // The body carries only token and nick_name.
        Request request = new Request.Builder().url(HttpURL.URL_COMM + HttpURL.URL_USER_UPDATE).post(requestBody).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for no connection, a timeout or a cancelled call.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body, so it is called only once.
                String str = response.body().string();
                Log.e("http", str);
                try {
                    JSONObject object = new JSONObject(str);
                    // Only a state equal to HttpURL.URL_ISOK counts as saved. The name travels as
                    // msg.obj so that handler can store it.
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        handler.obtainMessage(2, nickName).sendToTarget();
                    } else {
                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON shows the same message as a network failure.
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }
}
