/*
 * Lets the user invite friends by handing a plain-text message to whichever app they pick from the
 * system share sheet; the back arrow closes the screen.
 */
package com.dl.kycfdc_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dl.kycfdc_android.R;

/**
 * 邀请好友：通过系统分享发送邀请文字
 */
public class FriendActivity extends BaseActivity {
    private ImageView imageBack;
    private Button buttonShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        buttonShare = (Button) findViewById(R.id.button_share);
        imageBack.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.button_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The app's label is inserted into the message, so the text follows whatever name
                // the application is given.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "我正在用「" + getApplicationInfo().loadLabel(getPackageManager())
                        + "」骑行，扫码即走，绿色出行，快来和我一起骑车吧！");
                // createChooser shows the picker on each tap, even if the user has set a default
                // app for sending text.
                startActivity(Intent.createChooser(shareIntent, "邀请好友"));
                break;
        }
    }
}
