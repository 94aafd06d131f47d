/*
 * Tests the network tab against a local smbd that SambaServer starts once for the whole class and
 * stops after it, so every test sees the same share: Trips/boat.jpg, beach.jpg and hills.jpg. Each
 * test that browses first calls addShare, which logs in by loading the albums and then stores the
 * connection and makes it active. The later listings pass only the context, and the first test
 * checks that addShare's connection is the active one before it browses. Listings come back as
 * JSON arrays; items turns them into maps, and find picks one map by name. The wrong-password test
 * expects an SMBApiException and no saved connection.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.bravazo.picfolio.AppTestRunner;
import com.bravazo.picfolio.StubAccount;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;

import com.hierynomus.mssmb2.SMBApiException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The network tab against a real smbd: add the share, browse its folders and photos, download one photo. */
@RunWith(AppTestRunner.class)
public class SMBTest {
    /**
     * smbd listens only on loopback (interfaces = lo in SambaServer's smb.conf), so the connection
     * must use this address.
     */
    private static final String SERVER = "127.0.0.1";

    @BeforeClass
    public static void startSamba() throws Exception {
        SambaServer.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        SambaServer.stop();
    }

    @Test
    public void addShareBrowseAndDownloadPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SMBConnection connection = addShare(context);
        assertEquals(connection, LoadSMBPhotos.activeConnection(context));

        // the network tab's root: one folder and two photos
        List<HashMap<String, Object>> root = items(PhotoUtils.getAlbums(context, PhotoUtils.TYPE_NETWORK));
        // The three items are the Trips folder and the two photos that SambaServer.start writes at
        // the share's root.
        assertEquals(3, root.size());
        HashMap<String, Object> trips = find(root, "Trips");
        assertEquals("folder", trips.get(PhotoUtils.getPROP_FORMAT()));
        assertEquals("photo", find(root, "hills.jpg").get(PhotoUtils.getPROP_FORMAT()));

        // getChildren takes the Trips map exactly as the root listing gave it; Trips holds only
        // boat.jpg.
        List<HashMap<String, Object>> inTrips = items(PhotoUtils.getChildren(context, trips));
        assertEquals(1, inTrips.size());
        assertEquals("boat.jpg", inTrips.get(0).get(PhotoUtils.getPROP_NAME()));

        // the network tab opens a folder of the share as a list, one row per photo
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("local_tab", LocalTabHelper.TYPE_NETWORK).commit();
        Account account = new Account();
        SnapImage folder = null;
        // If no album is titled "Trips", folder stays null and folder.toAlbum() below throws a
        // NullPointerException, which fails the test.
        for (SnapImage a : Bravazo.getInstance(context, account).getAlbums(context, 0, true, LocalTabHelper.TYPE_NETWORK))
            if ("Trips".equals(a.get("title"))) folder = a;
        Intent open = new Intent(context, ThumbnailActivity.class).putExtra("account", account).putExtra("album", folder.toAlbum());
        GridView list = Robolectric.buildActivity(ThumbnailActivity.class, open).setup().get().findViewById(com.bravazo.picfolio.R.id.grid);
        // The grid fills after setup returns, so the test polls for a first row for up to 20000
        // ms.
        StubAccount.await(() -> list.getChildCount() > 0, 20000);
        assertEquals("boat.jpg", ((TextView) list.getChildAt(0).findViewById(com.bravazo.picfolio.R.id.albumtext)).getText().toString());

        File out = File.createTempFile("beach", ".jpg");
        PhotoUtils.downloadBitmap(context, find(root, "beach.jpg"), out, false);
        Bitmap bitmap = BitmapFactory.decodeFile(out.getPath());
        // The check is 64x48 because SambaServer wrote beach.jpg at that size, while the other
        // photos are 32x24 and 16x16; the right size shows that this file's bytes were downloaded.
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
    }

    @Test
    public void refreshedFolderListIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addShare(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("local_tab", LocalTabHelper.TYPE_NETWORK).commit();
        Bravazo bravazo = Bravazo.getInstance(context, new Account());
        // The first call, with true, is the listing the comment below calls a refresh; the second,
        // with false, reads the list again before the share changes.
        bravazo.getAlbums(context, 0, true, LocalTabHelper.TYPE_NETWORK);
        bravazo.getAlbums(context, 0, false, LocalTabHelper.TYPE_NETWORK);
        // a folder added on the share, then the user refreshes the network tab and opens it again
        File later = new File(SambaServer.DIR, "share/Later");
        later.mkdirs();
        try {
            Files.copy(new File(SambaServer.DIR, "share/beach.jpg").toPath(), new File(later, "sand.jpg").toPath());
            bravazo.getAlbums(context, 0, true, LocalTabHelper.TYPE_NETWORK);
            boolean listed = false;
            for (SnapImage a : bravazo.getAlbums(context, 0, false, LocalTabHelper.TYPE_NETWORK))
                listed |= "Later".equals(a.get("title"));
            assertTrue("the refreshed folder list was replaced by the old one", listed);
        } finally {
            new File(later, "sand.jpg").delete();
            later.delete();
        }
    }

    /** What TestSMBConnectionTask does when the user confirms the add-network dialog. */
    private static SMBConnection addShare(Context context) throws Exception {
        SMBConnection connection = new SMBConnection(SERVER, SambaServer.SHARE, SambaServer.USER, SambaServer.PASSWORD, "");
        // loadAlbums runs first and throws on a failed login, as the wrong-password test shows, so
        // a connection is only added and activated once it has connected.
        LoadSMBPhotos.loadAlbums(context, connection);
        LoadSMBPhotos.addConnection(context, connection);
        LoadSMBPhotos.makeActiveConnection(context, connection);
        return connection;
    }

    @Test
    public void wrongPasswordIsReportedAsLogonFailure() {
        Context context = RuntimeEnvironment.getApplication();
        SMBConnection wrong = new SMBConnection(SERVER, SambaServer.SHARE, SambaServer.USER, "wrong", "");
        try {
            LoadSMBPhotos.loadAlbums(context, wrong);
            fail("a wrong password connected");
        } catch (SMBApiException e) {
            assertEquals(context.getString(R.string.error_logon_failure), LoadSMBPhotos.exceptionMessage(context, e));
        }
        // The failed login saved nothing, because only addConnection stores a connection and this
        // test never calls it.
        assertTrue(LoadSMBPhotos.loadSMBConnections(context).isEmpty());
    }

    private static List<HashMap<String, Object>> items(JSONArray array) throws Exception {
        List<HashMap<String, Object>> list = new ArrayList<>();
        // Each array entry becomes a map through PhotoUtils.fromJSON, so the tests can read its
        // PROP_NAME and PROP_FORMAT keys.
        for (int i = 0; i < array.length(); i++) list.add(PhotoUtils.fromJSON(array.getJSONObject(i)));
        return list;
    }

    private static HashMap<String, Object> find(List<HashMap<String, Object>> items, String name) {
        // Names must match exactly and the first match is returned; when nothing matches, the
        // AssertionError lists every item so the failure shows what was there.
        for (HashMap<String, Object> item : items) if (name.equals(item.get(PhotoUtils.getPROP_NAME()))) return item;
        throw new AssertionError(name + " not listed in " + items);
    }
}
