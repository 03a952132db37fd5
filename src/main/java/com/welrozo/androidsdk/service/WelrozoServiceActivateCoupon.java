/*
 * Runs coupon activation for one ad off the main thread by passing the stored ad to the service's
 * activateCoupon.
 */
package com.welrozo.androidsdk.service;

import android.os.AsyncTask;

import com.welrozo.androidsdk.network.model.Ad;

public class WelrozoServiceActivateCoupon extends AsyncTask<Void, Void, Void> {

    private Ad ad;
    private WelroZoService service;

    public WelrozoServiceActivateCoupon(WelroZoService service, Ad ad) {
        this.service = service;
        this.ad = ad;
    }

    @Override
    protected Void doInBackground(Void... params) {
        service.activateCoupon(ad);
        // The task yields no result, so onPostExecute would receive null.
        return null;
    }
}
