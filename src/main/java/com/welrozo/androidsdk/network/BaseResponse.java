package com.welrozo.androidsdk.network;

/**
 * Answer of the backend's update calls; the error is null when the call succeeded.
 */
public class BaseResponse {

    private String error;

    public String getError() {
        return error;
    }
}
