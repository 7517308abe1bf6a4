/*
 * Shows the fixed user-guide page in WebActivity under a fixed title, without reading intent
 * extras.
 */
package com.dl.kycfdc_android.activity;

/**
 * 用户指南
 */
public class UserGuideActivity extends WebActivity {

    @Override
    protected String getPageUrl() {
        return "https://www.bikeshare.example/wc/userGuide.html";
    }

    @Override
    protected String getPageTitle() {
        return "用户指南";
    }
}
