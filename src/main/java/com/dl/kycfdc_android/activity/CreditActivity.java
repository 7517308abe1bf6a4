/*
 * Shows a credit value handed in by the caller and offers two ways on. One opens WebActivity with
 * a fixed rules page, and the other opens CreditHistoryActivity. The back image closes the screen.
 */
package com.dl.kycfdc_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

public class CreditActivity extends BaseActivity {

    // 控件
    private TextView     textRule;
    private TextView     textCredit;
    private TextView     textHistory;
    private ImageView    imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);

        initView();
    }

    // 实例化控件
    private void initView() {
        textRule = (TextView) findViewById(R.id.text_rule);
        imageBack = (ImageView) findViewById(R.id.image_back);
        textCredit = (TextView) findViewById(R.id.text_credit);
        textHistory = (TextView) findViewById(R.id.text_history);
        
        // The value comes only from the "strCredit" string extra of the starting intent; nothing
        // here fetches or checks it.
        String strCredit = getIntent().getStringExtra("strCredit");
        textCredit.setText(strCredit);
        
        // 设置按钮监听事件
        textRule.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        textHistory.setOnClickListener(this);
    }

    // 按钮监听事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // 关闭页面
            case R.id.image_back:
                finish();
                break;
            // 跳转到规则解读页面
            case R.id.text_rule:
                Intent webIntent = new Intent(CreditActivity.this, WebActivity.class);
                // The page address and title travel as the "activity_url" and "activity_title"
                // extras, which WebActivity must read under the same keys.
                webIntent.putExtra("activity_url", "https://www.cycleapp.example/wc/credit.html");
                webIntent.putExtra("activity_title", "规则解读");
                startActivity(webIntent);
                break;
            case R.id.text_history:
                // No extras are passed; the history screen loads its own data with the stored
                // token.
                Intent creditIntent = new Intent(CreditActivity.this, CreditHistoryActivity.class);
                startActivity(creditIntent);
                break;
            default:
                break;
        }
    }
}
