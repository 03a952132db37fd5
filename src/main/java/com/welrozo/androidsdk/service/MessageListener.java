package com.welrozo.androidsdk.service;

/**
 * Allows listeners to retrieve the server push messages.
 */
public interface MessageListener {

    void onMessageReceived(String message);

}
