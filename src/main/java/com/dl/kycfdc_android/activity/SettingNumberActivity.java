/*
 * Shows the stored phone number with its middle digits masked and, on the change button, opens
 * VerificationNumberActivity.
 */
package com.dl.kycfdc_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.tool.PreferenceClass;

public class SettingNumberActivity extends BaseActivity {
    private ImageView imageBack;
    private TextView textNumber;
    private Button buttonChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_number);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textNumber = (TextView) findViewById(R.id.text_number);
        buttonChange = (Button) findViewById(R.id.button_change);
        // The pattern masks the middle four digits of any run of 3+4+4 digits, so 12345678901
        // becomes 123****8901; text without such a run, such as the empty default, shows
        // unchanged.
        textNumber.setText(PreferenceClass.getInstance(this).getUserPn("").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        imageBack.setOnClickListener(this);
        buttonChange.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.button_change:
                Intent verificationNumberIntent = new Intent(this, VerificationNumberActivity.class);
                startActivity(verificationNumberIntent);
                break;
        }
    }
}
