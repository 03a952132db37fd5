/*
 * Wraps the SDK's private SharedPreferences file with typed getters and setters for the two
 * backend keys, the carousel index and time, and a deal list kept as one JSON string. Each with
 * call builds a new wrapper over the same file, so wrappers need not be shared. Every write goes
 * through apply, which returns before the value reaches disk, while later reads in the same
 * process already see it.
 */
package com.welrozo.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrozo.androidsdk.network.model.Deal;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's stored settings: keys, carousel state and the cached deals.
 */
public class Prefs {

    private static final String PREFS_NAME = "welrozo_sdk";
    private static final String API_KEY = "api_key";
    private static final String PARTNER_API_KEY = "partner_api_key";
    private static final String LAST_AD_INDEX = "last_ad_index";
    private static final String LAST_AD_CAROUSEL_TIME = "last_ad_carousel_time";
    private static final String DEALS = "deals";

    private SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public String getApiKey() {
        return preferences.getString(API_KEY, null);
    }

    public void storeApiKey(String apiKey) {
        preferences.edit().putString(API_KEY, apiKey).apply();
    }

    public String getPartnerApiKey() {
        return preferences.getString(PARTNER_API_KEY, null);
    }

    public void storePartnerApiKey(String partnerApiKey) {
        preferences.edit().putString(PARTNER_API_KEY, partnerApiKey).apply();
    }

    /**
     * Returns 0 when no index has been stored.
     */
    public int getLastAdIndex() {
        return preferences.getInt(LAST_AD_INDEX, 0);
    }

    public void setLastAdIndex(int index) {
        preferences.edit().putInt(LAST_AD_INDEX, index).apply();
    }

    public void setLastAdCarouselTime(long seconds) {
        preferences.edit().putLong(LAST_AD_CAROUSEL_TIME, seconds).apply();
    }

    public List<Deal> getDeals() {
        String json = preferences.getString(DEALS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Deal
        // objects and not generic maps; with no stored string the caller gets an empty, modifiable
        // list.
        return new Gson().fromJson(json, new TypeToken<List<Deal>>() {}.getType());
    }

    public void storeDeals(List<Deal> deals) {
        preferences.edit().putString(DEALS, new Gson().toJson(deals)).apply();
    }
}
