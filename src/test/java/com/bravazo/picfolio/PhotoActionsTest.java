package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** What the full-screen viewer's actions do with a service photo: save, share, wallpaper, info, rating, edit and move. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoActionsTest {
    @Rule public StubAccount stub = new StubAccount();

    private SnapAlbum album(String title) throws Exception {
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(a.get("title"))) return (SnapAlbum) a;
        throw new AssertionError("no album " + title);
    }

    /** The viewer on the first photo of Holidays, as ThumbnailActivity opens it. */
    private GalleryActivity gallery() throws Exception {
        Intent intent = new Intent(stub.context, GalleryActivity.class).putExtra("account", stub.bravazo().getAccount())
                .putExtra("album", album("Holidays")).putExtra("selection", 0);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        await(() -> activity.getGallery().getSelectedItem() != null, 20000);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the login's return to the album list
        return activity;
    }

    /** Presses a row of the viewer's overflow sheet. */
    private static void sheet(GalleryActivity gallery, int row) {
        gallery.handleOptionSelected(R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Test
    public void savePutsTheOriginalIntoTheAppsPicturesFolder() throws Exception {
        GalleryActivity gallery = gallery();
        ShadowContentResolver resolver = shadowOf(gallery.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        sheet(gallery, R.id.action_export);
        await(() -> saved.size() > 0 && !resolver.getInsertStatements().isEmpty(), 20000);
        await(() -> false, 500);

        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("IMG_1001.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DCIM + "/Picfolio", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(StubServer.sampleImage(640, 480, 0xC0392B), saved.toByteArray());
    }

    @Test
    public void shareSendsTheFileProvidersUri() throws Exception {
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_share);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bravazo.photos2.fileprovider", uri.getAuthority());
        try (InputStream in = gallery.getContentResolver().openInputStream(uri)) { assertTrue(read(in).length > 0); }

        List<SnapImage> two = new ArrayList<>(stub.bravazo().getImages(stub.context, gallery.getAlbum(), 0, false, "").subList(0, 2));
        ImageContextMenu.sendImages(gallery, stub.bravazo(), gallery.getAlbum(), two);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void wallpaperIsThePhoto() throws Exception {
        GalleryActivity gallery = gallery();
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER); // a normal permission: the install grants it
        sheet(gallery, R.id.action_wallpaper);
        WallpaperManager wallpapers = WallpaperManager.getInstance(gallery);
        await(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, 20000);
        Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(640, wallpaper.getWidth());
    }

    @Test
    public void infoShowsThePhotosDetails() throws Exception {
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_info);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("IMG_1001.jpg", ((TextView) info.findViewById(R.id.fileName)).getText().toString());
        assertEquals("640 x 480", ((TextView) info.findViewById(R.id.dimensions)).getText().toString());
    }
}
