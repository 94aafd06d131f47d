/*
 * Checks sign-in and browsing through the app's data layer against the StubAccount rule's server.
 * It covers the stored account after login, token refresh after expiry, the relogin flag after
 * revocation, album paging, photo listing and a thumbnail download through GetImageAsyncTask.
 * albumTitles and album ask the data layer for service-type albums on each call. album throws an
 * AssertionError when no title matches, so a missing album fails at once.
 */
package com.bravazo.picfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Sign-in and browsing against the stand-in Google hosts, through the app's own tasks and data layer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInBrowseTest {
    /**
     * None of these tests log in themselves. They rely on the account the rule leaves and on its
     * Holidays album.
     */
    @Rule public StubAccount stub = new StubAccount();

    private List<String> albumTitles() throws UserException {
        List<String> titles = new ArrayList<>();
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE)) titles.add((String) a.get("title"));
        return titles;
    }

    private SnapAlbum album(String title) throws UserException {
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(a.get("title"))) return (SnapAlbum) a;
        throw new AssertionError("no album " + title);
    }

    @Test
    public void browserLoginWritesTheAccount() throws Throwable {
        // Exactly one account must be stored, and its session must equal the one the data layer is
        // using.
        List<Account> accounts = stub.accounts();
        assertEquals(1, accounts.size());
        assertEquals(stub.bravazo().getAccount().getSession(), accounts.get(0).getSession());
        assertNotNull(accounts.get(0).getRefreshToken());
        assertEquals(StubAccount.EMAIL, stub.prefs.getString("baseUser", null));
    }

    @Test
    public void expiredTokenIsRefreshedAndRevokedGrantMarksRelogin() throws Throwable {
        String before = stub.bravazo().getAccount().getSession();
        // Expiring access tokens makes the next listing refresh. The session must change, and the
        // new one must be written back to the stored account.
        stub.server.expireAccessTokens();
        assertTrue(albumTitles().contains("Holidays"));
        String after = stub.bravazo().getAccount().getSession();
        assertNotEquals(before, after);
        assertEquals(after, stub.accounts().get(0).getSession());

        stub.server.revokeRefreshTokens(StubAccount.EMAIL);
        // After revocation the listing must fail with UserException. Any other exception
        // propagates and fails the test.
        try {
            albumTitles();
            fail("albums listed with a revoked grant");
        } catch (UserException expected) {
        }
        // SelectAlbumActivity routes to the login wizard while this is set
        assertTrue(stub.prefs.getBoolean("invalid_grant", false));
    }

    @Test
    public void albumListSpansPages() throws UserException {
        // Album 50 is the last of the 51 added. Finding it next to Holidays shows the whole
        // listing arrived and not only its first part.
        for (int i = 0; i < 51; i++) stub.server.addAlbum(StubAccount.EMAIL, "Album " + i, false);
        List<String> titles = albumTitles();
        assertTrue(titles.contains("Holidays"));
        assertTrue(titles.contains("Album 50"));
    }

    @Test
    public void albumPhotosAreListed() throws UserException {
        SnapAlbum holidays = album("Holidays");
        List<String> names = new ArrayList<>();
        for (SnapImage i : stub.bravazo().getImages(stub.context, holidays, 0, true, "")) names.add((String) i.get("filename"));
        // The comparison is of lists, so the order must match the server's filenames for the
        // album, not only the set.
        assertEquals(stub.server.filenames((String) holidays.get("id")), names);
    }

    @Test
    public void photoIsDownloadedIntoTheCache() throws UserException {
        SnapAlbum holidays = album("Holidays");
        SnapImage photo = stub.bravazo().getImages(stub.context, holidays, 0, true, "").get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The task is given a bare created activity and a new ImageView. Its outcome is checked
        // through the cached file, not through the view.
        GetImageAsyncTask task = new GetImageAsyncTask(activity, stub.bravazo(), new ImageView(activity), holidays, photo, "thumbnail");
        task.execute();
        StubAccount.await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 20000);

        // getImageFileURL returns the cache location as a URI, so the file is reached through
        // Uri.parse and getPath.
        File cached = new File(Uri.parse(stub.bravazo().getImageFileURL(activity, (String) holidays.get("id"), photo, "thumbnail")).getPath());
        assertTrue(cached.length() > 0);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size without allocating a bitmap. The longer
        // side must be 200 whatever the photo's orientation.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cached.getPath(), size);
        assertEquals(200, Math.max(size.outWidth, size.outHeight));
    }
}
