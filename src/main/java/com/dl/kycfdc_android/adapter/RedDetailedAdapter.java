/*
 * Lists red-packet bill entries and reuses row views through a ViewHolder tag. Each row shows the
 * amount in whole yuan, a title chosen by bill type, and the bill time.
 */
package com.dl.kycfdc_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.bean.RedDetailedBean;

import java.util.List;

/**
 * 红包明细
 */
public class RedDetailedAdapter extends BaseAdapter {
    private Context context;
    private List<RedDetailedBean> listData;
    private RedDetailedBean redDetailedBean;
    private LayoutInflater layoutinflater;

    public RedDetailedAdapter(Context contexts, List<RedDetailedBean> listDatas) {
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
        // Kept in a field, but read only within this call.
        redDetailedBean = listData.get(i);
        if (view == null) {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.reddetailed_list_item, null);
            holder.textAmount = (TextView) view.findViewById(R.id.text_amount);
            holder.textTitle = (TextView) view.findViewById(R.id.text_title);
            holder.textTime = (TextView) view.findViewById(R.id.text_time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Integer division by 100 drops the remainder, so "350" shows as 3元. An empty or
        // non-numeric amount throws NumberFormatException.
        holder.textAmount.setText(Integer.parseInt(redDetailedBean.getBillAmount()) / 100 + "元");
        // Bill types "1" and "2" have a title. Any other type clears it, so a recycled row does
        // not keep the title of the row it showed before.
        if (redDetailedBean.getBillType().equals("1")) {
            holder.textTitle.setText("红包");
        } else if (redDetailedBean.getBillType().equals("2")) {
            holder.textTitle.setText("搬运红包");
        } else {
            holder.textTitle.setText("");
        }
        holder.textTime.setText(redDetailedBean.getBillTime());
        return view;
    }

    class ViewHolder {
        private TextView textTitle, textTime, textAmount;
    }
}
