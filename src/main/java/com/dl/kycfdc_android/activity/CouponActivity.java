/*
 * Shows one of two fragments in the frame_coupon container and switches between them from two
 * tabs. At start the CouponFragment is placed without any tab restyling, so the layout's own
 * initial colours are what the user sees first. Tapping linearDui swaps in an ExchangeFragment and
 * moves the orange highlight to textDui and viewDui. Tapping linearYou swaps back to a new
 * CouponFragment and moves the highlight back. Each tap builds a new fragment instance, so a
 * fragment's state is not kept across tab switches.
 */
package com.dl.kycfdc_android.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.fragment.CouponFragment;
import com.dl.kycfdc_android.fragment.ExchangeFragment;

public class CouponActivity extends BaseActivity {

    // 控件
    private TextView           textYou;
    private TextView           textDui;
    private View               viewYou;
    private View               viewDui;
    private LinearLayout       linearYou;
    private LinearLayout       linearDui;
    private ImageView          imageBack;

    /**
     * Reassigned on every tab tap, because a FragmentTransaction can be committed only once.
     */
    private FragmentManager     fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        initView();
    }

    // 实例化控件
    private void initView() {
        textYou = (TextView) findViewById(R.id.text_you);
        textDui = (TextView) findViewById(R.id.text_dui);
        viewYou = findViewById(R.id.view_you);
        viewDui = findViewById(R.id.view_dui);
        linearYou = (LinearLayout) findViewById(R.id.linear_you);
        linearDui = (LinearLayout) findViewById(R.id.linear_dui);
        imageBack = (ImageView) findViewById(R.id.image_back);

        // 设置监听事件
        imageBack.setOnClickListener(this);
        linearDui.setOnClickListener(this);
        linearYou.setOnClickListener(this);

        // 先显示有优惠券界面
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // replace rather than add, so any fragment already in the container is removed and only
        // one is shown.
        fragmentTransaction.replace(R.id.frame_coupon, new CouponFragment());
        fragmentTransaction.commit();

    }

    // 按钮监听事件
    @Override
    public void onClick(View v) {
        // Begun before the id check, so the back button also opens a transaction; it is left
        // uncommitted when finish() runs.
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        switch (v.getId()) {

        // 关闭页面
            case R.id.image_back:
                finish();
                break;
            case R.id.linear_dui:
                // The two tabs are styled as opposites: the chosen one gets orange text and an
                // orange underline view, and the other gets black text and a white view.
                textYou.setTextColor(getResources().getColor(R.color.black));
                viewYou.setBackgroundResource(R.color.white);
                textDui.setTextColor(getResources().getColor(R.color.orange));
                viewDui.setBackgroundResource(R.color.orange);
                fragmentTransaction.replace(R.id.frame_coupon, new ExchangeFragment());
                fragmentTransaction.commit();
                break;
            case R.id.linear_you:
                textYou.setTextColor(getResources().getColor(R.color.orange));
                viewYou.setBackgroundResource(R.color.orange);
                textDui.setTextColor(getResources().getColor(R.color.black));
                viewDui.setBackgroundResource(R.color.white);
                fragmentTransaction.replace(R.id.frame_coupon, new CouponFragment());
                fragmentTransaction.commit();
                break;
            default:
                break;
        }
    }
}
