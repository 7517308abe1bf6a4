/*
 * Handles JPush broadcasts that carry an alert text. If the static isSeq field of MainActivity's
 * fragment is non-null, it refreshes that fragment's gift image. When the broadcast's action is a
 * notification being opened, it also starts PushActivity with the alert text.
 */
package com.dl.kycfdc_android.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dl.kycfdc_android.activity.MainActivity;
import com.dl.kycfdc_android.activity.PushActivity;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no alert extra are ignored entirely, so neither the image refresh nor
        // the PushActivity launch happens for them.
        if (context == null || intent == null)
            return;
        String alert = intent.getStringExtra("cn.jpush.android.ALERT");

        if (alert != null) {
            Log.e("JPushInterface", alert);

            if (MainActivity.PlaceholderFragment.isSeq != null) {
                MainActivity.PlaceholderFragment.setImageGift();

            }
            if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

                Intent intent1 = new Intent(context, PushActivity.class);
                // The flag is required because a receiver's context is not an Activity, and
                // starting an activity from it without a new task throws.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // PushActivity reads the alert text back under the extra key "tuisong".
                intent1.putExtra("tuisong", alert);
                context.startActivity(intent1);

            }
        }
    }
}
