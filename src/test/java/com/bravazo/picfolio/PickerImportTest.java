/*
 * Drives a whole picker import through the app's own activities and data layer. The album grid
 * starts the import wizard, the stub server records a pick of two items for the wizard's session,
 * and the test waits for the completion notice. It then checks the imported album's photos and its
 * folder on disk, and runs RemoveImportAsyncTask from the grid to confirm that both are gone. The
 * StubAccount rule supplies the server, context, preferences and await helper that every step
 * shares, and each step relies on the state the one before it leaves.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.tasks.RemoveImportAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer;

/** Picker import from the album grid: the picked photos land in a new imported album, which the removal takes away again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickerImportTest {
    /**
     * The rule is an instance field, so each test gets its own server, context, preferences and
     * data-layer object, and the helpers below only work inside a running test.
     */
    @Rule public StubAccount stub = new StubAccount();

    /**
     * Returns the first MaterialDialog that is still showing and whose content text equals
     * content, or null. The isShowing check skips dismissed dialogs with the same text, and
     * contentEquals compares the String with the view's CharSequence directly.
     */
    private static MaterialDialog shown(String content) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof MaterialDialog && d.isShowing() && content.contentEquals(((MaterialDialog) d).getContentView().getText())) return (MaterialDialog) d;
        return null;
    }

    /**
     * Returns null rather than throwing when no imported album has this title, so the check after
     * removal can assert on null.
     */
    private SnapAlbum imported(String title) throws Throwable {
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, false, LocalTabHelper.TYPE_IMPORTED))
            if (title.equals(a.get("title"))) return (SnapAlbum) a;
        return null;
    }

    @Test
    public void pickedPhotosMakeAnImportedAlbumThatRemovalTakesAway() throws Throwable {
        // Remote Config names a picker cutoff (a month ahead) and polls the session every second
        StubAccount.remoteConfig(Map.of("picker_cutoff", System.currentTimeMillis() / 1000 + 30L * 24 * 3600, "import_login_delay", 0, "import_login_repeat", 1));
        stub.login(stub.server.authorize(StubAccount.EMAIL, Constants.MIGRATION_SCOPES));
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000); // 4 GB free
        stub.prefs.edit().putBoolean("postBan", true).putBoolean("googlephotosapi", true).putBoolean("introDialog", false).commit(); // a signed-in user past the first run

        // setup() takes the grid through create, start and resume. The loop that follows drains
        // every activity started so far, so the next one queued is the import wizard.
        SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
        while (shadowOf(albums).getNextStartedActivityForResult() != null) ; // the screens the logins opened
        albums.startGooglePhotosImport();
        // The wizard is started asynchronously, so the test polls for up to 20 s. peek leaves the
        // intent queued for the get on the next line.
        await(() -> shadowOf(albums).peekNextStartedActivityForResult() != null, 20000);
        Intent start = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals(ImportWizardActivity.class.getName(), start.getComponent().getClassName());

        // The controller is built from the exact intent the grid started, so the wizard receives
        // its extras, including the sessionId checked below.
        ActivityController<ImportWizardActivity> controller = Robolectric.buildActivity(ImportWizardActivity.class, start);
        // The theme has to be set before setup(), because inflating AppCompat views during create
        // fails without an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        ImportWizardActivity wizard = controller.setup().get();
        ((EditText) wizard.findViewById(R.id.folder_name)).setText("Beach picks");
        // The folder name typed here becomes the imported album's title, which imported("Beach
        // picks") looks up later.
        wizard.findViewById(R.id.wizard_next).performClick();
        // the user picks two photos in the picker opened for the wizard's session
        assertEquals(start.getStringExtra("sessionId"), stub.server.lastSession());
        // addItem returns each new item so that pick can mark both as chosen for the session. The
        // wizard only learns of them by polling.
        stub.server.pick(stub.server.lastSession(),
                stub.server.addItem(StubAccount.EMAIL, null, "sea.jpg", StubServer.sampleImage(640, 480, 0x2980B9), "2024-05-01T10:00:00Z"),
                stub.server.addItem(StubAccount.EMAIL, null, "sand.jpg", StubServer.sampleImage(480, 640, 0xF39C12), "2024-05-02T10:00:00Z"));
        // the wizard's poll sees the pick, the import runs and ends with the first import's notice
        String complete = wizard.getString(com.bravazo.photos2.R.string.migration_complete);
        await(() -> shown(complete) != null, 30000);
        // Repeating the lookup means a timed-out wait fails with this message instead of a
        // NullPointerException at the click.
        assertNotNull("no completion notice", shown(complete));
        shown(complete).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        SnapAlbum album = imported("Beach picks");
        assertNotNull("no imported album", album);
        List<String> names = new ArrayList<>();
        for (SnapImage i : stub.bravazo().getImages(stub.context, album, 0, false, "")) names.add((String) i.get("filename"));
        assertEquals(Set.of("sea.jpg", "sand.jpg"), new HashSet<>(names));
        // The count of two is checked as well as the set, since the set comparison alone would
        // pass if one file were listed twice.
        assertEquals(2, names.size());
        // The album's files sit in a folder named by a dot plus the album id under the app's
        // storage location. This folder is the on-disk side of both the import and the removal.
        File folder = new File(SDKHelper.getDataDirectoryProperty(stub.context) + SDKHelper.getStorageLocation(stub.context, true) + "." + album.get("id"));
        assertTrue(folder.isDirectory());

        // the removal, here from the album grid, which it refreshes
        RemoveImportAsyncTask remove = new RemoveImportAsyncTask(albums, stub.bravazo(), album);
        // execute() runs the task in the background, so the test polls its status rather than
        // waiting on a result.
        remove.execute();
        await(() -> remove.getStatus() == AsyncTask.Status.FINISHED, 20000);
        // Removal has to take away both the album record and its folder.
        assertNull(imported("Beach picks"));
        assertFalse(folder.exists());
    }
}
