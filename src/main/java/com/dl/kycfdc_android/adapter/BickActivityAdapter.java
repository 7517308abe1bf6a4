/*
 * Fills a list with activity entries, each with a description, end time, URL text and a
 * Glide-loaded image. Tapping a row opens WebActivity. The URL it passes is read back from the
 * row's URL TextView, not from the bean, so the tap uses whatever text that row currently
 * displays.
 */
package com.dl.kycfdc_android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.activity.WebActivity;
import com.dl.kycfdc_android.bean.BickActivityBean;

import java.util.List;

/**
 * 活动列表
 */
public class BickActivityAdapter extends BaseAdapter {
    private Context context;
    private List<BickActivityBean> listData;
    private BickActivityBean bickActivityBean;
    private LayoutInflater layoutinflater;

    public BickActivityAdapter(Context contexts, List<BickActivityBean> listDatas) {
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
        // Stored in a field but read only within this call, and replaced the next time a row is
        // bound.
        bickActivityBean = listData.get(i);
        if (view == null) {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.bick_activity_item, null);
            holder.linearActivity = (LinearLayout) view.findViewById(R.id.linear_activity);
            holder.textActivityUrl = (TextView) view.findViewById(R.id.text_activity_url);
            holder.textActivityDesc = (TextView) view.findViewById(R.id.text_activity_desc);
            holder.imageActivityImage = (ImageView) view.findViewById(R.id.image_activity_image);
            holder.textActivityEndTime = (TextView) view.findViewById(R.id.text_activity_end_time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textActivityUrl.setText(bickActivityBean.getActivity_url());
        holder.textActivityDesc.setText(bickActivityBean.getActivity_desc());
        holder.textActivityEndTime.setText(bickActivityBean.getActivity_end_time());
        // Glide ties the load to the context and binds the image into the recycled ImageView,
        // replacing whatever the row showed before.
        Glide.with(context).load(bickActivityBean.getActivity_image()).into(holder.imageActivityImage);
        // A new listener is set on every bind, so a recycled row replaces its old listener and
        // does not open the previous entry.
        holder.linearActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebActivity.class);
                // getText returns a CharSequence, so the extra is stored as a CharSequence, not as
                // a String.
                intent.putExtra("activity_url", holder.textActivityUrl.getText());
                // Starts from the context given to the adapter. No NEW_TASK flag is added, so that
                // context is expected to be an Activity.
                context.startActivity(intent);
            }
        });

        return view;
    }

    class ViewHolder {
        private LinearLayout linearActivity;
        private TextView textActivityUrl, textActivityDesc, textActivityEndTime;
        private ImageView imageActivityImage;
    }
}
