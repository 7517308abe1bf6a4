/*
 * Shows a first-run guide of three text pages and, from the last page, opens MainActivity. The
 * adapter builds a centered TextView for each page and removes it when the pager drops it. A page
 * listener toggles the start button.
 */
package com.dl.kycfdc_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

/**
 * 首次启动引导页：左右滑动翻页，最后一页显示"立即体验"进入主界面
 */
public class GuideActivity extends BaseActivity {
    /**
     * Each entry is one page; the page count and the last-page test both come from this array's
     * length.
     */
    private static final String[] PAGES = {
            "扫码开锁\n找到附近的单车，扫描车身二维码即可开锁骑行",
            "随骑随停\n在停车点或电子围栏内停车，规范停放更省钱",
            "一键还车\n到达目的地后在应用内还车，费用自动结算"};
    private ViewPager viewPager;
    private Button buttonStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView();
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        buttonStart = (Button) findViewById(R.id.button_start);
        buttonStart.setOnClickListener(this);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity comparison is enough
                // to match a view to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(GuideActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(20);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With three pages, only index 2 shows the button. onPageSelected does not fire
                // for the page shown first, so the button's starting visibility comes from the
                // layout.
                buttonStart.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_start) {
            startActivity(new Intent(this, MainActivity.class));
            // finish removes the guide from the back stack, so pressing back on the main screen
            // does not return here.
            finish();
        }
    }
}
