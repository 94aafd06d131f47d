package com.bravazo.picfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The licence gates: albums, the screensaver and What's New open only for an entitled user. */
@RunWith(AppTestRunner.class)
public class LicenceTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        StubAccount.remoteConfigDefaults(app);
        // what an earlier sign-in leaves: the account file and the settings it set
        prefs.edit().putBoolean("postBan", true).putBoolean("googlephotosapi", true).commit();
        Account account = new Account();
        account.setUser(StubAccount.EMAIL);
        account.setRefreshToken("refresh-token");
        try (FileOutputStream out = SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE)) {
            AccountFile.write(app, prefs, out, Collections.singletonList(account));
        }
    }

    @Test
    public void albumOpensOnlyForAnEntitledUser() throws Exception {
        SelectAlbumActivity albums = (SelectAlbumActivity) Start.launch();
        assertEquals(app.getString(com.bravazo.photos2.R.string.trialexpired_phone), ((TextView) albums.findViewById(R.id.trial_text)).getText().toString());
        assertTrue(albums.findViewById(R.id.trial_layout).isShown());
        assertTrue(albums.findViewById(R.id.trial_layout).hasOnClickListeners()); // a tap on the banner opens the purchase screen

        SnapAlbum album = new SnapAlbum();
        album.put("id", "album1");
        album.put("title", "Holidays");
        albums.launchAlbum(albums.findViewById(R.id.grid), album);
        Start.settle();
        // the purchase screen's way in; without Play services on this host it ends in the store notice
        assertNull(shadowOf(albums).getNextStartedActivity());
        String notice = app.getString(com.bravazo.sharedlibrary.R.string.trouble_purchasing_store, app.getString(com.bravazo.sharedlibrary.R.string.trouble_url));
        assertEquals(notice, ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        prefs.edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).commit();
        albums.launchAlbum(albums.findViewById(R.id.grid), album);
        assertEquals(ThumbnailActivity.class.getName(), shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsNewShowsOnceForAnEntitledUser() throws Exception {
        // an update: the intro was seen under an older version
        prefs.edit().putBoolean("introDialog", false).putBoolean(IAP.ENTITLEMENT_STANDARD, true).commit();
        Start.launch();
        String title = app.getString(com.bravazo.sharedlibrary.R.string.whats_new_title);
        assertEquals(1, whatsNew(title).size());
        MaterialDialog dialog = whatsNew(title).get(0);
        String raw;
        try (InputStream in = app.getResources().openRawResource(com.bravazo.sharedlibrary.R.raw.whatsnew)) {
            raw = new String(in.readAllBytes(), "UTF-8");
        }
        assertEquals(Html.fromHtml(raw, Html.FROM_HTML_MODE_COMPACT).toString(), dialog.getContentView().getText().toString());

        Start.launch();
        assertEquals(1, whatsNew(title).size());
    }

    private static List<MaterialDialog> whatsNew(String title) {
        List<MaterialDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof MaterialDialog && title.equals(((MaterialDialog) d).getTitleView().getText().toString()))
                found.add((MaterialDialog) d);
        return found;
    }

    @Test
    public void screensaverStartsTheSlideshowOnlyWhenEntitledAndNotDenied() {
        DreamService dream = Robolectric.buildService(DreamService.class).create().get();
        dream.onAttachedToWindow();
        assertTrue(shadowOf(dream).isStoppedBySelf());
        dream.onDreamingStarted();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        prefs.edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).commit();
        Robolectric.buildService(DreamService.class).create().get().onDreamingStarted();
        Intent slideshow = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), slideshow.getComponent().getClassName());
        assertTrue(slideshow.getBooleanExtra("daydream", false));
        assertTrue(slideshow.getBooleanExtra("multiSlideshow", false));

        // the denied id, entitled, starts nothing
        prefs.edit().putString("crashlyticsUserId", "P0J54").commit();
        Robolectric.buildService(DreamService.class).create().get().onDreamingStarted();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
