/*
 * An AsyncTask that runs WelroZoService.basicInitialize on a background thread and then
 * onPostInitialize on the main thread. Location publishing therefore starts only after the
 * location client exists.
 */
package com.welrozo.androidsdk.service;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.RequiresPermission;

/**
 * Initialize welrozo lib networking & registration AsyncTask
 */
public class WelrozoServiceInitializer extends AsyncTask<Void, Void, Void>{

    private WelroZoService service;
    private Activity activity;

    public WelrozoServiceInitializer(WelroZoService service, Activity activity) {

        this.service = service;

        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        service.basicInitialize(activity);
        return null;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION})
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // onPostExecute runs on the main thread, where the last-location success listener is tied
        // to the activity.
        service.onPostInitialize(activity);
    }
}
