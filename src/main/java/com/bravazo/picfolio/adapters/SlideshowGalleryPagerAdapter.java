/*
 * Builds a slideshow over one or more albums by giving each photo a placeholder slot, optionally
 * in shuffled order, and lets the pager fill the slots with real images later. The constructor
 * counts each album's photos twice with the same rules: first to size the position list, then to
 * hand out the slots, so the two passes must stay in step. Each placeholder records its slideshow
 * position and its index inside its album. mAlbumMap links each position back to its album so the
 * real image can be fetched. setImage stores a loaded image and resets the image ten positions
 * behind it to a placeholder.
 */
package com.bravazo.picfolio.adapters;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter {
    /**
     * Maps the n-th photo in album order to its slideshow slot; it is the same kind of list the
     * constructor accepts back as saved, and reuses when the size still matches.
     */
    public List<Integer> mRandomPositions = null;
    /**
     * Slot position to owning album, filled only for slots created in the second counting pass.
     */
    Map<Integer, SnapAlbum> mAlbumMap = new HashMap<>();

    public SlideshowGalleryPagerAdapter(final GalleryActivity parent, SnapAlbum[] albums, List<Integer> saved) {
        super(parent, new ArrayList<SnapImage>());
        int totalCount = 0;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
        for (SnapAlbum album : albums) {
            // The count comes from sphotos; when that is absent it falls back to mediaItemsCount,
            // replaced by the stored count-<id> preference if that is zero or more.
            Integer count = (Integer) album.get("sphotos");
            if (count == null) {
                Bravazo.log("Brian - shouldn't be here... sphotos count was null, falling back to old imagecount logic");
                count = (Integer) album.get("mediaItemsCount");
                int alternateCount = preferences.getInt("count-" + album.get("id").toString(), -1);
                if (alternateCount >= 0)
                    count = alternateCount;
            }
            if (count != null && count > 0) {
                // Clamping to Constants.MAX_ALBUM_SIZE caps the number of slots any one album can
                // contribute.
                if (count > Constants.MAX_ALBUM_SIZE) {
                    count = Constants.MAX_ALBUM_SIZE;
                }
                // Albums for which isOtherAlbum is true are left out of a multi-album slideshow
                // but kept when they are the only album.
                if (!SnapAlbumOperations.isOtherAlbum(album) || albums.length == 1)
                    totalCount += count;
                else
                    Bravazo.log("skipping album in slideshow: " + album.get("title"));
            }
        }

        List<Integer> positions = new ArrayList<>(totalCount);
        // A saved order is reused only when its size equals the new total; otherwise, for example
        // after an album gained photos, a fresh list 0..totalCount-1 is built.
        if (saved != null && saved.size() == totalCount) {
            Bravazo.log("Brian - reusing positions: " + totalCount);
            positions = saved;
        }
        else {
            Bravazo.log("Brian - new positions: " + totalCount);
            for (int x = 0; x < totalCount; x++) {
                positions.add(x);
            }

            boolean randomize = false;
            // Shuffling defaults to off for a single album and on for several albums.
            if (albums.length <= 1) {
                randomize = preferences.getBoolean("slideshowRandom", false);
            }
            else {
                randomize = preferences.getBoolean("randomizeMultiSlideshow", true);
            }
            if (randomize) {
                Collections.shuffle(positions);
                Collections.shuffle(positions, new SecureRandom());
            }
        }
        mRandomPositions = positions;

        // images is indexed by slot, not by album order; with positions [2,0,1] the first album
        // photo lands in images[2].
        SnapImage[] images = new SnapImage[totalCount];
        int index = 0;
        boolean isRecentRoot = false;
        // This is counting images in each album in the folder.
        for (SnapAlbum album : albums) {
            Integer count = (Integer) album.get("sphotos");
            if (count == null) {
                count = (Integer) album.get("mediaItemsCount");
                int alternateCount = preferences.getInt("count-" + album.get("id").toString(), -1);
                if (alternateCount >= 0)
                    count = alternateCount;
            }
            // An empty RECENT album marks the empty-root case, which picks a different title,
            // message and event for the dialog below.
            if ("RECENT".equals(album.get("id"))) {
                if (count != null && count == 0)
                    isRecentRoot = true;
            }

            if (count != null && count > 0) {
                if (count > Constants.MAX_ALBUM_SIZE) {
                    count = Constants.MAX_ALBUM_SIZE;
                }
                // Same filter and clamp as the first pass, so index never exceeds totalCount - 1
                // and positions.get(index) stays in range.
                if (!SnapAlbumOperations.isOtherAlbum(album) || albums.length == 1) {
                    for (int imageIndex = 0; imageIndex < count; imageIndex++) {
                        Integer pos = positions.get(index);
                        mAlbumMap.put(pos, album);
                        SnapImage image = new SnapImage();
                        image.put("id", "0"); // signal image not set yet
                        image.put("tindex", pos);
                        image.put("aindex", imageIndex);
                        images[pos] = image;
                        index++;
                    }
                }
            }
        }

        FirebaseCrashlytics.getInstance().setCustomKey("multi_start", System.currentTimeMillis());
        FirebaseCrashlytics.getInstance().setCustomKey("multi_albums", albums.length);
        FirebaseCrashlytics.getInstance().setCustomKey("multi_images", totalCount);
        // With nothing to show, a dialog explains why, and pressing OK finishes the activity.
        if (totalCount == 0) {
            String title = parent.getResources().getString(R.string.menu_slideshow);
            String message = parent.getResources().getString(R.string.no_slideshow_folders);
            if (isRecentRoot) {
                title = parent.getResources().getString(R.string.empty_root);
                message = parent.getResources().getString(R.string.empty_starting_folder_root);
                Analytics.logEvent("no_slideshow_folders_root");
            }
            else {
                Analytics.logEvent("no_slideshow_folders");
            }
            Bravazo.log("No slideshow folders", new UserException(R.string.no_slideshow_folders));
            MaterialDialog dialog = new MaterialDialog.Builder(mParent)
                    .title(title)
                    .content(message)
                    .positiveText(R.string.dialog_ok)
                    .positiveFocus(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            mParent.finish();
                        }
                    })
                    .build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            dialog.show();
        }

        // The remote item cap is halved on TV and halved again below API 24, so a cap of 400 on an
        // API 23 TV becomes 100; above the cap, only the first MaxItems slots by position are
        // kept.
        int MaxItems = (int) RemoteConfig.number("max_slideshow_items");
        if (SDKHelper.isTV(mParent))
            MaxItems = MaxItems / 2;
        if (Build.VERSION.SDK_INT < 24) {
            MaxItems = MaxItems / 2;
        }
        if (totalCount > MaxItems) {
            SnapImage[] limited = new SnapImage[MaxItems];
            for (int x = 0; x < MaxItems; x++)
                limited[x] = images[x];
            images = limited;
        }

        mListAdapter.setImages(Arrays.asList(images));
    }

    public SlideshowGalleryPagerAdapter(final GalleryActivity parent, SnapAlbum[] albums) {
        this(parent, albums, null);
    }

    @Override
    public int getCount() {
        return mListAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * Returns null for any position that has no album entry.
     */
    public SnapAlbum getAlbumForPosition(int position) {
        return mAlbumMap.get(position);
    }

    /**
     * Stores a loaded image, then, if a real image sits ten slots back, swaps it for a fresh
     * placeholder with the same tindex and aindex; setting position 25 resets slot 15, and
     * positions below 10 reset nothing.
     */
    public void setImage(int position, SnapImage image) {
        mListAdapter.getImages().set(position, image);
        if (position - 10 >= 0) {
            int cleanupPosition = position - 10;
            SnapImage toClean = (SnapImage) mListAdapter.getImages().get(cleanupPosition);
            final Object id = toClean.get("id");
            if (!"0".equals(id)) {
                SnapImage cleanImage = new SnapImage();
                cleanImage.put("id", "0");
                cleanImage.put("tindex", toClean.get("tindex"));
                cleanImage.put("aindex", toClean.get("aindex"));
                mListAdapter.getImages().set(cleanupPosition, cleanImage);
            }
        }
    }
}
