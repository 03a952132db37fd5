/*
 * Holds one shop deal as Gson fills it from the backend's JSON and lets Android pass it between
 * components as a Parcelable, for example in a fragment's argument Bundle. The Parcel constructor
 * and writeToParcel handle the same eleven fields in the same order, so a field added to one must
 * be added at the same position in the other. Equality and hashing use only the id, so two copies
 * with different text still count as the same deal, and a list's contains or remove matches on id
 * alone.
 */
package com.welrozo.androidsdk.network.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A deal of a shop. Start and end are UTC times of day ("H:mm:ss"), expiry a UTC timestamp.
 */
public class Deal implements Parcelable {

    private long id;
    private String name;
    private String description;
    private String shopAddress;
    private String imageUrl;
    private String shopImage;
    private String startTime;
    private String endTime;
    private String expiryTime;
    private String termsAndConditions;
    private String actionUrl;

    /**
     * Values are read back in the exact order writeToParcel wrote them; any other order would put
     * one field's string into another field without raising an error.
     */
    protected Deal(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        shopAddress = in.readString();
        imageUrl = in.readString();
        shopImage = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        expiryTime = in.readString();
        termsAndConditions = in.readString();
        actionUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(shopAddress);
        dest.writeString(imageUrl);
        dest.writeString(shopImage);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(expiryTime);
        dest.writeString(termsAndConditions);
        dest.writeString(actionUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Deal> CREATOR = new Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel in) {
            return new Deal(in);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShopImage() {
        return shopImage;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getActionURL() {
        return actionUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Deal && ((Deal) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its upper and lower halves, as Long.hashCode
        // does; for id 2 the upper half is 0, so the hash is 2.
        return (int) (id ^ (id >>> 32));
    }
}
