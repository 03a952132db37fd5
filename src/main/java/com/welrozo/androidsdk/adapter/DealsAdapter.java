/*
 * Binds a list of Deal objects into RecyclerView cards inflated from deal_card, showing each
 * deal's name, shop address and a Glide-loaded thumbnail. The caller's list and the two text
 * colors set through setStyle are read on every bind, so a style change shows only on rows bound
 * after it.
 */
package com.welrozo.androidsdk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.network.model.Deal;

import java.util.List;

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * This is the same list object the caller passed in. getItemCount and onBindViewHolder read it
     * live, so changes to it need a notify call before they show.
     */
    private List<Deal> dealList;
    private String TAG = DealsAdapter.class.getSimpleName();
    /**
     * Both colors stay 0 until setStyle is called, and 0 as a color int is fully transparent text.
     */
    private int dealTitleColor;
    private int dealDescColor;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, address;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.name);
            address = view.findViewById(R.id.address);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }


    public DealsAdapter(Context mContext, List<Deal> dealList) {
        this.mContext = mContext;
        this.dealList = dealList;
    }

    public void setStyle(int dealTitleColor, int dealDescColor){
        this.dealTitleColor = dealTitleColor;
        this.dealDescColor = dealDescColor;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.deal_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Deal deal = dealList.get(position);
        holder.title.setText(deal.getName());
        holder.address.setText(deal.getShopAddress());

        holder.title.setTextColor(dealTitleColor);
        holder.address.setTextColor(dealDescColor);

        Glide.with(mContext).load(deal.getImageUrl()).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return dealList.size();
    }
}
