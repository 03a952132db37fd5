/*
 * Checks the timing of the OffersViewPager ad carousel on Robolectric's paused main looper, which
 * the advance helper moves forward in whole seconds. Three ads get coupon priorities 0, 1 and 0.
 * The tests assert a 15-second stay on a standard ad and 30 seconds on a high-priority one, the
 * current index kept in Prefs, and a single onScrollCompleted call after the last ad, after which
 * the kept index is back at 0.
 */
package com.welrozo.androidsdk.adapter;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.network.model.Ad;
import com.welrozo.androidsdk.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OffersViewPagerTest {

    private Activity activity;
    private OffersViewPager pager;
    private int completed;

    @Before
    public void setUp() {
        // the second ad's first coupon has PRIORITY_HIGH
        List<Ad> ads = new Gson().fromJson("[{\"id\":1,\"coupons\":[{\"priority\":0}]},{\"id\":2,\"coupons\":[{\"priority\":1}]},"
                        + "{\"id\":3,\"coupons\":[{\"priority\":0}]}]", new TypeToken<List<Ad>>() {}.getType());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new OffersViewPager(activity);
        pager.setAds(ads);
        pager.setAdapter(new OffersPagerAdapter(activity, ads));
        pager.setListener(new OffersViewPager.OffersViewPagerListener() {
            @Override
            public void onScrollCompleted() {
                completed++;
            }
        });
        activity.setContentView(pager);
    }

    private void advance(int seconds) {
        // idleFor moves the looper clock forward and runs every message that falls due in that
        // span, so the carousel's delayed posts fire without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scrollsByPriorityAndCompletesOnceAfterTheLastAd() {
        pager.measure(0, 0);
        assertNotNull(pager.findViewById(R.id.ad_image));
        // Trace: after 14 s the pager is still on ad 0 and the 15th second moves it to ad 1; ad 1
        // holds through 29 more seconds and moves at the 30th; 15 more seconds on ad 2 complete
        // the run.
        advance(14);
        assertEquals(0, pager.getCurrentItem());
        advance(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, Prefs.with(activity).getLastAdIndex());
        advance(29);
        assertEquals(1, pager.getCurrentItem());
        advance(1);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, completed);
        advance(15);
        assertEquals(1, completed);
        assertEquals(0, Prefs.with(activity).getLastAdIndex());
        // Two further minutes bring no second completion, so the carousel stops after one pass.
        advance(120);
        assertEquals(1, completed);
    }

    @Test
    public void resumeStartsFromTheKeptIndex() {
        Prefs.with(activity).setLastAdIndex(1);
        pager.resume();
        assertEquals(1, pager.getCurrentItem());
        advance(29);
        assertEquals(1, pager.getCurrentItem());
        advance(1);
        assertEquals(2, pager.getCurrentItem());

        // an index kept for a longer list resumes at the last ad
        Prefs.with(activity).setLastAdIndex(5);
        pager.resume();
        assertEquals(2, pager.getCurrentItem());
    }
}
