/*
 * Drives the launcher start through Start.launch and checks which activity ends up on top. On a
 * fresh install no account file exists, and the wizard is expected in connect mode. A second test
 * turns both wizard pages off through Remote Config and checks that the wizard closes on its first
 * next. The last test writes the preferences and account file that a sign-in leaves, then expects
 * SelectAlbumActivity with a laid-out grid and no further screen started. Each test seeds its own
 * state in the Robolectric application.
 */
package com.bravazo.picfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

/** The program's start: the launcher intent shows the connect wizard on a fresh install, the album grid with an account. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsTheConnectWizard() throws Exception {
        // Start.launch hands back the activity left on top; nothing has written an account file or
        // sign-in settings yet.
        Activity top = Start.launch();
        assertEquals(WizardActivity.class, top.getClass());
        // The extra defaults to false here, so the check fails if the wizard was opened in any
        // mode other than connect.
        assertTrue(top.getIntent().getBooleanExtra(WizardActivity.CONNECT, false));
    }

    @Test
    public void startWizardWithNoPageToShowClosesOnNext() {
        Context app = RuntimeEnvironment.getApplication();
        StubAccount.remoteConfigDefaults(app);
        StubAccount.remoteConfig(Map.of("wizard_photos", false, "wizard_slideshow", false)); // Remote Config turns both pages off
        WizardActivity.sHandler = new WizardActivity.Handler();
        Intent page = new Intent(app, WizardActivity.class).putExtra(WizardActivity.PHOTO, true); // as showStartWizard(photos) opens it
        // setup() runs create, start and resume, so the wizard's views exist before the click.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, page).setup().get();
        wizard.findViewById(R.id.wizard_next).performClick();
        // The wizard calls finish when next finds no page left to show, which makes isFinishing
        // true.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void withAnAccountShowsTheAlbumGrid() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // what an earlier sign-in leaves: the account file and the settings it set
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("postBan", true).putBoolean("googlephotosapi", true).commit();
        Account account = new Account();
        account.setUser("user@example.com");
        account.setRefreshToken("refresh-token");
        try (FileOutputStream out = SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE)) {
            // The same default preferences go to AccountFile.write that the app reads, so the
            // written account matches the flags set above.
            AccountFile.write(app, PreferenceManager.getDefaultSharedPreferences(app), out, Collections.singletonList(account));
        }

        Activity top = Start.launch();
        assertEquals(SelectAlbumActivity.class, top.getClass());
        assertTrue(top.findViewById(R.id.grid).isShown());
        // A positive height shows that layout ran, not only that the view is marked visible.
        assertTrue(top.findViewById(R.id.grid).getHeight() > 0);
        // A null result means the album screen started nothing on top of itself, so no wizard or
        // login screen was queued.
        assertNull(shadowOf(top).getNextStartedActivity());
    }
}
