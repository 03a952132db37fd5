package com.welrozo.androidsdk.network.model;

/**
 * A coupon of an advertisement; its priority is Config.PRIORITY_STANDARD or Config.PRIORITY_HIGH.
 */
public class Coupon {

    private int priority;

    public int getPriority() {
        return priority;
    }
}
