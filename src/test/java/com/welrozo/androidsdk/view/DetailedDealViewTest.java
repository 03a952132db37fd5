/*
 * Drives DetailedDealView inside a FragmentActivity against a fresh backend for each test. The
 * default time zone is fixed to GMT-04:00 so that the UTC times in deals turn into predictable
 * local times, and tearDown restores the zone and stops the backend. The tests cover a passed deal
 * shown before the server copy replaces it, removal before the answer arrives, activation through
 * DealInfoDialog with its effect on the cache and the opened URL, an error answer, and the text of
 * getTimeLeft.
 */
package com.welrozo.androidsdk.view;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.StandIn;
import com.welrozo.androidsdk.network.ApiClient;
import com.welrozo.androidsdk.network.ApiInterface;
import com.welrozo.androidsdk.network.model.Deal;
import com.welrozo.androidsdk.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailedDealViewTest {

    private static final Gson GSON = new Gson();
    private final TimeZone defaultZone = TimeZone.getDefault();
    private StandInBackend backend;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fixed offset has no daylight saving, so 16:00 UTC always shows as 12:00 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-04:00"));
        backend = StandIn.start();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(defaultZone);
        backend.stop();
    }

    private void show(DetailedDealView fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "deal").commitNow();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String clickActivate() throws Exception {
        activity.findViewById(R.id.btn_activate).performClick();
        StandIn.settle(100);
        // The dialog sits in the platform fragment manager, not the support one, under the tag
        // dealDialog.
        DealInfoDialog dialog = (DealInfoDialog) activity.getFragmentManager().findFragmentByTag("dealDialog");
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        // Confirming opens the deal's action URL as an ACTION_VIEW intent, whose data string the
        // helper returns.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void passedDealShowsAtOnceThenTheServerCopy() throws Exception {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_MONTH, 20);
        expiry.set(Calendar.HOUR_OF_DAY, 12);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Trace: 16:00 to 22:30 UTC in GMT-04:00 gives 12:00 PM - 6:30 PM, and an expiry at local
        // noon 20 days ahead shows as (19 days remaining).
        Deal deal = GSON.fromJson("{\"id\":2,\"name\":\"Passed\",\"startTime\":\"16:00:00\",\"endTime\":\"22:30:00\","
                + "\"expiryTime\":\"" + utc.format(expiry.getTime()) + "\",\"termsAndConditions\":\"<b>Once</b> a day\"}", Deal.class);

        show(DetailedDealView.newInstance(deal));
        assertEquals("Passed", text(R.id.name));
        assertEquals("12:00 PM - 6:30 PM", text(R.id.lbl_period_time));
        assertEquals("(19 days remaining)", text(R.id.lbl_period_day));
        // Html.fromHtml drops the bold tag and leaves the plain text.
        assertEquals("Once a day", text(R.id.txt_tc));

        // The passed deal shows at once; the fetch by id then replaces its fields with the server
        // copy.
        StandIn.await(() -> text(R.id.name).equals("Lunch menu 20% off"));
        assertEquals("On the whole lunch menu.", text(R.id.desc));
        assertEquals("8:00 AM - 12:00 PM", text(R.id.lbl_period_time));
    }

    @Test
    public void leavingBeforeTheDealArrivesDropsIt() throws Exception {
        // The answer arrives only after removal, and the test passes if the settle throws nothing.
        DetailedDealView fragment = DetailedDealView.newInstance(2);
        show(fragment);
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // the answer comes to a detached fragment, which has no activity for the image loader
        StandIn.settle(1000);
    }

    @Test
    public void confirmedActivationUncachesTheDealAndLaterClicksOpenTheUrl() throws Exception {
        String key = StandIn.register(activity);
        // Caching deals 1 and 2 lets the test see that a confirmed activation removes only deal 2
        // from Prefs.
        Prefs.with(activity).storeDeals(GSON.<List<Deal>>fromJson("[{\"id\":1},{\"id\":2}]", new TypeToken<List<Deal>>() {}.getType()));
        show(DetailedDealView.newInstance(2));
        StandIn.await(() -> text(R.id.name).equals("Lunch menu 20% off"));

        assertEquals("http://localhost/deals/2", clickActivate());
        StandIn.await(() -> text(R.id.btn_activate).equals(activity.getString(R.string.btn_deal_activated)));
        assertTrue(backend.user(key).activatedDeals.contains(2L));
        assertEquals(1, Prefs.with(activity).getDeals().size());
        assertEquals(1, Prefs.with(activity).getDeals().get(0).getId());

        // After recreate, the reloaded deal counts as activated: a click opens the action URL
        // without showing the dialog.
        controller.recreate();
        activity = controller.get();
        StandIn.await(() -> text(R.id.name).equals("Lunch menu 20% off"));
        activity.findViewById(R.id.btn_activate).performClick();
        assertNull(activity.getFragmentManager().findFragmentByTag("dealDialog"));
        assertEquals("http://localhost/deals/2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void activationAnsweredWithAnErrorKeepsTheCacheAndTheButton() throws Exception {
        StandIn.register(activity);
        // Deal 2 is activated directly through the API first, so the view's own activation gets an
        // error answer, and the button text and the single cached deal then stay as they were.
        ApiClient.getClient(activity).create(ApiInterface.class).updateDeal(2).execute();
        Prefs.with(activity).storeDeals(GSON.<List<Deal>>fromJson("[{\"id\":2}]", new TypeToken<List<Deal>>() {}.getType()));
        show(DetailedDealView.newInstance(2));
        StandIn.await(() -> text(R.id.name).equals("Lunch menu 20% off"));

        clickActivate();
        StandIn.settle(1000);
        assertEquals(activity.getString(R.string.btn_activate), text(R.id.btn_activate));
        assertEquals(1, Prefs.with(activity).getDeals().size());
    }

    /**
     * Formatting as yyyy-MM-dd in the default zone means getTimeLeft receives midnight of that
     * day, so the current time of day is lost.
     */
    private static String timeLeft(Calendar date) {
        return DetailedDealView.getTimeLeft(new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
    }

    @Test
    public void timeLeftShowsTheLargestUnitLeft() {
        Calendar now = Calendar.getInstance();
        Calendar date = (Calendar) now.clone();
        date.add(Calendar.DAY_OF_MONTH, -1);
        // A date that has already passed gives an empty string.
        assertEquals("", timeLeft(date));

        // tomorrow at midnight: the hours left today
        date.add(Calendar.DAY_OF_MONTH, 2);
        // Tomorrow's midnight is 23 minus the current hour in whole hours away; at 22:xx that is 1
        // hour, and at 23:xx it is 0, which gives an empty string.
        int hours = 23 - now.get(Calendar.HOUR_OF_DAY);
        assertEquals(hours == 0 ? "" : hours + (hours == 1 ? " hour" : " hours"), timeLeft(date));

        // Midnight 20 days ahead is 19 full days plus some hours away, shown as 19 days.
        date.add(Calendar.DAY_OF_MONTH, 19);
        assertEquals("19 days", timeLeft(date));

        // the same day next month is less than a month away, whatever the month's length
        date = (Calendar) now.clone();
        date.add(Calendar.MONTH, 1);
        // The count of days to the same time next month, minus one for the hours lost by parsing
        // to midnight: a 31-day month gives 30 days.
        long days = TimeUnit.MILLISECONDS.toDays(date.getTimeInMillis() - now.getTimeInMillis()) - 1;
        assertEquals(days + " days", timeLeft(date));

        // the same day next year is a year away, less today's hours
        date = (Calendar) now.clone();
        date.add(Calendar.YEAR, 1);
        assertTrue(timeLeft(date).matches("1[12] months"));
    }
}
