/*
 * Shows how a host app wires in the SDK: store the partner key, create the WelroZoService, attach
 * a message listener, initialize, and then forward onResume and onPause. Messages are appended to
 * a package-visible TextView that tests read directly.
 */
package com.welrozo.androidsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welrozo.androidsdk.service.MessageListener;
import com.welrozo.androidsdk.service.WelroZoService;
import com.welrozo.androidsdk.utils.Prefs;

/**
 * Example of the host app's part: gives its partner key, starts the SDK and shows each pushed message.
 */
public class ExampleActivity extends Activity {

    private WelroZoService service;
    TextView messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messages = new TextView(this);
        setContentView(messages);

        // Storing the key first means any ApiClient built afterwards puts it into the
        // Authorization header.
        Prefs.with(this).storePartnerApiKey("example-partner-key");
        service = new WelroZoService(this, "DealsChannel");
        service.setMessageListener(new MessageListener() {
            @Override
            public void onMessageReceived(final String message) {
                // runOnUiThread runs the append at once on the main thread and posts it otherwise,
                // so the TextView is only touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messages.append(message + "\n");
                    }
                });
            }
        });
        service.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        service.onResume();
    }

    @Override
    protected void onPause() {
        service.onPause();
        super.onPause();
    }
}
