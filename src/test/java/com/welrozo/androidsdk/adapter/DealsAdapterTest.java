/*
 * Checks that DealsAdapter binds each deal's name and shop address into a row, coloured with the
 * two colours given to setStyle. Two deals are parsed with plain Gson, so the JSON keys use the
 * camel-case field names. The RecyclerView is then measured and laid out by hand so that both rows
 * exist before the assertions.
 */
package com.welrozo.androidsdk.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrozo.androidsdk.R;
import com.welrozo.androidsdk.network.model.Deal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DealsAdapterTest {

    @Test
    public void rowsShowNameAndAddressInTheStyleColours() {
        List<Deal> deals = new Gson().fromJson("[{\"id\":1,\"name\":\"Coffee\",\"shopAddress\":\"1 Main St\"},"
                        + "{\"id\":2,\"name\":\"Pizza\",\"shopAddress\":\"2 Side St\"}]", new TypeToken<List<Deal>>() {}.getType());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        DealsAdapter adapter = new DealsAdapter(activity, deals);
        adapter.setStyle(Color.RED, Color.BLUE);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        recycler.measure(0, 0);
        // Laying the view out explicitly creates the row views, and the assertions read child 1,
        // the second deal, Pizza.
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        TextView name = recycler.getChildAt(1).findViewById(R.id.name);
        TextView address = recycler.getChildAt(1).findViewById(R.id.address);
        assertEquals("Pizza", name.getText().toString());
        assertEquals("2 Side St", address.getText().toString());
        // The first colour passed to setStyle goes to the name and the second to the address.
        assertEquals(Color.RED, name.getCurrentTextColor());
        assertEquals(Color.BLUE, address.getCurrentTextColor());
    }
}
