/*
 * Supplies account bill records to a list view and reuses each row's views through a ViewHolder
 * kept as the row's tag. When a row is bound, the pay-type code becomes a payment label and the
 * amount is divided by 100 to show whole yuan.
 */
package com.dl.kycfdc_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.bean.AccountDetailedBean;

import java.util.List;

/**
 * 账户明细
 */
public class AccountDetailedAdapter extends BaseAdapter {
    private Context context;
    private List<AccountDetailedBean> listData;
    /**
     * Holds the record bound most recently. Each getView call overwrites it, so it is valid only
     * inside that call.
     */
    private AccountDetailedBean accountDetailedBean;
    private LayoutInflater layoutinflater;

    public AccountDetailedAdapter(Context contexts, List<AccountDetailedBean> listDatas) {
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
        accountDetailedBean = listData.get(i);
        // A row is inflated and its views looked up only when no recycled view is passed in.
        // Otherwise the holder comes back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.accountdetailed_list_item, null);
            holder.textPayment = view.findViewById(R.id.text_payment);
            holder.textBillTime = view.findViewById(R.id.text_bill_time);
            holder.textBillType = view.findViewById(R.id.text_bill_type);
            holder.textBillAmount = view.findViewById(R.id.text_bill_amount);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textBillTime.setText(accountDetailedBean.getBill_time());
        holder.textBillType.setText(accountDetailedBean.getBill_type());
        // "0" means system deduction and "1" means Alipay. Any other value, including an empty
        // string, shows WeChat Pay.
        if (accountDetailedBean.getPay_type().equals("0")) {
            holder.textPayment.setText("系统代扣");
        } else if (accountDetailedBean.getPay_type().equals("1")) {
            holder.textPayment.setText("支付宝支付");
        } else {
            holder.textPayment.setText("微信支付");
        }
        // Integer division drops the remainder, so "1999" shows as 19元. A non-numeric amount
        // throws NumberFormatException.
        if (accountDetailedBean.getBill_amount().equals("0")) {
            holder.textBillAmount.setText("0元");
        } else
            holder.textBillAmount.setText(Integer.parseInt(accountDetailedBean.getBill_amount()) / 100 + "元");
        return view;
    }

    class ViewHolder {
        private TextView textPayment, textBillTime, textBillType, textBillAmount;
    }
}
