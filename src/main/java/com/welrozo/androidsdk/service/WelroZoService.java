/*
 * Ties device location to a WebSocket channel on the backend. initialize runs
 * WelrozoServiceInitializer, which first calls basicInitialize off the main thread. That builds
 * the fused location client, then either reuses the stored API key or registers the device before
 * connecting. The initializer then calls onPostInitialize on the main thread to publish the last
 * known location. Once the socket opens it subscribes to channelName. A "welcome" reply marks the
 * service connected, sends the key and flushes any pending location, and each "ping" flushes
 * again. Location fixes wait in lastLocation until a flush sends them, and other server messages
 * go to the MessageListener.
 */
package com.welrozo.androidsdk.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welrozo.androidsdk.app.Config;
import com.welrozo.androidsdk.network.ApiClient;
import com.welrozo.androidsdk.network.ApiInterface;
import com.welrozo.androidsdk.network.model.Ad;
import com.welrozo.androidsdk.network.model.User;
import com.welrozo.androidsdk.network.model.request.LoginRequest;
import com.welrozo.androidsdk.utils.Prefs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Welrozo service that encapsulates location updates and server communication with the backend
 */
public class WelroZoService {


    private static final String TAG = WelroZoService.class.getSimpleName();

    /**
     * Static, so a new instance's channel name replaces the one that every instance sends on.
     */
    private static String channelName;
    private MessageListener messageListener;
    private String apiKey;
    private String partnerKey;
    private Context context;

    private URI uri;
    private WebSocketClient mWebSocketClient;
    /**
     * Set true by the server's welcome message. Until then updateLocation only parks the location
     * for a later flush.
     */
    private boolean connected;

    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location lastLocation;
    /**
     * The last location sent through flushLastLocation, used as the reference point for its
     * distance check. Direct updateLocation calls do not change it.
     */
    private Location lastPublishedLocation;


    public WelroZoService(Context context, String channelName) {
        // The partner key is read once here and sent in every WebSocket Authorization header.
        partnerKey = Prefs.with(context).getPartnerApiKey();
        this.context = context;
        this.channelName = channelName;
        connected = false;
        try {
            uri = new URI(Config.URL_WS);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server url", e);
        }
    }

    /**
     * Initializes library: registers the user with the backend if needed and connects to web sockets
     */
    public void initialize(Activity activity) {
        new WelrozoServiceInitializer(this, activity).execute();
    }

    /**
     * Runs on the AsyncTask's worker thread. The socket connects here only when an API key is
     * already stored; otherwise it connects after registration answers.
     */
    void basicInitialize(final Activity activity) {
        // init location client
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null || locationResult.getLocations() == null || locationResult.getLocations().isEmpty()) {
                    return;
                }

                // Only the first location of a batch is kept, and it overwrites any earlier unsent
                // one.
                lastLocation = locationResult.getLocations().get(0);
                // published with the next flush
            }

        };

        String storedAPIKey = Prefs.with(context).getApiKey();


        // A null stored key means this device has not registered yet.
        if (storedAPIKey == null) {
            registerUser(activity);
        } else {
            apiKey = storedAPIKey;
            connectWebSocket();
        }
    }

    private void registerUser(final Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id is a fixed prefix plus the Android ID, and the email reuses that id, so
        // the same device produces the same registration values each time.
        String id = "A3F4B2IND" + androidId;


        LoginRequest user = new LoginRequest();
        user.setDeviceId(id);
        user.setEmail(id + "@sdk-users.example");



        ApiInterface apiService = ApiClient.getClient(activity.getApplicationContext()).create(ApiInterface.class);
        Call<User> call = apiService.register(user);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                // An unsuccessful response, an empty body or a network failure leaves no key
                // stored and no socket open, so the next initialize tries to register again.
                if (!response.isSuccessful()) {
                    return;
                }

                User registeredUser = response.body();


                if (registeredUser == null) {
                    return;
                }

                // The key is persisted for later basicInitialize calls and kept in apiKey, then
                // ApiClient is reset and the socket connects using it.
                Prefs.with(context).storeApiKey(registeredUser.getApiKey());
                apiKey = registeredUser.getApiKey();

                ApiClient.resetApiClient();
                connectWebSocket();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {

            }
        });

    }

    /**
     * Publishes the last known location once initialization is done
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION})
    void onPostInitialize(final Activity activity) {

        // Publishing stops quietly when neither fine nor coarse location permission is granted.
        if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            // If the socket is not connected yet, updateLocation parks this
                            // location and the welcome message flushes it.
                            updateLocation(location);
                        }
                    }
                });
    }

    /**
     * Activates the ad's coupon at the backend. Runs synchronously: call it off the main thread
     */
    void activateCoupon(Ad ad) {
        ApiInterface apiService = ApiClient.getClient(context).create(ApiInterface.class);
        try {
            // execute blocks the calling thread. An IOException is only logged, and the response
            // is not examined.
            apiService.updateCoupon(ad.getId()).execute();
        } catch (IOException e) {
            Log.e(TAG, "activateCoupon: " + e.getLocalizedMessage());
        }
    }

    void sendMessage(String message) {

        try {
            JSONObject json = new JSONObject();
            json.put("command", "message");
            // identifier and data are JSON texts nested as string values. For channel "Deals" and
            // message "update-location;k;1.5;2.5", data becomes
            // {"message":"update-location;k;1.5;2.5"}.
            json.put("identifier", "{\"channel\":\"" + channelName + "\"}");
            json.put("data", "{\"message\":\"" + message + "\"}");
            // the payload carries the api key, so it is not logged
            Log.e(TAG, "sending message on channel: " + channelName);

            mWebSocketClient.send(json.toString());
        } catch (WebsocketNotConnectedException e) {
            // A send on an unconnected socket drops the message and starts a fresh connection; the
            // message is not resent.
            connectWebSocket();
        } catch (JSONException e) {

        }

    }


    void subscribe(String channel) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "subscribe");
            // Called from onOpen with channelName, before any message is sent on that channel.
            json.put("identifier", "{\"channel\":\"" + channel + "\"}");
            Log.e(TAG, "sending: " + json.toString());

            mWebSocketClient.send(json.toString());
        } catch (JSONException e) {

        }

    }

    /**
     * Establish basic connection
     */
    private void basicConnect() {
        // Sends the API key over the channel as "insta-connection;<key>", right after the welcome
        // message sets connected.
        sendMessage("insta-connection;" + apiKey);
    }

    /**
     * Update location manually with location object provided
     * @param location location to publish
     */
    public void updateLocation(Location location) {
        Log.e(TAG, "updateLocation");


        // For example, when connected with key k at 1.5, 2.5 this sends
        // "update-location;k;1.5;2.5". When not connected, the location replaces lastLocation
        // instead.
        if (connected && location != null) {
            Log.i(TAG, "WS: Updating location: " + location.getLatitude() + ", " + location.getLongitude());
            sendMessage("update-location;" + apiKey + ";" + location.getLatitude() + ";" + location.getLongitude());
        } else {
            lastLocation = location;
        }
    }

    /**
     *  Publishes the last known location if it moved more than the threshold since the last published one
     */
    private void flushLastLocation() {
        if (lastLocation != null) {
            float distanceThreshold = 10; // mts
            // With the 10 m threshold, a fix 8 m from the last published one stays pending in
            // lastLocation, while one 12 m away is passed to updateLocation and becomes the new
            // reference. The first fix always passes because there is no reference yet.
            if (lastPublishedLocation == null || lastPublishedLocation.distanceTo(lastLocation) > distanceThreshold) {
                updateLocation(lastLocation);
                lastPublishedLocation = lastLocation;
                lastLocation = null;
            }
        }
    }

    private void connectWebSocket() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Package-Name", context.getPackageName());
        // Authorization carries both keys as "Token api_key=<apiKey>::<partnerKey>", and only the
        // header names are logged.
        headers.put("Authorization", "Token api_key=" + apiKey + "::" + partnerKey);
        Log.e(TAG, "Ws url: " + uri);
        Log.e(TAG, "Ws Headers: " + headers.keySet().toString());
        mWebSocketClient = new WebSocketClient(uri, new Draft_10(), headers, 0) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                subscribe(channelName);
            }

            @Override
            public void onMessage(String text) {

                try {
                    Log.i(TAG, "WS: Message received: " + text);
                    JSONObject payload = new JSONObject(text);

                    if (payload.has("type")) {
                        if ("welcome".equals(payload.getString("type"))) {
                            // connected is set before flushLastLocation runs so that its
                            // updateLocation call sends the location rather than parking it.
                            connected = true;
                            basicConnect();
                            flushLastLocation();
                        }

                        // Every typed message except ping, including welcome itself, goes to the
                        // listener as raw text. A ping only triggers a location flush, so pending
                        // fixes go out at the server's ping rate.
                        if (!"ping".equals(payload.getString("type"))) {
                            messageListener.onMessageReceived(text);
                        } else {
                            flushLastLocation();
                        }

                    } else if (payload.has("message")) {
                        // An untyped message with a message field hands the listener just that
                        // field's string.
                        String message = payload.getString("message");
                        messageListener.onMessageReceived(message);
                    }


                } catch (JSONException e) {
                    // ignore all irrelevant responses
                }

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e(TAG, "onClose: " + reason);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError: " + e.getLocalizedMessage());
            }
        };
        // For a wss URI the client uses the platform's default SSLContext. If none is available
        // the error is logged and connect still runs.
        if ("wss".equals(uri.getScheme())) {
            try {
                mWebSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(SSLContext.getDefault()));
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Ws TLS: " + e.getLocalizedMessage());
            }
        }
        mWebSocketClient.connect();

    }

    /**
     * Set this before initialize, because onMessage calls the listener without a null check.
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;

    }

    /**
     * Starts requesting location updates.
     */
    public void initializeLocationManager() {
        // Does nothing until basicInitialize has created the location client, and nothing without
        // a location permission.
        startRequestingLocationUpdates();
    }

    public void onPause() {
        if (mFusedLocationClient == null) {
            // service is not initialized
            return;
        }
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    public void onResume() {
        startRequestingLocationUpdates();
    }

    private void startRequestingLocationUpdates() {

        if (mFusedLocationClient == null) {
            // service is not initialized
            return;
        }

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.LOCATION_INTERVAL);
        // With LOCATION_INTERVAL at 60000 ms, the requested interval is 60 s and the fastest is 30
        // s. Fixes closer than 10 m apart are not delivered.
        locationRequest.setFastestInterval(Config.LOCATION_INTERVAL / 2); // 30 sec
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(10); // 10 mts

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null Looper makes the callback run on the calling thread's looper.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null /* Looper */);
    }

}
