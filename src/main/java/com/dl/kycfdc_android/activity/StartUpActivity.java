/*
 * Shows the splash screen and then moves on either by itself or when the user taps. onCreate wires
 * the skip area and the ad image, starts a thread that sends message 1, and posts the ad request.
 * Handling message 1 posts the automatic move 3 seconds later: the first run goes to GuideActivity
 * and sets the stored flag, and later runs go to MainActivity. The ad request's callback fills the
 * ad fields on an OkHttp thread and sends message 2, which loads the picture. The shared isok flag
 * lets only the first of the skip tap, the ad tap or the timer start a screen.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class StartUpActivity extends Activity {
    /**
     * Its only job is to run the runnable below, which sends message 1. The delay itself lives in
     * the handler.
     */
    private Thread thread;
    /**
     * These are written on the OkHttp callback thread and read on the main thread by handler case
     * 2 and the image click. Both act only when status is 1.
     */
    private String pic_url, advertisement_url;
    private int status;
    /**
     * Cleared when the user skips or opens the ad, or leaves the splash, so the delayed automatic
     * navigation posted in handler case 1 does nothing and no next screen is started twice or
     * after the user left.
     */
    private boolean isok = true;

    private ImageView image;
    private TextView text_time;
    private LinearLayout linear_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);

        image = findViewById(R.id.image);
        text_time = findViewById(R.id.text_time);
        linear_time = findViewById(R.id.linear_time);

        // The skip area clears isok before navigating, so the timer posted by handler case 1 finds
        // it false and starts nothing.
        linear_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isok = false;
                // An empty stored value means the guide has not been shown yet. Storing "1" sends
                // every later launch to MainActivity.
                if (PreferenceClass.getInstance(StartUpActivity.this).getFrist("").equals("")) {
                    PreferenceClass.getInstance(StartUpActivity.this).setFrist("1");
                    Intent intent = new Intent(StartUpActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Taps before the ad reply arrives do nothing, because advertisement_url is still null.
        // Taps on an ad whose status is not 1 are also ignored.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advertisement_url != null && !advertisement_url.equals("") && status == 1) {
                    isok = false;
                    Intent intent = new Intent(StartUpActivity.this, AdvertisementActivity.class);
                    intent.putExtra("activity_url", advertisement_url);
                    startActivity(intent);
                    finish();
                }
            }
        });

        thread = new Thread(runnable);
        thread.start();

        advertisementThread();

        // The countdown labels run on their own schedule and ignore isok. For example, "0" appears
        // at 3000 ms, about when the automatic move fires, since message 1 is handled almost at
        // once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                text_time.setText("2");
            }
        }, 1000);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                text_time.setText("1");
            }
        }, 2000);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                text_time.setText("0");
            }
        }, 3000);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);//发送消息给handler
        }
    };

    /**
     * Built during field initialisation on the main thread, so every message here runs on the UI
     * thread and may touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The 3000 ms is counted from when message 1 is handled, not from the start of
                    // onCreate.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (isok) {
                                if (PreferenceClass.getInstance(StartUpActivity.this).getFrist("").equals("")) {
                                    PreferenceClass.getInstance(StartUpActivity.this).setFrist("1");
                                    Intent intent = new Intent(StartUpActivity.this, GuideActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }

                    }, 3000);
                    break;

                case 2:
                    // Sent only after the ad fields are set. An inactive ad leaves the layout's
                    // image in place, and a failed load shows the fallback drawable. An ad that
                    // arrives after the splash has closed is not loaded.
                    if (!isFinishing() && pic_url != null && !pic_url.equals("") && status == 1) {
                        //Glide加载网络图片
                        Glide.with(StartUpActivity.this).load(pic_url).error(R.drawable.image_0).into(image);
                    }
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With isok false, a timer that is still pending does not start a screen from a destroyed
        // activity.
        isok = false;
    }

    /**
     * Posts {"type":1} and returns at once. A network failure is ignored, so the splash keeps the
     * layout's image, and the timer still navigates.
     */
    private void advertisementThread() {
        final String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ADVERTISEMENT;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", 1);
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

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // This runs on an OkHttp background thread, so no views are touched here. The
                // result reaches the UI only through the handler.
                String str = response.body().string();
                Log.e("advertisementThread1", str);
                try {
                    JSONObject object = new JSONObject(str);
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        object = object.getJSONObject("data");

                        // Only the first entry of the list is used. An empty list throws
                        // JSONException, which is caught, so message 2 is never sent.
                        JSONObject advertisementObject = (JSONObject) new JSONArray(object.getString("list")).get(0);

                        status = advertisementObject.getInt("status");
                        pic_url = advertisementObject.getString("pic_url");
                        advertisement_url = advertisementObject.getString("advertisement_url");

                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
