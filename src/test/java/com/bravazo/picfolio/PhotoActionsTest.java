/*
 * Tests what the photo viewer's actions and the album screens do with photos and albums from the
 * service, against the stub server the StubAccount rule starts and signs into before each test.
 * Most tests open GalleryActivity through gallery() and trigger one action, either through the
 * overflow sheet (sheet) or through a context selection. They then call StubAccount.await, which
 * runs the main looper until the result shows up as a MediaStore insert, a started intent, a
 * wallpaper bitmap or a finished activity. The last two tests work on the album grid and the album
 * screen instead, and read the album list back through titles or albumTitles.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the viewer's actions do with a service photo (save, share, wallpaper, info, rating, delete, caption, move) and hiding an album (its sheet, the grid's long press). */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoActionsTest {
    /**
     * The rule's before() runs ahead of each test, so stub.bravazo(), stub.context and stub.prefs
     * are ready before any helper here runs, and its after() stops the server.
     */
    @Rule public StubAccount stub = new StubAccount();

    /**
     * Returns the first album whose "title" value matches; a missing title fails the test with an
     * AssertionError instead of returning null.
     */
    private SnapAlbum album(String title) throws Exception {
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(a.get("title"))) return (SnapAlbum) a;
        throw new AssertionError("no album " + title);
    }

    /** The viewer on the first photo of Holidays, as ThumbnailActivity opens it. */
    private GalleryActivity gallery() throws Exception {
        // The extra "selection" 0 is the index of the photo the viewer shows first, and the later
        // tests expect that photo to be IMG_1001.jpg.
        Intent intent = new Intent(stub.context, GalleryActivity.class).putExtra("account", stub.bravazo().getAccount())
                .putExtra("album", album("Holidays")).putExtra("selection", 0);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // setup() returns before the photos load, so this waits up to 20 seconds for a selected
        // item, which every later action works on.
        await(() -> activity.getGallery().getSelectedItem() != null, 20000);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the login's return to the album list
        return activity;
    }

    /** Presses a row of the viewer's overflow sheet. */
    private static void sheet(GalleryActivity gallery, int row) {
        // The sheet opens as a dialog and the row is looked up in the latest dialog, so no other
        // dialog may open between these two steps.
        gallery.handleOptionSelected(R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
    }

    @Test
    public void savePutsTheOriginalIntoTheAppsPicturesFolder() throws Exception {
        GalleryActivity gallery = gallery();
        ShadowContentResolver resolver = shadowOf(gallery.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to this MediaStore row URI (id 1) go into saved, so the test can read back the
        // bytes the save wrote.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        // Builds the same 640 by 480 sample the stub server serves for this photo, to compare it
        // byte for byte with what was written.
        byte[] original = StubServer.sampleImage(640, 480, 0xC0392B);
        sheet(gallery, R.id.action_export);
        // The download and the write happen off the main thread, so the test waits until at least
        // the original's length has arrived.
        await(() -> saved.size() >= original.length, 20000);

        // The file name and the folder travel in the insert's values, so they are read from the
        // first recorded insert.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("IMG_1001.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DCIM + "/Picfolio", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(original, saved.toByteArray());
    }

    @Test
    public void shareSendsTheFileProvidersUri() throws Exception {
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_share);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        // The started activity is a chooser, and the ACTION_SEND intent itself sits in its
        // EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bravazo.photos2.fileprovider", uri.getAuthority());
        // The shared copy must exist and be non-empty in the external cache's shared_files folder,
        // under the URI's last path segment.
        assertTrue(new File(new File(gallery.getExternalCacheDir(), "shared_files"), uri.getLastPathSegment()).length() > 0);

        // Copies the first two photos into a new list, so the call gets a list of its own instead
        // of a subList view.
        List<SnapImage> two = new ArrayList<>(stub.bravazo().getImages(stub.context, gallery.getAlbum(), 0, false, "").subList(0, 2));
        ImageContextMenu.sendImages(gallery, stub.bravazo(), gallery.getAlbum(), two);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // with the service out of reach, a photo not fetched yet shows the error, and no chooser opens
        SnapAlbum family = album("Family");
        SnapImage notFetched = stub.bravazo().getImages(stub.context, family, 0, false, "").get(0);
        // The image list was read before the stop, so the photo is at hand while its download
        // fails.
        stub.server.stop();
        ImageContextMenu.sendImage(gallery, stub.bravazo(), family, notFetched);
        String error = gallery.getString(R.string.dialog_error);
        // Any shown MaterialDialog that is still showing and has the error title counts, because
        // dialogs from earlier steps stay in the shown list.
        BooleanSupplier errorShown = () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d instanceof MaterialDialog && error.contentEquals(((MaterialDialog) d).getTitleView().getText()));
        await(errorShown, 20000);
        assertTrue(errorShown.getAsBoolean());
        // Null here also shows that the chooser intents from earlier were already taken off the
        // queue.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void servicePhotoOffersNoDelete() throws Exception {
        GalleryActivity gallery = gallery();
        gallery.handleOptionSelected(R.id.overflow);
        // SnapImageOperations.delete is an empty method: the sheet offers delete for device photos only
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.action_delete).getVisibility());
        // Info stays visible, which shows the sheet itself opened and only delete is left out.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.action_info).getVisibility());
    }

    @Test
    public void wallpaperIsThePhoto() throws Exception {
        GalleryActivity gallery = gallery();
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER); // a normal permission: the install grants it
        sheet(gallery, R.id.action_wallpaper);
        WallpaperManager wallpapers = WallpaperManager.getInstance(gallery);
        // The wallpaper is set off the main thread, so the test waits until the shadow manager
        // holds a system bitmap.
        await(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, 20000);
        Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // A width of 640 matches the full sample image.
        assertEquals(640, wallpaper.getWidth());
    }

    @Test
    public void infoShowsThePhotosDetails() throws Exception {
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_info);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        // Builds InfoActivity from the exact intent the gallery started, so it reads the extras
        // the viewer put there.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("IMG_1001.jpg", ((TextView) info.findViewById(R.id.fileName)).getText().toString());
        assertEquals("640 x 480", ((TextView) info.findViewById(R.id.dimensions)).getText().toString());
    }

    @Test
    public void ratingIsKeptAndFiltersTheViewer() throws Exception {
        GalleryActivity first = gallery();
        RatingBar bar = first.findViewById(R.id.ratingbar);
        // Sets the rating through key presses, three steps to the right, the way a keyboard or a
        // remote moves the bar.
        for (int i = 0; i < 3; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The first viewer is finished before a second one opens, so the rating has to outlast the
        // activity that set it.
        first.finish();

        GalleryActivity again = gallery();
        again.handleOptionSelected(R.id.filter);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter)).performItemClick(null, 2, 2); // three stars and up
        // Only the photo rated above passes the filter, so the adapter shrinks to one item and
        // that item becomes the selection.
        await(() -> again.getGallery().getAdapter().getCount() == 1, 20000);
        assertEquals("IMG_1001.jpg", ((SnapImage) again.getGallery().getSelectedItem()).get("filename"));
    }

    @Test
    public void captionEditClosesTheEditor() throws Exception {
        GalleryActivity gallery = gallery();
        gallery.handleContextSelection(R.id.editcaption);
        // The context selection starts EditActivity, so the next started intent is the editor's
        // and carries its extras.
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ((TextView) edit.findViewById(R.id.caption)).setText("Beach");
        edit.findViewById(R.id.save).performClick();
        // Saving finishes the editor only later, so the test waits for isFinishing before it reads
        // the result code.
        await(edit::isFinishing, 20000);
        // SnapImageOperations.edit is an empty method that answers true: the editor reports success, the server keeps its caption
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void moveOffersWritableAlbumsAndRemembersTheChoice() throws Exception {
        // Adds an album for the test account before the viewer opens, so the move screen's list
        // can include it; its returned id is what the spinner entries are compared with.
        String target = stub.server.addAlbum(StubAccount.EMAIL, "Made here", true);
        GalleryActivity gallery = gallery();
        gallery.handleContextSelection(R.id.move);
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        Spinner albums = move.findViewById(R.id.galleries);
        List<Object> offered = new ArrayList<>();
        // Collects the "id" of each spinner entry; they are compared as a set, so their order is
        // not checked.
        for (int i = 0; i < albums.getCount(); i++) offered.add(((SnapAlbum) albums.getItemAtPosition(i)).get("id"));
        assertEquals(Set.of("RECENT", target), new HashSet<>(offered)); // the seeded albums are read-only, Holidays is the source
        // indexOf gives the added album's spinner position, and the assertion above proves it is
        // there.
        albums.setSelection(offered.indexOf(target));
        move.findViewById(R.id.move).performClick();
        await(move::isFinishing, 20000);
        // SnapImageOperations.move is an empty method: the screen closes as done, the photo stays where it was
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        // The choice is stored under "movealbum" plus the currentUser value, so each account keeps
        // its own target; the empty default covers the case where no currentUser is stored.
        assertEquals(target, stub.prefs.getString("movealbum" + stub.prefs.getString("currentUser", ""), null));
    }

    /**
     * Reads the titles from the data layer on each call, so the result reflects any hide or show
     * since the last call.
     */
    private List<Object> albumTitles() throws Exception {
        List<Object> titles = new ArrayList<>();
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, false, LocalTabHelper.TYPE_SERVICE)) titles.add(a.get("title"));
        return titles;
    }

    @Test
    public void longPressOnAnAlbumOfTheGridHidesIt() throws Exception {
        stub.prefs.edit().putBoolean("googlephotosapi", true).commit(); // as the first start left it
        SelectAlbumActivity grid = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
        AbsListView list = grid.findViewById(R.id.grid);
        // Waits for more than one album, so the Family and Holidays rows are both loaded before
        // the test looks for a position.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 20000);
        int family = titles(list).indexOf("Family");
        list.setSelection(family);
        shadowOf(Looper.getMainLooper()).idle(); // lays the list out there
        // A list keeps views only for its visible rows, so the child index is the adapter position
        // minus the first visible position; for example, Family at position 5 with position 3
        // first visible is child 2.
        list.getChildAt(family - list.getFirstVisiblePosition()).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) items.add(menu.getAdapter().getItem(i).toString());
        // Finds the hide entry by its string resource, not by a fixed position in the menu.
        int hide = items.indexOf(stub.context.getString(R.string.action_hide_album));
        assertFalse(items.contains("Unhide"));
        // the service can no longer edit or delete an album
        assertFalse(items.contains("Edit") || items.contains(stub.context.getString(R.string.menu_delete)));
        menu.performItemClick(null, hide, hide);
        // Hiding reloads the grid, so the test waits for Family to drop out and then checks that
        // Holidays stayed.
        await(() -> !titles(list).contains("Family"), 20000);
        assertFalse(titles(list).contains("Family"));
        assertTrue(titles(list).contains("Holidays"));

        // a device folder (Device tab) has no album menu
        shadowOf(grid.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Sets the public storage directory to external storage, so the photo added under
        // DCIM/Camera shows up as a device folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        FoldersTest.addPhoto(stub.context, "DCIM/Camera", "beach.jpg");
        // Switches the stored tab to device folders, then builds a fresh grid so that tab is the
        // one shown.
        stub.prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
        grid = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
        AbsListView folders = grid.findViewById(R.id.grid);
        await(() -> folders.getAdapter() != null && titles(folders).contains("Camera"), 20000);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the latest dialog from before the long press; a menu opened by the press would
        // become the latest, so equality shows that none opened.
        AlertDialog albumMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses the adapter position as the child index, which holds only while the list is not
        // scrolled.
        folders.getChildAt(titles(folders).indexOf("Camera")).performLongClick();
        assertEquals(albumMenu, ShadowDialog.getLatestDialog());
    }

    /**
     * Reads the adapter, so it sees what the grid currently shows rather than what the data layer
     * holds.
     */
    private static List<Object> titles(AbsListView list) {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((SnapImage) list.getAdapter().getItem(i)).get("title"));
        return titles;
    }

    @Test
    public void hiddenAlbumLeavesTheListUntilShownAgain() throws Exception {
        // Opens the album screen for Family directly, without going through the grid.
        Intent intent = new Intent(stub.context, ThumbnailActivity.class).putExtra("account", stub.bravazo().getAccount()).putExtra("album", album("Family"));
        ThumbnailActivity thumbnails = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
        thumbnails.handleOptionSelected(R.id.overflow);
        // The same row toggles: this click hides the album, and the second click below shows it
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_hideshow).performClick();
        // Hiding sets the activity's result for whatever opened it, expected here to be
        // RESULT_LIGHT_REFRESH.
        assertEquals(Constants.RESULT_LIGHT_REFRESH, shadowOf(thumbnails).getResultCode());
        assertFalse(albumTitles().contains("Family"));
        assertTrue(albumTitles().contains("Holidays"));

        thumbnails.handleOptionSelected(R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_hideshow).performClick();
        assertTrue(albumTitles().contains("Family"));
    }
}
