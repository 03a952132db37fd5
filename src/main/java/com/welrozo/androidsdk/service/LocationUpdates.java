/*
 * An IntentService that handles location results delivered inside intents on its worker thread.
 */
package com.welrozo.androidsdk.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

/**
 * Receives location updates delivered through intents
 */
public class LocationUpdates extends IntentService {

    private String TAG = LocationUpdates.class.getSimpleName();
    public LocationUpdates() {
        super(LocationUpdates.class.getSimpleName());
    }

    public LocationUpdates(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored rather than processed.
        if (intent != null) {
            processLocation(intent);
        }
    }

    private void processLocation(Intent intent) {


        // extractResult gives a result only for intents that hasResult accepts, so other intents
        // are skipped without reading a location.
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            result.getLastLocation();

        }
    }
}
