/*
 * Carries the device id and email that a registration sends, filled in through the two setters.
 */
package com.welrozo.androidsdk.network.model.request;

/**
 * Registration request of a device.
 */
public class LoginRequest {

    private String deviceId;
    private String email;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
