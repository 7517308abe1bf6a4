/*
 * Lists ride records and reuses row views through a ViewHolder tag. Each row shows the bike ID,
 * order ID and start time. It also shows the amount paid, divided by 100 into whole yuan, and the
 * use time split into hours and minutes.
 */
package com.dl.kycfdc_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.bean.TripBean;

import java.util.List;

/**
 * 骑行记录
 */
public class TripAdapter extends BaseAdapter {
    private Context context;
    private List<TripBean> listData;
    private TripBean tripBean;
    private LayoutInflater layoutinflater;

    public TripAdapter(Context contexts, List<TripBean> listDatas) {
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
        tripBean = listData.get(i);
        if (view == null) {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.xlistview_item_trip, null);
            holder.linearTrip = (LinearLayout) view.findViewById(R.id.linear_trip);
            holder.textBikeId = (TextView) view.findViewById(R.id.text_bike_id);
            holder.textOrderId = (TextView) view.findViewById(R.id.text_order_id);
            holder.textBeginTime = (TextView) view.findViewById(R.id.text_begin_time);
            holder.textTripUserPay = (TextView) view.findViewById(R.id.text_trip_user_pay);
            holder.textTripUserTime = (TextView) view.findViewById(R.id.text_trip_user_time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textBikeId.setText(tripBean.getBike_id());
        holder.textOrderId.setText(tripBean.getOrder_id());
        holder.textBeginTime.setText(tripBean.getBegin_time());
        // A null or empty payment shows 0元. Any other value is parsed and divided by 100, so "250"
        // shows as 2元.
        if(tripBean.getReal_pay()==null || tripBean.getReal_pay().equals("")){
            holder.textTripUserPay.setText("0元");
        }else
            holder.textTripUserPay.setText(Integer.parseInt(tripBean.getReal_pay()) / 100 + "元");
        // use_time is split at 60: "135" shows as 2小时15分钟, and "45" shows as 45分钟. A null or
        // non-numeric value throws NumberFormatException.
        if (Integer.parseInt(tripBean.getUse_time()) / 60 >= 1) {
            holder.textTripUserTime.setText(Integer.parseInt(tripBean.getUse_time()) / 60 + "小时" + Integer.parseInt(tripBean.getUse_time()) % 60 + "分钟");
        } else
            holder.textTripUserTime.setText(Integer.parseInt(tripBean.getUse_time()) % 60 + "分钟");
        return view;
    }

    class ViewHolder {
        private LinearLayout linearTrip;
        private TextView textBikeId, textOrderId, textBeginTime, textTripUserPay, textTripUserTime;
    }
}
