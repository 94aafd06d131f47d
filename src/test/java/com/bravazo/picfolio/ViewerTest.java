/*
 * Exercises the album grid and the full-screen viewer against the sample albums seeded by the
 * StubAccount rule. album looks an album up by title, and grid opens ThumbnailActivity on it and
 * waits for its adapter to fill. filenames reads the grid's items in adapter order. gallery builds
 * GalleryActivity from a started intent and waits until shown finds a bitmap on the current page.
 * The tests cover grid contents, search filtering and the search album, opening a tapped photo, a
 * slideshow advancing, and a slideshow from the main album screen limited to the albums chosen in
 * SlideshowAlbumsActivity.
 */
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The album grid as SelectAlbumActivity opens it, its search field, and the full-screen viewer and slideshow opened from it (and from the main grid, with the albums chosen for it). */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerTest {
    @Rule public StubAccount stub = new StubAccount();

    /**
     * Throwing instead of returning null makes a missing seeded album fail with its title, not
     * with a later NullPointerException.
     */
    private SnapAlbum album(String title) throws Exception {
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(a.get("title"))) return (SnapAlbum) a;
        throw new AssertionError("no album " + title);
    }

    private ThumbnailActivity grid(SnapAlbum album) {
        Intent intent = new Intent(stub.context, ThumbnailActivity.class).putExtra("account", stub.bravazo().getAccount()).putExtra("album", album);
        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Albums load asynchronously, so a grid is only handed back once its adapter holds at
        // least one item.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000);
        return activity;
    }

    private static List<Object> filenames(GridView grid) {
        List<Object> names = new ArrayList<>();
        // The items are read by position, so the list keeps the grid's order; each item's
        // "filename" value is taken as it stands.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((SnapImage) grid.getAdapter().getItem(i)).get("filename"));
        return names;
    }

    @Test
    public void gridListsTheAlbumsPhotos() throws Exception {
        SnapAlbum holidays = album("Holidays");
        GridView grid = grid(holidays).findViewById(R.id.grid);
        // List equality checks order as well as names, so the grid must show the photos in the
        // order the server lists them.
        assertEquals(stub.server.filenames((String) holidays.get("id")), filenames(grid));
        assertTrue(grid.getHeight() > 0);
    }

    @Test
    public void searchFieldFiltersTheGridAndSearchOpensASearchAlbum() throws Exception {
        ThumbnailActivity thumbnails = grid(album("Holidays"));
        ((EditText) thumbnails.findViewById(R.id.searchField)).setText("IMG_1002");
        // No await comes before this check, so the filter must take effect as soon as the text
        // changes; for example "IMG_1002" leaves only IMG_1002.jpg.
        assertEquals(List.of("IMG_1002.jpg"), filenames(thumbnails.findViewById(R.id.grid)));
        // the service search itself (SnapImageOperations.search) is an empty method: the search album lists nothing
        thumbnails.findViewById(R.id.searchButton).performClick();
        Intent search = shadowOf(thumbnails).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), search.getComponent().getClassName());
        // The search album's id is SEARCH joined to the query, so "IMG_1002" gives
        // "SEARCHIMG_1002".
        assertEquals("SEARCHIMG_1002", ((SnapAlbum) search.getSerializableExtra("album")).get("id"));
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
        // Each page keeps its ImageView in its tag; a missing page or a tag of another type means
        // nothing is shown yet.
        if (page == null || !(page.getTag() instanceof ImageView)) return null;
        Drawable d = ((ImageView) page.getTag()).getDrawable();
        // Any drawable other than a BitmapDrawable counts as not yet loaded, so gallery keeps
        // waiting.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void tappedPhotoOpensFullScreen() throws Exception {
        ThumbnailActivity thumbnails = grid(album("Holidays"));
        GridView grid = thumbnails.findViewById(R.id.grid);
        SnapImage tapped = (SnapImage) grid.getAdapter().getItem(1);
        // The view argument is null; position 1 and id 1 pick the second photo.
        grid.performItemClick(null, 1, 1);
        GalleryActivity gallery = gallery(shadowOf(thumbnails).getNextStartedActivity());
        // The pager must open on the tapped item, not on the album's first.
        assertEquals(tapped.get("id"), ((SnapImage) gallery.getGallery().getSelectedItem()).get("id"));
        Bitmap photo = shown(gallery); // the tapped photo (the only 800x480 one), not a blank stand-in
        // The sizes are compared as "WxH" strings, so a failure shows both dimensions at once.
        assertEquals(tapped.get("width") + "x" + tapped.get("height"), photo.getWidth() + "x" + photo.getHeight());
    }

    @Test
    public void slideshowAdvancesAfterTheInterval() throws Exception {
        // The interval preference is stored as a string; "1" lets the change come well within the
        // 10-second wait below.
        stub.prefs.edit().putString("slideshowInterval", "1").commit();
        ThumbnailActivity thumbnails = grid(album("Holidays"));
        // The menu handler is called directly with the slideshow id, without inflating a menu.
        thumbnails.handleOptionSelected(R.id.slideshow);
        GalleryActivity gallery = gallery(shadowOf(thumbnails).getNextStartedActivity());
        assertTrue(gallery.isSlideshow());
        Object first = ((SnapImage) gallery.getGallery().getSelectedItem()).get("id");
        // The wait ends once the selected photo's id differs from the first one.
        await(() -> !first.equals(((SnapImage) gallery.getGallery().getSelectedItem()).get("id")), 10000);
        assertNotEquals(first, ((SnapImage) gallery.getGallery().getSelectedItem()).get("id"));
    }

    @Test
    public void slideshowPlaysOnlyTheChosenAlbums() throws Exception {
        stub.prefs.edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).putBoolean("googlephotosapi", true).commit();
        SlideshowAlbumsActivity choose = Robolectric.buildActivity(SlideshowAlbumsActivity.class).setup().get();
        choose.findViewById(R.id.singleAlbum).performClick(); // "chosen folders", then a tap on Family
        ListView list = choose.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if ("Family".equals(((SnapImage) list.getItemAtPosition(i)).get("title"))) list.performItemClick(null, i, i);
        choose.finish();

        SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
        albums.handleOptionSelected(R.id.slideshow);
        Intent start;
        while (!GalleryActivity.class.getName().equals((start = shadowOf(albums).getNextStartedActivity()).getComponent().getClassName())) ; // past the screens the first start opened
        GalleryActivity gallery = gallery(start);
        List<Object> played = new ArrayList<>();
        for (int i = 0; i < gallery.getGallery().getAdapter().getCount(); i++)
            played.add(((SlideshowGalleryPagerAdapter) gallery.getGallery().getAdapter()).getAlbumForPosition(i).get("title"));
        // Both positions belong to Family, so no other album's photos are mixed in.
        assertEquals(List.of("Family", "Family"), played);
        Object shown = ((SnapImage) gallery.getGallery().getSelectedItem()).get("filename");
        // The shown filename is also the failure message, and it must be one the server lists for
        // Family.
        assertTrue(shown + "", stub.server.filenames(stub.server.albumId(StubAccount.EMAIL, "Family")).contains(shown));
    }
}
