package com.dl.kycfdc_android.tool;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "get code" button: startTickWork() disables it and counts 60 seconds down in its text,
 * then restores the text and enables it again.
 */
public class SendValidateButton extends Button {

	private static final int SECONDS = 60;
	private final Handler handler = new Handler();
	private CharSequence normalText;
	private int left;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			left--;
			if (left > 0) {
				setText(left + "秒");
				handler.postDelayed(this, 1000);
			} else {
				setText(normalText);
				setEnabled(true);
			}
		}
	};

	public SendValidateButton(Context context) {
		super(context);
	}

	public SendValidateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startTickWork() {
		normalText = getText();
		left = SECONDS;
		setEnabled(false);
		setText(left + "秒");
		handler.postDelayed(tick, 1000);
	}
}
