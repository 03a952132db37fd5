package com.welrozo.androidsdk.network.model;

import java.util.List;

/**
 * An advertisement shown in the carousel, with its coupons.
 */
public class Ad {

    private long id;
    private String imageUrl;
    private List<Coupon> coupons;

    public long getId() {
        return id;
    }

    public String getImageURL() {
        return imageUrl;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }
}
