/*
 * Displays one message passed in by intent and closes on the back arrow; nothing is loaded or
 * saved.
 */
package com.dl.kycfdc_android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

/**
 * 推送消息：显示 extra "tuisong" 的内容
 */
public class PushActivity extends BaseActivity {
    private ImageView imageBack;
    private TextView textPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textPush = (TextView) findViewById(R.id.text_push);
        imageBack.setOnClickListener(this);
        // The text is read once when the screen is created. A missing extra gives null, which
        // TextView shows as empty.
        textPush.setText(getIntent().getStringExtra("tuisong"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
        }
    }
}
