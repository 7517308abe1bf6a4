/*
 * Shows the red-envelope text passed in under the "textred" extra and offers three taps: back
 * closes the screen, text_to_web opens WebActivity on a fixed guide page, and text_red_detailed
 * opens RedDetailedActivity.
 */
package com.dl.kycfdc_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

public class MyRedActivity extends BaseActivity {

	private ImageView imageBack;
	private TextView textRed, textToWeb, textRedDetailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_red);
		initView();
	}

	private void initView() {

		textRed = (TextView) findViewById(R.id.text_red);
		imageBack = (ImageView) findViewById(R.id.image_back);
		textToWeb = (TextView) findViewById(R.id.text_to_web);
		textRedDetailed = (TextView) findViewById(R.id.text_red_detailed);

		textRed.setText(getIntent().getStringExtra("textred"));

		imageBack.setOnClickListener(this);
		textToWeb.setOnClickListener(this);
		textRedDetailed.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.text_to_web:
			Intent webIntent = new Intent(this, WebActivity.class);
			// WebActivity reads the page address from "activity_url" and its title from
			// "activity_title".
			webIntent.putExtra("activity_url", "https://www.bikeshare.example/wc/redEnvelope/redEnvelope.html");
			webIntent.putExtra("activity_title", "红包攻略");
			startActivity(webIntent);
			break;
		case R.id.text_red_detailed:
			Intent redDetailedIntent = new Intent(this, RedDetailedActivity.class);
			startActivity(redDetailedIntent);
		// The text_red_detailed case has no break of its own and falls into default, which only
		// breaks.
		default:
			break;

		}

	}

}
