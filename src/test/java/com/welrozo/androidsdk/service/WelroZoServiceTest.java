/*
 * Runs WelroZoService against the backend that StandIn.start launches, with a fresh backend for
 * each test and a partner key stored before each. Listener messages go into a
 * CopyOnWriteArrayList, so received can iterate over them while another thread adds more. The
 * tests cover registration once per stored key, a failed registration, location publishing after
 * the welcome with a minimum move, coupon activation, and ad click tracking.
 */
package com.welrozo.androidsdk.service;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;
import com.welrozo.androidsdk.StandIn;
import com.welrozo.androidsdk.network.ApiClient;
import com.welrozo.androidsdk.network.ApiInterface;
import com.welrozo.androidsdk.network.model.Ad;
import com.welrozo.androidsdk.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.StandInBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelroZoServiceTest {

    private StandInBackend backend;
    private Activity activity;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.with(activity).storePartnerApiKey("partner-1");
    }

    @After
    public void tearDown() throws Exception {
        if (backend != null) {
            backend.stop();
        }
    }

    private WelroZoService service() {
        WelroZoService service = new WelroZoService(activity, "DealsChannel");
        service.setMessageListener(new MessageListener() {
            @Override
            public void onMessageReceived(String message) {
                messages.add(message);
            }
        });
        return service;
    }

    private boolean received(String text) {
        for (String message : messages) {
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void firstStartRegistersAndALaterOneConnectsWithTheStoredKey() throws Exception {
        // The first initialize has no stored key, so it registers and stores the returned key, and
        // the backend records the Package-Name header as that user's package; the second
        // initialize reuses the key, and the registration count stays at 1.
        service().initialize(activity);
        StandIn.await(() -> received("\"ads\""));
        String key = Prefs.with(activity).getApiKey();
        assertNotNull(backend.user(key));
        assertEquals(activity.getPackageName(), backend.user(key).packageName);
        assertEquals(1, backend.registrations.get());

        messages.clear();
        service().initialize(activity);
        StandIn.await(() -> received("\"ads\""));
        assertEquals(1, backend.registrations.get());
        assertEquals(key, Prefs.with(activity).getApiKey());
    }

    @Test
    public void failedRegistrationStoresNoKey() throws Exception {
        // With the backend stopped, registration cannot reach it, and after a second of looper
        // time no key has been stored.
        backend.stop();
        backend = null;
        service().initialize(activity);
        StandIn.settle(1000);
        assertNull(Prefs.with(activity).getApiKey());
    }

    @Test
    public void keptLocationIsPublishedAfterWelcomeAndMovesUnderTenMetresAreNot() throws Exception {
        WelroZoService service = service();
        // A location given before initialize is kept and published after the welcome: the user's
        // stored coordinates match it to 1e-9, and the deals message names Lunch menu but not
        // museum.
        service.updateLocation(location(40.4168, -3.7038));
        service.initialize(activity);
        StandIn.await(() -> received("\"deals\""));
        StandInBackend.User user = backend.user(Prefs.with(activity).getApiKey());
        assertArrayEquals(new double[]{40.4168, -3.7038}, user.location, 1e-9);
        assertTrue(received("Lunch menu"));
        assertFalse(received("museum"));

        // Play services hands new locations to the callback; pings publish them
        Field field = WelroZoService.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        LocationCallback callback = (LocationCallback) field.get(service);
        user.location = null;
        // A latitude change of 0.00004 degrees is about 4.4 m, under ten metres, so after a full
        // ping period plus a second the user's location is still null.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location(40.41684, -3.7038))));
        StandIn.settle(StandInBackend.PING_SECONDS * 1000 + 1000);
        assertNull(user.location);

        // A latitude change of 0.0009 degrees is about 100 m, so this move is published and the
        // backend's location becomes 40.4177.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location(40.4177, -3.7038))));
        StandIn.await(() -> user.location != null);
        assertEquals(40.4177, user.location[0], 1e-9);
    }

    @Test
    public void activateCouponActivatesTheAdAtTheBackend() throws Exception {
        // register stores a key and then resets the client, so the activation request carries that
        // key and the backend can list ad 10 under it.
        String key = StandIn.register(activity);
        Ad ad = new Gson().fromJson("{\"id\":10}", Ad.class);
        new WelrozoServiceActivateCoupon(new WelroZoService(activity, "DealsChannel"), ad).execute();
        StandIn.await(() -> backend.user(key).activatedAds.contains(10L));
    }

    @Test
    public void trackAdClickKeepsTheStatusWithTheStoredKey() throws Exception {
        String key = StandIn.register(activity);
        ApiInterface api = ApiClient.getClient(activity).create(ApiInterface.class);
        // For ad 10 the answer has a null error and the status is kept under that id, while ad 99
        // gets a non-null error.
        assertNull(api.trackAdClick(10, "clicked").execute().body().getError());
        assertEquals("clicked", backend.user(key).adStatus.get(10L));
        assertNotNull(api.trackAdClick(99, "clicked").execute().body().getError());
    }
}
