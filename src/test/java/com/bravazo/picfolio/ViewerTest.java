package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The album grid, the full-screen viewer opened from it and the slideshow, as SelectAlbumActivity opens them. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerTest {
    @Rule public StubAccount stub = new StubAccount();

    private SnapAlbum album(String title) throws Exception {
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(a.get("title"))) return (SnapAlbum) a;
        throw new AssertionError("no album " + title);
    }

    private ThumbnailActivity grid(SnapAlbum album) {
        Intent intent = new Intent(stub.context, ThumbnailActivity.class).putExtra("account", stub.bravazo().getAccount()).putExtra("album", album);
        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000);
        return activity;
    }

    @Test
    public void gridListsTheAlbumsPhotos() throws Exception {
        SnapAlbum holidays = album("Holidays");
        GridView grid = grid(holidays).findViewById(R.id.grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add((String) ((SnapImage) grid.getAdapter().getItem(i)).get("filename"));
        assertEquals(stub.server.filenames((String) holidays.get("id")), names);
    }

    private GalleryActivity gallery(Intent intent) {
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        await(() -> shown(activity) != null, 20000);
        return activity;
    }

    /** The photo on the pager's current page, once its bitmap is there. */
    private static Bitmap shown(GalleryActivity activity) {
        View page = activity.getGallery().getSelectedView();
        if (page == null || !(page.getTag() instanceof ImageView)) return null;
        Drawable d = ((ImageView) page.getTag()).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void tappedPhotoOpensFullScreen() throws Exception {
        ThumbnailActivity thumbnails = grid(album("Holidays"));
        GridView grid = thumbnails.findViewById(R.id.grid);
        SnapImage tapped = (SnapImage) grid.getAdapter().getItem(1);
        grid.performItemClick(null, 1, 1);
        GalleryActivity gallery = gallery(shadowOf(thumbnails).getNextStartedActivity());
        assertEquals(tapped.get("id"), ((SnapImage) gallery.getGallery().getSelectedItem()).get("id"));
        Bitmap photo = shown(gallery); // the tapped photo (the only 800x480 one), not a blank stand-in
        assertEquals(tapped.get("width") + "x" + tapped.get("height"), photo.getWidth() + "x" + photo.getHeight());
    }

    @Test
    public void slideshowAdvancesAfterTheInterval() throws Exception {
        stub.prefs.edit().putString("slideshowInterval", "1").commit();
        ThumbnailActivity thumbnails = grid(album("Holidays"));
        thumbnails.handleOptionSelected(R.id.slideshow);
        GalleryActivity gallery = gallery(shadowOf(thumbnails).getNextStartedActivity());
        assertTrue(gallery.isSlideshow());
        Object first = ((SnapImage) gallery.getGallery().getSelectedItem()).get("id");
        await(() -> !first.equals(((SnapImage) gallery.getGallery().getSelectedItem()).get("id")), 10000);
        assertNotEquals(first, ((SnapImage) gallery.getGallery().getSelectedItem()).get("id"));
    }
}
