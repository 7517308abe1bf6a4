/*
 * Lists changes to the credit score and reuses row views through a ViewHolder tag. The change type
 * decides the text colours and the sign in front of the value.
 */
package com.dl.kycfdc_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.bean.CreditHistoryBean;

import java.util.List;

/**
 * 信用分历史记录
 */
public class CreditHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<CreditHistoryBean> listData;
    private CreditHistoryBean creditHistoryBean;
    private LayoutInflater layoutinflater;

    public CreditHistoryAdapter(Context contexts, List<CreditHistoryBean> listDatas) {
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
        // Kept in a field, but used only during this call.
        creditHistoryBean = listData.get(i);
        if (view == null) {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.credit_list_item, null);
            holder.textType = (TextView) view.findViewById(R.id.text_type);
            holder.textCreateTime = (TextView) view.findViewById(R.id.text_create_time);
            holder.textChangeValue = (TextView) view.findViewById(R.id.text_change_value);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.textType.setText(creditHistoryBean.getType());
        holder.textCreateTime.setText(creditHistoryBean.getCreateTime());
        // Type "1" shows an increase in black, so value "5" shows as "信用分+5". Any other type shows
        // a red "信用分-5". All three colours are set in both branches, so recycled rows do not keep
        // their earlier colours.
        if (creditHistoryBean.getChangeType().equals("1")) {
            holder.textType.setTextColor(context.getResources().getColor(R.color.black));
            holder.textCreateTime.setTextColor(context.getResources().getColor(R.color.gray));
            holder.textChangeValue.setTextColor(context.getResources().getColor(R.color.black));
            holder.textChangeValue.setText("信用分+" + creditHistoryBean.getChangeValue());
        } else {
            holder.textType.setTextColor(context.getResources().getColor(R.color.red));
            holder.textCreateTime.setTextColor(context.getResources().getColor(R.color.gray));
            holder.textChangeValue.setTextColor(context.getResources().getColor(R.color.red));
            holder.textChangeValue.setText("信用分-" + creditHistoryBean.getChangeValue());
        }
        return view;
    }

    class ViewHolder {
        private TextView textType, textCreateTime, textChangeValue;
    }
}
