/*
 * Backs a coupon list and reuses each row's views through a ViewHolder tag. Each row shows a
 * background image from the coupon URL, the expiry line and the name. The amount block appears
 * only when the coupon's amount is not "0".
 */
package com.dl.kycfdc_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.bean.CouponBean;

import java.util.List;

/**
 * 优惠券
 */
public class CouponAdapter extends BaseAdapter {
    private Context context;
    private List<CouponBean> listData;
    private CouponBean couponBean;
    private LayoutInflater layoutinflater;

    public CouponAdapter(Context contexts, List<CouponBean> listDatas) {
        this.context = contexts;
        listData = listDatas;
        this.layoutinflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int i) {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        couponBean = listData.get(i);
        if (view == null) {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.coupon_list_item, null);
            holder.linearAmount = (LinearLayout) view.findViewById(R.id.linear_amount);
            holder.textCouponTime = (TextView) view.findViewById(R.id.text_coupon_time);
            holder.textCouponTitle = (TextView) view.findViewById(R.id.text_coupon_title);
            holder.imageCouponBack = (ImageView) view.findViewById(R.id.image_coupon_back);
            holder.textCouponAmount = (TextView) view.findViewById(R.id.text_coupon_amount);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // If the coupon image fails to load, Glide shows the bundled image_coupon_back drawable
        // instead.
        Glide.with(context).load(couponBean.getRaffle_url()).error(R.drawable.image_coupon_back).into(holder.imageCouponBack);
        holder.textCouponTime.setText("有效期       " + couponBean.getExpire_time());
        // Visibility is set in both branches, so a recycled row never keeps the hidden or shown
        // state of its earlier coupon. The amount is shown as the raw string, without any
        // division.
        if (couponBean.getRaffle_amount().equals("0")) {
            holder.linearAmount.setVisibility(View.GONE);
        } else {
            holder.textCouponAmount.setText(couponBean.getRaffle_amount());
            holder.linearAmount.setVisibility(View.VISIBLE);
        }
        holder.textCouponTitle.setText(couponBean.getRaffle_name());
        return view;
    }

    class ViewHolder {
        private LinearLayout linearAmount;
        private ImageView imageCouponBack;
        private TextView textCouponTime, textCouponTitle, textCouponAmount;
    }
}
