package com.welrozo.androidsdk.example;

import android.Manifest;

import com.welrozo.androidsdk.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;

import backend.StandInBackend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example against the stand-in: its own, or the one the README starts on the port of welrozo.host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        try {
            backend = StandIn.start();
        } catch (BindException e) {
            // the README's stand-in already serves that port
        }
    }

    @After
    public void tearDown() throws Exception {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void showsPushedMessagesButNoPings() throws Exception {
        // with the permission, resume and pause reach Play services' location client too
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().pause().resume().get();

        StandIn.await(() -> activity.messages.getText().toString().contains("\"ads\""));
        StandIn.settle(StandInBackend.PING_SECONDS * 1000 + 500);
        String shown = activity.messages.getText().toString();
        System.out.println("The example shows:\n" + shown);
        assertTrue(shown.contains("welcome"));
        assertFalse(shown.contains("ping"));
    }
}
