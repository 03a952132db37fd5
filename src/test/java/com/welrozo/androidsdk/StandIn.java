package com.welrozo.androidsdk;

import android.content.Context;
import android.os.Looper;

import com.welrozo.androidsdk.network.ApiClient;
import com.welrozo.androidsdk.network.ApiInterface;
import com.welrozo.androidsdk.network.model.request.LoginRequest;
import com.welrozo.androidsdk.utils.Prefs;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.StandInBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in backend on the port that welrozo.host names, and waiting for the SDK's threads.
 */
public class StandIn {

    public static StandInBackend start() throws IOException {
        ApiClient.resetApiClient();
        return new StandInBackend(Integer.parseInt(System.getProperty("welrozo.host").split(":")[1]));
    }

    /** Registers a device through the REST API and stores its key, as the SDK does */
    public static String register(Context context) throws IOException {
        LoginRequest request = new LoginRequest();
        request.setDeviceId("device-1");
        request.setEmail("device-1@example.com");
        String key = ApiClient.getClient(context).create(ApiInterface.class).register(request).execute().body().getApiKey();
        Prefs.with(context).storeApiKey(key);
        ApiClient.resetApiClient();
        return key;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle(20);
        }
    }

    /** Runs the main looper for the given milliseconds of real time */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
