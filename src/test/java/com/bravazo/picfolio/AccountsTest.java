/*
 * Drives the album grid and the migration wizard under Robolectric against the stub account and
 * server of StubAccount. grid builds SelectAlbumActivity and waits until its grid adapter holds
 * items, titles reads their titles in adapter order, and switchTo opens the account sheet, taps an
 * entry, runs the posted switch and returns the grid the restart asks for. The first test adds,
 * switches back, switches again and logs out in that order, each step relying on the preferences
 * the one before left. The second registers free space and steps the wizard through estimate and
 * import.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The account sheet of the album grid: add a second account, switch, log out of it; and the migration wizard. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountsTest {
    /**
     * The second account; the first test gives it a "Garden" album on the stub server.
     */
    static final String OTHER = "other@example.com";
    @Rule public StubAccount stub = new StubAccount();

    private SelectAlbumActivity grid() {
        SelectAlbumActivity activity = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
        AbsListView list = activity.findViewById(R.id.grid);
        // The grid loads its albums asynchronously, so the activity is returned only once at least
        // one is in the adapter.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
        return activity;
    }

    private static List<String> titles(SelectAlbumActivity activity) {
        AbsListView list = activity.findViewById(R.id.grid);
        List<String> titles = new ArrayList<>();
        // Titles come out in adapter order, which the exact list check of the second account
        // relies on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) ((SnapImage) list.getAdapter().getItem(i)).get("title"));
        return titles;
    }

    /** Opens the account sheet through the account header of the toolbar. */
    private static Dialog sheet(SelectAlbumActivity activity) {
        activity.findViewById(R.id.account_toolbar).performClick();
        // The sheet is the most recently shown dialog after the click.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the sheet's account list (0 is the default account); answers the album grid the restart opens. */
    private SelectAlbumActivity switchTo(SelectAlbumActivity activity, int index) {
        ((ViewGroup) sheet(activity).findViewById(R.id.accounts)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the switch runs in a posted runnable
        // The switch restarts by starting a new grid; Robolectric only records that start, so
        // grid() builds the new activity itself.
        assertEquals(SelectAlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return grid();
    }

    @Test
    public void secondAccountIsAddedSwitchedAndRemoved() throws Throwable {
        stub.server.addAlbum(OTHER, "Garden", false);
        // the first start (the connect wizard) left googlephotosapi set
        stub.prefs.edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).putBoolean("googlephotosapi", true).commit();
        SelectAlbumActivity first = grid();
        // Holidays belongs to the default account, so its presence shows that account is the
        // current one.
        assertTrue(titles(first).contains("Holidays"));

        sheet(first).findViewById(R.id.action_addaccount).performClick();
        Intent login = shadowOf(first).getNextStartedActivity();
        assertEquals(AltLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen gets the add extra, telling it apart from a first login.
        assertTrue(login.getBooleanExtra("add", false));
        stub.login(stub.server.authorize(OTHER, Constants.OAUTH_SCOPES)); // the browser returns to the app
        // currentUser holds the added account; null means the default one, as checked after
        // switching back.
        assertEquals(OTHER, stub.prefs.getString("currentUser", null));
        SelectAlbumActivity second = grid();
        // The second account shows exactly the recent photostream entry and its one album.
        assertEquals(List.of("Recent photostream", "Garden"), titles(second));

        // Index 0 of the sheet's list is the default account.
        SelectAlbumActivity back = switchTo(second, 0);
        assertNull(stub.prefs.getString("currentUser", null));
        assertTrue(titles(back).contains("Holidays"));

        // log out of the added account: DeleteAccountAsyncTask removes it alone
        SelectAlbumActivity other = switchTo(back, 1);
        assertTrue(titles(other).contains("Garden"));
        sheet(other).findViewById(R.id.action_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Removal runs in the background, so wait until userAccounts holds the empty string, which
        // is kept rather than removed.
        await(() -> "".equals(stub.prefs.getString("userAccounts", null)), 20000);
        assertEquals("", stub.prefs.getString("userAccounts", null));
        assertNull(stub.prefs.getString("currentUser", null));
        // After logging out, the grid opens on the default account again.
        assertTrue(titles(grid()).contains("Holidays"));
    }

    @Test
    public void migrationCopiesTheLibraryAlbumsIntoImportedAlbums() throws Throwable {
        // Registers 1,000,000 free blocks on the storage folder, so the estimate finds room for
        // the import.
        ShadowStatFs.registerStats(new File(SDKHelper.getDataDirectoryProperty(stub.context) + SDKHelper.getStorageLocation(stub.context, false)), 1_000_000, 1_000_000, 1_000_000);
        ActivityController<MigrationWizardActivity> controller = Robolectric.buildActivity(MigrationWizardActivity.class);
        // The theme has to be set on the activity before setup, since create inflates the layout
        // with it.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        MigrationWizardActivity wizard = controller.setup().get();
        wizard.findViewById(R.id.wizard_next).performClick(); // estimate
        // The estimate runs in the background; the wizard only moves on from RESULTS_CAN_IMPORT.
        await(() -> MigrationWizardActivity.RESULTS_CAN_IMPORT.equals(wizard.get_current()), 30000);
        assertEquals(MigrationWizardActivity.RESULTS_CAN_IMPORT, wizard.get_current());
        wizard.findViewById(R.id.wizard_next).performClick(); // import
        // The wizard finishes itself when the import completes.
        await(wizard::isFinishing, 60000);

        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(stub.accounts().get(0).isMigratedToPicker());
        File imported = new File(SDKHelper.getDataDirectoryProperty(stub.context) + SDKHelper.getStorageLocation(stub.context, true));
        // The imported storage holds one folder per album named with a dot and the album id, with
        // one folder per photo inside.
        File[] holidays = new File(imported, "." + stub.server.albumId(StubAccount.EMAIL, "Holidays")).listFiles();
        assertEquals(3, holidays.length);
        for (File photo : holidays) assertEquals(2, photo.list().length); // thumbnail and print
        List<String> titles = new ArrayList<>();
        // Both library albums now list among the imported albums.
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, false, LocalTabHelper.TYPE_IMPORTED)) titles.add((String) a.get("title"));
        assertTrue(titles.containsAll(List.of("Holidays", "Family")));
    }
}
