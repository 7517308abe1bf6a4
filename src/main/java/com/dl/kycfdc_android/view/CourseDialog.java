/*
 * Shows the how-to-ride layout as an untitled dialog, and the close view in that layout dismisses
 * it.
 */
package com.dl.kycfdc_android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dl.kycfdc_android.R;

/**
 * A short how-to-ride page with a close button.
 */
public class CourseDialog extends Dialog {

	public CourseDialog(Context context) {
		super(context);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_course);
		findViewById(R.id.dialog_course_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
