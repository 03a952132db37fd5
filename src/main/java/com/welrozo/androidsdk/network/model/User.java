package com.welrozo.androidsdk.network.model;

/**
 * A registered user, as the backend answers a registration.
 */
public class User {

    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }
}
