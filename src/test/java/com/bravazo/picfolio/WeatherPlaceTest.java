/*
 * Starts StubServer on its own, with no account signed in, and opens GeolocationLookupActivity. It
 * types "Par", presses search and waits until the list has rows, then expects one visible row
 * reading "Paris, Ile-de-France, FR". The finally block stops the server even when an assertion
 * fails.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The weather place lookup of the slideshow settings: a search lists the places the server finds. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherPlaceTest {
    @Test
    public void searchListsThePlacesFound() throws Exception {
        StubServer server = StubServer.start();
        try {
            GeolocationLookupActivity activity = Robolectric.buildActivity(GeolocationLookupActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.search)).setText("Par");
            activity.findViewById(R.id.searchButton).performClick();
            ListView list = activity.findViewById(R.id.listview);
            // The lookup answers asynchronously, and a child count above zero means the rows have
            // been laid out.
            await(() -> list.getChildCount() > 0, 10000);

            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(1, list.getCount());
            // The row view is the TextView itself, so its text is the whole formatted place line.
            assertEquals("Paris, Ile-de-France, FR", ((TextView) list.getChildAt(0)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
