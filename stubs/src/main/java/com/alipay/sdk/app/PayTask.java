// Stand-in for the Alipay SDK's PayTask (runs a payment). Billing cannot be reached, so every
// payment comes back unpaid ("4000") unless a test has switched testPaid on.
package com.alipay.sdk.app;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Tests only: when true, payV2 answers paid ("9000") with the order echoed as result. */
    public static volatile boolean testPaid = false;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays orderInfo (blocking; call off the main thread); showLoading shows a wait dialog meanwhile. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        final ProgressDialog[] loading = new ProgressDialog[1];
        if (showLoading) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) loading[0] = ProgressDialog.show(activity, null, "支付中...");
                }
            });
        }
        Map<String, String> result = new HashMap<>();
        if (testPaid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "订单支付失败");
        }
        if (showLoading) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading[0] != null) loading[0].dismiss();
                }
            });
        }
        return result;
    }
}
