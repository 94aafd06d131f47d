package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bravazo.picfolio.StubAccount;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

import stubserver.StubServer;

/** The slideshow overlay's weather: the place found from the IP address, its current weather and tomorrow's high/low, each shown whole on the screen, clear of the clock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so the clock and the forecast can overlap
public class WeatherOverlayTest {
    @Test
    public void overlayShowsTheServersWeatherForTheDevicesPlace() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubServer server = StubServer.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            activity.setContentView(R.layout.overlay);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putBoolean("slideshowClock", true).putBoolean("weatherForecast", true).commit();
            Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");

            SnapWeatherOperations.loadDefaultLocation(activity);
            StubAccount.await(() -> prefs.contains("weatherLocation"), 10000);
            assertEquals("London, England, GB", prefs.getString("weatherLocation", null));

            OverlayHelper overlay = new OverlayHelper(activity, new OverlayHelper.Callback() {
                public boolean isSlideshow() { return true; }
                public void loadSlideshowCaption(boolean firstTime) { }
                public boolean isSlideshowPaused() { return false; }
                public boolean reuseCurrent() { return false; }
                public boolean reuseForecast() { return false; }
            });
            StubAccount.remoteConfigDefaults(activity); // showOverlay reads its alpha there
            overlay.showOverlay();
            overlay.startSlideshowOverlays(true);
            TextView temp = activity.findViewById(R.id.currentTemp), day1 = activity.findViewById(R.id.day1).findViewById(R.id.temp);
            StubAccount.await(() -> temp.length() > 0 && day1.length() > 0, 10000);

            assertEquals("12\u00B0", temp.getText().toString());
            assertEquals("\u26C5", ((TextView) activity.findViewById(R.id.currentIcon)).getText().toString());
            // a full day around 12 degrees swings 4 either way
            assertEquals("16\u00B0/8\u00B0", day1.getText().toString());
            // the clock's corner and the stacked forecast's each hold all they show, on the screen
            assertOnScreen(temp);
            assertOnScreen(activity.findViewById(R.id.day4));
            // a 12-hour clock drops its AM/PM, which kept the first forecast day's column over it
            TextView clock = activity.findViewById(R.id.clock);
            assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d+:\\d\\d"));
            assertFalse(Rect.intersects(bounds(clock), bounds(activity.findViewById(R.id.day1))));
        } finally {
            server.stop();
            TimeZone.setDefault(zone);
        }
    }

    private static void assertOnScreen(View view) {
        shadowOf(Looper.getMainLooper()).idle(); // lays out the texts that arrived
        Rect at = bounds(view);
        View screen = view.getRootView();
        assertTrue(at.height() > 0 && at.top >= 0 && at.bottom <= screen.getHeight() && at.right <= screen.getWidth());
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
