package com.dl.kycfdc_android.activity;

import android.app.Activity;
import android.view.View;

/**
 * 所有界面的基类：点击监听 + 前后台切换标记
 */
public class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Set true when the app comes back to the foreground after all its activities were stopped;
     * MainActivity consumes (resets) it.
     */
    public static boolean isAppOnForeground;
    private static int startedCount;
    private static boolean inBackground;

    @Override
    protected void onStart() {
        super.onStart();
        if (startedCount++ == 0 && inBackground) {
            inBackground = false;
            isAppOnForeground = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedCount == 0 && !isChangingConfigurations()) {
            inBackground = true;
        }
    }

    @Override
    public void onClick(View v) {
    }
}
