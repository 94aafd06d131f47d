/*
 * Exercises the settings screens the way a user would. open builds an activity and drains the main
 * looper. click finds the ListView row bound to a preference and performs its item click. Each
 * test then checks the activity started, the dialog shown, or the value written to the default
 * SharedPreferences. The pin test also enters codes through type and moves back the stored leave
 * timestamp so the lock triggers. setUp runs before each test to fetch the application and its
 * preferences and to install remote-config defaults through StubAccount.
 */
package com.bravazo.picfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The settings hub and the screens it opens: each row opens its screen, each change is stored where its reader looks. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are reassigned in setUp for every test. prefs is the default SharedPreferences
     * file that the assertions read.
     */
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        StubAccount.remoteConfigDefaults(app);
    }

    /**
     * setup() runs create through resume. Idling the main looper afterwards runs the work the
     * screen posted while starting, before the test inspects it.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row of the preference as a user does (the screen's list item). */
    static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity with the Preference object, because the adapter's items are
        // the preferences themselves. A key that is not on this screen ends in the AssertionError
        // below instead of being skipped silently.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) {
                // performItemClick goes through the list's item-click path with null for the row
                // view. The idle afterwards runs what the click posted, such as dialogs or started
                // intents.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void hubOpensTheSettingsScreensAndOffersThePurchase() {
        SettingsActivity hub = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // an unentitled user is offered the purchase, not a current licence
        assertNotNull(hub.findPreference("purchase"));
        assertNull(hub.findPreference("current"));

        // Each click's started intent is read straight away, so the following click's intent is
        // the next one in the queue.
        click(hub, "display");
        assertEquals(SettingsDisplayActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        click(hub, "slideshow");
        assertEquals(SettingsSlideshowActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        click(hub, "downloadsanduploads");
        assertEquals(SettingsDownloadActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportFaqRowAnswersItsQuestion() {
        SettingsSupportActivity support = open(SettingsSupportActivity.class, new Intent(app, SettingsSupportActivity.class));
        // getLatestDialog returns whatever was shown last, so this relies on the click showing the
        // answer dialog and nothing after it.
        click(support, "faq_videos");
        MaterialDialog answer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.bravazo.photos2.R.string.faq_videos_answer), answer.getContentView().getText().toString());
    }

    @Test
    public void displayOverlayChoiceIsStoredForTheGallery() {
        SettingsDisplayActivity display = open(SettingsDisplayActivity.class, new Intent(app, SettingsDisplayActivity.class));
        click(display, "overlay");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The positions in the overlay choice list line up with GalleryActivity's constants, so
        // the row at position ALWAYS_OFF is that option. Reading with the default AUTO_HIDE makes
        // a missing write fail the assertion.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(GalleryActivity.ALWAYS_OFF).itemView.performClick();
        assertEquals(GalleryActivity.ALWAYS_OFF, prefs.getInt("overlay", GalleryActivity.AUTO_HIDE));
    }

    @Test
    public void autoUploadOnKeepsOnlyNewPhotosAndOpensTheUploadLocation() {
        // The permission is granted before the screen opens, so the auto-upload path runs without
        // a runtime permission prompt.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SettingsDownloadActivity settings = open(SettingsDownloadActivity.class, new Intent(app, SettingsDownloadActivity.class));
        // before is taken ahead of the click, so an autouploadtime stamped during the click can be
        // no earlier than it.
        long before = System.currentTimeMillis();
        click(settings, "autoupload");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // SyncService reads these: upload only what is newer than now
        assertTrue(prefs.getBoolean("autoupload", false));
        assertTrue(prefs.getLong("autouploadtime", 0) >= before);
        List<String> services = new ArrayList<>(); // Analytics starts its own too, with the install's permissions
        // Every started service is drained into the list, and the list is printed in the assertion
        // message if SyncService is missing.
        for (Intent service; (service = shadowOf(settings).getNextStartedService()) != null; ) services.add(service.getComponent().getClassName());
        assertTrue(services.toString(), services.contains(SyncService.class.getName()));
        assertEquals(UploadLocationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void slideshowSleepSwitchEnablesTheSleepTimes() {
        SettingsSlideshowActivity slideshow = open(SettingsSlideshowActivity.class, new Intent(app, SettingsSlideshowActivity.class));
        // The sleep time rows start disabled. One click on the switch row stores true and enables
        // both sleep time rows.
        assertFalse(slideshow.findPreference("sleepStart").isEnabled());
        click(slideshow, "sleep");
        assertTrue(prefs.getBoolean("sleep", false));
        assertTrue(slideshow.findPreference("sleepStart").isEnabled());
        assertTrue(slideshow.findPreference("sleepEnd").isEnabled());

        // Each slideshow screen is opened from the exact intent its predecessor started. The chain
        // runs from slideshow to display, from display to weather, and from weather back to
        // display.
        click(slideshow, "slideshowDisplay");
        Intent next = shadowOf(slideshow).getNextStartedActivity();
        assertEquals(SettingsSlideshowDisplayActivity.class.getName(), next.getComponent().getClassName());
        SettingsSlideshowDisplayActivity display = open(SettingsSlideshowDisplayActivity.class, next);
        click(display, "slideshowDisplay");
        next = shadowOf(display).getNextStartedActivity();
        assertEquals(SettingsSlideshowWeatherActivity.class.getName(), next.getComponent().getClassName());
        // the weather screen's own display row leads back to the display settings, not to itself
        SettingsSlideshowWeatherActivity weather = open(SettingsSlideshowWeatherActivity.class, next);
        click(weather, "slideshowDisplay");
        assertEquals(SettingsSlideshowDisplayActivity.class.getName(), shadowOf(weather).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeChosenInDisplaySettingsIsApplied() {
        SettingsDisplayActivity display = open(SettingsDisplayActivity.class, new Intent(app, SettingsDisplayActivity.class));
        click(display, "theme");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Light
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is read back with getString because the list stores its values as strings.
        // The night mode assertion reads AppCompatDelegate's static default, which holds for the
        // whole process.
        assertEquals("10", prefs.getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void pinSetInDisplaySettingsLocksTheAppAfterTheTimeout() {
        SettingsDisplayActivity display = open(SettingsDisplayActivity.class, new Intent(app, SettingsDisplayActivity.class));
        click(display, "pin");
        Intent setPin = shadowOf(display).getNextStartedActivity();
        SnapAppLockActivity pad = open(SnapAppLockActivity.class, setPin);
        // Setting a pin takes the same code twice, and the pad finishes once they match. The
        // result is handed to the display screen by hand with receiveResult, and only after that
        // is the lock preference checked.
        type(pad, "1234");
        type(pad, "1234");
        assertTrue(pad.isFinishing());
        shadowOf(display).receiveResult(setPin, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("lock", false));

        // leave a screen of the app and come back after the 60 s timeout (the lock's stamp of leaving is moved back: the clock is real)
        ActivityController<DreamSettingsActivity> screen = Robolectric.buildActivity(DreamSettingsActivity.class).setup();
        screen.pause().stop();
        // Subtracting 61 000 ms puts the last activity one second past the 60 s timeout. If the
        // stamp was never written, 0 minus 61 000 is still long past. commit() is synchronous, so
        // the value is stored before restart reads it.
        prefs.edit().putLong("LAST_ACTIVE_MILLIS", prefs.getLong("LAST_ACTIVE_MILLIS", 0) - 61_000).commit();
        screen.restart().start().resume();
        Intent lock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SnapAppLockActivity.class.getName(), lock.getComponent().getClassName());

        SnapAppLockActivity unlock = open(SnapAppLockActivity.class, lock);
        // A wrong code must leave the pad open, and only the code that was set finishes it.
        type(unlock, "9999");
        assertFalse(unlock.isFinishing());
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
    }

    /**
     * Presses one button per character, finding it by the resource name pin_code_button_ plus the
     * character, so pin must hold only characters that have such a button.
     */
    private static void type(Activity pad, String pin) {
        for (char c : pin.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier("pin_code_button_" + c, "id", pad.getPackageName())).performClick();
    }
}
