/*
 * Feeds a ViewPager carousel with one page per Ad, each an inflated advertisement_item whose image
 * Glide loads from the ad's URL. Each page is keyed by its own root view: instantiateItem adds and
 * returns it, isViewFromObject matches by identity, and destroyItem removes it. Because
 * getItemPosition always answers POSITION_NONE, a notifyDataSetChanged drops every page and
 * rebuilds it from the current list.
 */
package com.welrozo.androidsdk.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.network.model.Ad;

import java.util.List;

/**
 * Pager adapter for a carousel of default and advertisements with scrolling capability.
 */
public class OffersPagerAdapter extends PagerAdapter {

    private List<Ad> advertisements;
    private LayoutInflater inflater;
    private Context context;
    private static final String TAG = OffersPagerAdapter.class.getSimpleName();

    public OffersPagerAdapter(Context context, List<Ad> advertisements) {
        this.context = context;
        this.advertisements = advertisements;
        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return this.advertisements.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == o;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.advertisement_item,
                container, false);

        ImageView imageView = view.findViewById(R.id.ad_image);
        Ad ad = advertisements.get(position);

        // An ad with a null or empty URL gets no load, so its image view keeps whatever the layout
        // gives it.
        if(!TextUtils.isEmpty(ad.getImageURL())){
            Glide.with(context).load(ad.getImageURL()).into(imageView);
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // This method is important to refresh the data when notifyDataChanges is called
        // for this adapter
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Returns the adapter's own list, so editing it and then calling notifyDataSetChanged changes
     * the pages.
     */
    public List<Ad> getAds() {
        return advertisements;
    }
}
