/*
 * Shows the app's name and version and closes on the back arrow. The name comes from the
 * application's label and the version from the installed package's versionName, both read through
 * PackageManager.
 */
package com.dl.kycfdc_android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

/**
 * 关于我们：应用名称与版本号
 */
public class AboutActivity extends BaseActivity {
    private ImageView imageBack;
    private TextView textAppName, textVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textAppName = (TextView) findViewById(R.id.text_app_name);
        textVersion = (TextView) findViewById(R.id.text_version);
        imageBack.setOnClickListener(this);

        PackageManager pm = getPackageManager();
        textAppName.setText(getApplicationInfo().loadLabel(pm));
        try {
            // Looks up this app's own package with flags 0. If that lookup throws, the exception
            // is only printed and the version text keeps whatever the layout set.
            textVersion.setText("版本号：V" + pm.getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
        }
    }
}
