package com.dl.kycfdc_android.tool;

import android.util.Log;

/**
 * Debug log under the app's one tag.
 */
public class LogUtils {

	private static final String TAG = "kycfdc";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
