package com.welrozo.androidsdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.welrozo.androidsdk.app.Config;
import com.welrozo.androidsdk.network.model.Ad;
import com.welrozo.androidsdk.utils.Prefs;

import java.util.List;

/**
 * Default view pager for a carousel of default and advertisements with scrolling capability.
 */
public class OffersViewPager extends ViewPager {

    // carousel interval
    private int interval = Config.AD_DISPLAY_INTERVAL_STANDARD;

    private Handler mHandler;
    private Runnable mRunnable;
    private OffersViewPagerListener listener;
    private List<Ad> ads;
    private boolean isLast;


    public OffersViewPager(Context context) {
        super(context);
        init();
    }

    public OffersViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initialize runnable to produce carousel scrolling
     */
    private void init() {

        mHandler = new Handler(Looper.getMainLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                setCurrentItem(getCurrentItem() + 1);
                calcInterval(getCurrentItem());
                Prefs.with(getContext()).setLastAdIndex(getCurrentItem());
                mHandler.postDelayed(mRunnable, interval);
                if(getCurrentItem() == (getAdapter().getCount() - 1)) {
                    if(listener != null && isLast) {
                       listener.onScrollCompleted();
                        Prefs.with(getContext()).setLastAdIndex(0);
                        Prefs.with(getContext()).setLastAdCarouselTime((System.currentTimeMillis() / 1000));
                        stopTimers();
                    }
                   isLast = true;
                }
            }
        };
        calcInterval(0);
        isLast = false;
        mHandler.postDelayed(mRunnable, interval);
    }

    private void calcInterval(int position) {

        // the display interval depends on the priority of the ad's first coupon
        if(ads == null || ads.size() == 0){
            return;
        }
        if(ads.get(position).getCoupons() == null || ads.get(position).getCoupons().size() == 0){
            return;
        }

        int adPriority = ads.get(position).getCoupons().get(0).getPriority();
        interval = adPriority == Config.PRIORITY_HIGH ? Config.AD_DISPLAY_INTERVAL_HIGH : Config.AD_DISPLAY_INTERVAL_STANDARD;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Sets a carousel scroll completed listener
     * @param listener to be set
     */
    public void setListener(OffersViewPagerListener listener) {
        this.listener = listener;
    }

    /**
     * Pauses carousel scrolling for standard interval. Has to be resumed to continue scrolling.
     */
    public void pause() {
        interval = Config.AD_PAUSE_INTERVAL;
        stopTimers();
        mHandler.postDelayed(mRunnable, interval);
    }

    /**
     * Continues carousel scrolling from the specified place. (last ad interval index).
     */
    public void resume() {
        int lastIndex = Prefs.with(getContext()).getLastAdIndex();
        setCurrentItem(lastIndex);
        // the pager keeps the index within the ads now set
        calcInterval(getCurrentItem());
        stopTimers();
        mHandler.postDelayed(mRunnable, interval);
        isLast = false;
    }

    public void stop() {
        stopTimers();
        isLast = false;
    }

    /**
     * Resets carousel from the start
     */
    public void reset() {
        setCurrentItem(0);
        calcInterval(0);
        stopTimers();
        isLast = false;
        mHandler.postDelayed(mRunnable, interval);
    }

    public void setAds(List<Ad> ads) {
        this.ads = ads;
    }

    public void destroy() {
        stopTimers();
        Prefs.with(getContext()).setLastAdIndex(0);
    }

    private void stopTimers() {
        mHandler.removeMessages(0);
        mHandler.removeCallbacksAndMessages(null);
    }

    public interface OffersViewPagerListener{
        void onScrollCompleted();
    }

}
