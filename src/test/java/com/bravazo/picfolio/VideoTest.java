/*
 * Follows a video from the album grid to playback. It adds an mp4 to a new album, finds that album
 * among the data layer's albums and opens ThumbnailActivity on it. A tap on the first cell builds
 * GalleryActivity from the intent the grid started, and a click on the page's button builds
 * VideoActivity from the next started intent. Robolectric creates no real surface, so the test
 * fires surfaceCreated itself and then waits for the player to be ready. Finally it checks the
 * duration read from the server's bytes.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** A video in the full-screen viewer: its play button opens VideoActivity, whose player plays the server's bytes. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoTest {
    @Rule public StubAccount stub = new StubAccount();

    @Test
    public void playButtonPlaysTheVideo() throws Exception {
        stub.server.addItem(StubAccount.EMAIL, stub.server.addAlbum(StubAccount.EMAIL, "Clips", false), "clip.mp4", StubServer.sampleVideo(), "2024-05-01T10:00:00Z");
        SnapAlbum clips = null;
        // The albums are matched by title. clips stays null if no album is titled Clips, and the
        // intent then carries a null album.
        for (SnapImage a : stub.bravazo().getAlbums(stub.context, 0, true, LocalTabHelper.TYPE_SERVICE))
            if ("Clips".equals(a.get("title"))) clips = (SnapAlbum) a;
        Intent intent = new Intent(stub.context, ThumbnailActivity.class).putExtra("account", stub.bravazo().getAccount()).putExtra("album", clips);
        ThumbnailActivity thumbnails = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
        GridView grid = thumbnails.findViewById(R.id.grid);
        // The adapter is filled after the albums load, so the test polls until it has at least one
        // item.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000);
        // Position 0 is the album's only item, the clip.
        grid.performItemClick(null, 0, 0);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(thumbnails).getNextStartedActivity()).setup().get();
        // The page and its play button appear only after the pager binds the item.
        await(() -> gallery.getGallery().getSelectedView() != null && gallery.getGallery().getSelectedView().findViewById(R.id.button) != null, 20000);

        while (shadowOf(gallery).getNextStartedActivity() != null) ; // the login's return to the album list
        gallery.getGallery().getSelectedView().findViewById(R.id.button).performClick();
        // peek leaves the intent queued, so the following get still returns it.
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null, 20000);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        PlayerView view = video.findViewById(R.id.playerView);
        // the host creates the player's surface, and VideoActivity waits for it
        SurfaceHolder holder = ((SurfaceView) view.getVideoSurfaceView()).getHolder();
        // Every callback on the fake holder is told the surface exists, which includes the one
        // VideoActivity registered.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view.getVideoSurfaceView()).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        // STATE_ENDED ranks above STATE_READY, so the wait also ends if the one-second clip has
        // already played through.
        await(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() >= Player.STATE_READY, 20000);

        // Player durations are in milliseconds.
        assertEquals(1000, view.getPlayer().getDuration()); // the sample's one second, read from the server's bytes
    }
}
