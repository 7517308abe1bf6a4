/*
 * Overrides WebActivity's address and title hooks to show the points page titled 我的积分.
 */
package com.dl.kycfdc_android.activity;

/**
 * 积分说明
 */
public class IntegralActivity extends WebActivity {

    @Override
    protected String getPageUrl() {
        return "https://www.bikeshare.example/wc/integral.html";
    }

    @Override
    protected String getPageTitle() {
        return "我的积分";
    }
}
