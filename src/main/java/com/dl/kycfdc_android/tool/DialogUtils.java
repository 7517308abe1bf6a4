/*
 * createLoadingDialog builds, fills and shows the dialog in one call and returns it. The caller
 * keeps the returned Dialog and later hands it to closeDialog, which ignores null or already
 * hidden dialogs.
 */
package com.dl.kycfdc_android.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

/**
 * The loading dialog (spinner + text) shown while a request runs.
 */
public class DialogUtils {

	public static Dialog createLoadingDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context);
		// The title feature has to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_loading);
		((TextView) dialog.findViewById(R.id.dialog_loading_text)).setText(msg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
