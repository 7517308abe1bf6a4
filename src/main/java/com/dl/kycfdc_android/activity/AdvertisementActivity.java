/*
 * Each finish call launches MainActivity before closing, so leaving this page opens the main
 * screen.
 */
package com.dl.kycfdc_android.activity;

import android.content.Intent;

/**
 * 启动页广告（extra activity_url）；启动页已关闭，离开时进入主界面
 */
public class AdvertisementActivity extends WebActivity {

    @Override
    public void finish() {
        startActivity(new Intent(this, MainActivity.class));
        super.finish();
    }
}
