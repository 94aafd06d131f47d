/*
 * Runs SyncWorker's jobs directly on the test thread and checks their effect on the stub server,
 * the storage folders and the preferences. setUp fakes a connected Wi-Fi network and the standard
 * entitlement; work hands SyncWorker a job tag. syncOffline is the shared first step of most
 * tests: it adds the auto-download album, registers free space and runs the sync job, returning
 * the storage folder that files and photos later walk. Media answers MediaStore-style queries from
 * a static file list, and SdCard adds a second volume for the move to an SD card. The cast test
 * starts the app's web server and compares its bytes with the synced files.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.Spinner;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import stubserver.StubServer;

/** The background jobs of SyncWorker on a charging phone on Wi-Fi: instant upload of new camera photos, offline albums, their move to an SD card, their clean-up; a synced photo cast through the app's web server. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundSyncTest {
    @Rule public StubAccount stub = new StubAccount();

    @Before
    public void setUp() {
        // The jobs check the network, so a connected Wi-Fi network is set as the active one.
        ConnectivityManager cm = stub.context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // commit writes synchronously, so the entitlement is in place before any job reads it.
        stub.prefs.edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).commit();
    }

    /** Runs the worker as WorkManager runs the job enqueued with this tag. */
    private ListenableWorker.Result work(String tag) {
        // The tag is the parameters' only tag, which is how SyncWorker tells the jobs apart;
        // Runnable::run as executor runs anything it is handed on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(tag), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // doWork is called directly, so the job has finished when its result comes back.
        return new SyncWorker(stub.context, params).doWork();
    }

    @Test
    public void instantUploadTakesCameraPhotosNewerThanTheCutoff() throws Throwable {
        String album = stub.server.addAlbum(StubAccount.EMAIL, "Camera", true);
        // The cutoff lies one hour back.
        long cutoff = System.currentTimeMillis() - 3600_000L;
        stub.prefs.edit().putBoolean("autoupload", true).putBoolean("autouploadInstantly", true)
                .putString("autouploadalbum", album).putLong("autouploadtime", cutoff).commit();
        Media.add(photo("new.jpg", System.currentTimeMillis()));
        // This photo is 25 hours old, a day older than the cutoff, so the upload must skip it.
        Media.add(photo("old.jpg", cutoff - 86400_000L));
        // The provider is registered under the authority "media", the one MediaStore image URIs
        // use.
        Robolectric.buildContentProvider(Media.class).create("media");

        assertEquals(ListenableWorker.Result.success(), work("instant"));

        // Only the photo newer than the cutoff reaches the album.
        assertEquals(List.of("new.jpg"), stub.server.filenames(album));
        // The job moves the cutoff forward past what it uploaded.
        assertTrue(stub.prefs.getLong("autouploadtime", 0) > cutoff);
    }

    private File photo(String name, long modified) throws Exception {
        File f = new File(stub.context.getCacheDir(), name);
        // Writes a real 320 by 240 image, so the upload has a decodable photo to send.
        Files.write(f.toPath(), StubServer.sampleImage(320, 240, 0x27AE60));
        // Media reports this time divided by 1000 as date_modified in seconds.
        f.setLastModified(modified);
        return f;
    }

    /** The offline job on an account whose "pFolio Show Auto Download" album turns downloads on. */
    private File syncOffline() throws Throwable {
        stub.server.addAlbum(StubAccount.EMAIL, "pFolio Show Auto Download", false);
        File storage = new File(SDKHelper.getDataDirectoryProperty(stub.context) + SDKHelper.getStorageLocation(stub.context, false));
        ShadowStatFs.registerStats(storage, 1_000_000, 1_000_000, 1_000_000); // 4 GB free
        assertEquals(ListenableWorker.Result.success(), work("sync"));
        return storage;
    }

    private static long files(File dir) {
        // A missing folder counts as no files.
        if (!dir.exists()) return 0;
        // Counts regular files in the folder and all its subfolders.
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) { return walk.filter(Files::isRegularFile).count(); }
        catch (java.io.IOException | java.io.UncheckedIOException e) { return -1; } // a folder deleted while walked
    }

    /** The photo folders (".<photo id>") of an album in the storage folder, each with its thumbnail and print. */
    private static File[] photos(File storage, String albumId) {
        // The album's .thumbnail entry and empty photo folders are skipped.
        File[] dirs = new File(storage, "." + albumId).listFiles(f -> !f.getName().equals(".thumbnail") && f.list().length > 0);
        // With no album folder, listFiles gives null, which turns into an empty array.
        return dirs == null ? new File[0] : dirs;
    }

    @Test
    public void offlineSyncDownloadsTheAlbumsPhotos() throws Throwable {
        File storage = syncOffline();
        File[] holidays = photos(storage, stub.server.albumId(StubAccount.EMAIL, "Holidays"));
        // Holidays has three photos, and each folder holds a thumbnail and a print.
        assertEquals(3, holidays.length);
        for (File photo : holidays) assertEquals(2, photo.list().length);
        assertEquals(2, photos(storage, stub.server.albumId(StubAccount.EMAIL, "Family")).length);
    }

    @Test
    public void reloadClearsTheAlbumAndDeleteDownloadsClearsAll() throws Throwable {
        File storage = syncOffline();
        String holidays = stub.server.albumId(StubAccount.EMAIL, "Holidays"), family = stub.server.albumId(StubAccount.EMAIL, "Family");
        // Finds the Holidays album among the service albums by the id the stub server gave it.
        SnapImage album = Arrays.stream(stub.bravazo().getAlbums(stub.context, 0, false, LocalTabHelper.TYPE_SERVICE)).filter(a -> holidays.equals(a.get("id"))).findFirst().get();
        Intent open = new Intent(stub.context, ThumbnailActivity.class).putExtra("account", stub.bravazo().getAccount()).putExtra("album", album);
        ThumbnailActivity thumbnails = Robolectric.buildActivity(ThumbnailActivity.class, open).setup().get();
        GridView grid = thumbnails.findViewById(R.id.grid);
        // The grid has loaded once all three Holidays photos are in its adapter.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 20000);
        // The overflow item opens a dialog that holds the reload action.
        thumbnails.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
        ShadowDialog.getLatestDialog().findViewById(R.id.action_reload).performClick();
        // the prints go; the open grid fetches its three thumbnails again
        await(() -> Arrays.stream(photos(storage, holidays)).filter(p -> Arrays.equals(p.list(), new String[]{p.getName().substring(1) + "-Ti"})).count() == 3, 20000);
        assertEquals(3, photos(storage, holidays).length);
        for (File photo : photos(storage, holidays)) assertEquals(1, photo.list().length);
        // The reload touched Holidays only, so Family keeps both its photos.
        assertEquals(2, photos(storage, family).length);

        // binding starts the service, as Android does
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Registers the service's binder, so the stats screen's bindService connects to this
        // instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(stub.context, SyncService.class), service.onBind(null));
        SyncStatsActivity stats = Robolectric.buildActivity(SyncStatsActivity.class).setup().get();
        // The button deletes all downloads.
        stats.findViewById(R.id.button).performClick();
        TextView count = stats.findViewById(R.id.photos);
        // Deletion and the count update both run asynchronously, so wait until the folder is empty
        // and the count reads "0".
        await(() -> files(storage) == 0 && "0".contentEquals(count.getText()), 20000);
        assertEquals(0, files(storage));
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void castServesTheSyncedPhotoAndItsThumbnail() throws Throwable {
        File storage = syncOffline();
        SnapAlbum holidays = (SnapAlbum) Arrays.stream(stub.bravazo().getAlbums(stub.context, 0, false, LocalTabHelper.TYPE_SERVICE)).filter(a -> "Holidays".equals(a.get("title"))).findFirst().get();
        // The first photo of Holidays as the account lists it.
        SnapImage photo = stub.bravazo().getImages(stub.context, holidays, 0, false, "").get(0);
        // A photo's folder is the album's dot-prefixed folder holding another dot-prefixed folder
        // named for the photo id.
        File folder = new File(storage, "." + holidays.get("id") + "/." + photo.get("id"));
        // The print is the folder's one file other than the thumbnail, which relies on the folder
        // holding exactly two files.
        File thumbnail = new File(folder, photo.getFileName(SnapImage.TYPE_THUMBNAIL)), print = folder.listFiles(f -> !f.equals(thumbnail))[0];
        WifiInfo wifi = ShadowWifiInfo.newInstance(); // the device's address on the network, where the server listens
        // Loopback lets the test's own URL requests reach the server.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(stub.context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        SelectAlbumActivity cast = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
        // The server must be running before getURL and getThumbUrl are fetched; the finally stops
        // it whether or not the checks pass.
        CastActivity.startWebServer();
        try {
            // The served print must match the synced file byte for byte.
            assertArrayEquals(Files.readAllBytes(print.toPath()), bytes(cast.getURL(holidays, photo)));
            assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), bytes(cast.getThumbUrl(holidays, photo)));
        } finally {
            CastActivity.stopWebServer();
        }
    }

    private static byte[] bytes(String url) throws Exception {
        // Reads the whole response body into memory.
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    /** A phone with an SD card: Android lists the app's folder on each volume, the primary first. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCard extends ShadowContextImpl {
        /**
         * A "sdcard" folder in Robolectric's temp directory, ending in a slash so paths can be
         * appended and the result compared with the data directory property.
         */
        static String root() { return RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard") + "/"; }
        @Implementation protected File[] getExternalFilesDirs(String type) {
            String app = "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files";
            // The primary volume comes first and the SD card second, the order the location
            // spinner's index 1 relies on.
            return new File[]{new File(Environment.getExternalStorageDirectory(), app), new File(root() + app)};
        }
    }

    @Test
    @Config(shadows = SdCard.class)
    public void choosingTheSdCardMovesTheOfflineFilesThere() throws Throwable {
        // The storage folder's parent is the app's folder on the primary volume.
        File old = syncOffline().getParentFile(); // the app's folder on the primary volume
        long synced = files(old);
        assertTrue(synced > 0);
        SettingsActivity hub = SettingsTest.open(SettingsActivity.class, new Intent(stub.context, SettingsActivity.class));
        SettingsTest.click(hub, "downloadsanduploads");
        SettingsDownloadActivity settings = SettingsTest.open(SettingsDownloadActivity.class, shadowOf(hub).getNextStartedActivity());
        SettingsTest.click(settings, "syncLocation");
        DownloadLocationActivity choose = SettingsTest.open(DownloadLocationActivity.class, shadowOf(settings).getNextStartedActivity());
        ((Spinner) choose.findViewById(R.id.locations)).setSelection(1);
        // Saving asks for a confirmation, and its positive button starts the move.
        choose.findViewById(R.id.save).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent moving = shadowOf(choose).getNextStartedActivity();
        // Comparing class names, with null when nothing started, makes a missing start fail with a
        // readable message.
        assertEquals(LocationMoveActivity.class.getName(), moving == null ? null : moving.getComponent().getClassName());
        LocationMoveActivity move = Robolectric.buildActivity(LocationMoveActivity.class, moving).setup().get();
        await(move::isFinishing, 20000);
        // Feeds the move's result back to the chooser, which finishes on receiving it.
        shadowOf(choose).receiveResult(moving, shadowOf(move).getResultCode(), null);
        assertTrue(choose.isFinishing());

        // The data directory now points to the SD card root.
        assertEquals(SdCard.root(), SDKHelper.getDataDirectoryProperty(stub.context));
        assertEquals(0, files(old));
        // Every file left the primary volume and the same number arrived on the SD card.
        assertEquals(synced, files(new File(SdCard.root() + SDKHelper.getStorageLocation(stub.context, false)).getParentFile()));
    }

    @Test
    public void aMoveWhoseFolderCannotBeMadeKeepsTheOldLocation() throws Throwable {
        String before = stub.prefs.getString("storageLocation", null);
        // A regular file stands at the new path, so the folder cannot be made there.
        File blocked = File.createTempFile("blocked", null); // a file where the new folder would go
        Intent moving = new Intent(stub.context, LocationMoveActivity.class)
                .putExtra("oldLocation", SDKHelper.getDataDirectoryProperty(stub.context)).putExtra("newLocation", blocked.getPath());
        Robolectric.buildActivity(LocationMoveActivity.class, moving).setup();
        await(() -> ShadowDialog.getLatestDialog() != null && System.getProperty("piccancel") == null, 20000);
        // A failed move leaves storageLocation as it was.
        assertEquals(before, stub.prefs.getString("storageLocation", null));
    }

    /** MediaStore's images as the camera leaves them, newest first (the order the app's "date_modified DESC" asks for). */
    public static class Media extends ContentProvider {
        /**
         * The list is static and shared by every query and open.
         */
        static final List<File> files = new ArrayList<>();
        static void add(File f) { files.add(f); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mime_type", "date_modified", "_display_name", "relative_path", "_size"});
            // Only image URIs under /external/images/media return rows.
            for (int i = 0; i < files.size() && uri.getPath().startsWith("/external/images/media"); i++) {
                File f = files.get(i);
                // The collection URI returns every row; an item URI returns only its row, so
                // /external/images/media/2 gives the second file.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i + 1)))
                    cursor.addRow(new Object[]{i + 1, "image/jpeg", f.lastModified() / 1000, f.getName(), "DCIM/Camera/", f.length()});
            }
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Row ids start at 1, so id 2 opens files.get(1).
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The images are only read, so writes do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
