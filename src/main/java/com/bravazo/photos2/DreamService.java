/*
 * Runs as a screensaver that prepares its window when dreaming starts and then launches
 * GalleryActivity as a slideshow of the first stored account's albums. The album choice comes from
 * the "dreamscope" and "dreamalbum" preferences that DreamSettingsActivity writes: scope 0 plays
 * every album, and any other value plays one album. On API 23 and above the dream finishes itself
 * at once and leaves the photos to the launched activity. Below that the dream stays up and, when
 * it stops, broadcasts a stop request to the gallery.
 */
package com.bravazo.photos2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class DreamService extends android.service.dreams.DreamService {
    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // On API 23 and above, a screen-dim wake lock with ACQUIRE_CAUSES_WAKEUP and
        // ON_AFTER_RELEASE is held around finish(), so the screen wakes and stays on briefly after
        // the dream ends. The method then carries on and still starts the gallery below.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DreamLock");
            wakeLock.acquire();
            finish();
            wakeLock.release();
        }
        else {
            // Older versions keep the dream running in a bright, fullscreen, non-interactive
            // window with a transparent background.
            setScreenBright(true);
            setInteractive(false);
            setFullscreen(true);
            Window window = getWindow();
            final int transparentId = android.R.color.transparent;
            window.setBackgroundDrawableResource(transparentId);
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            FileInputStream fis = SDKHelper.openFileInput(this, AccountFile.FILENAME);
            List<?> accounts = AccountFile.read(fis);
            // Only the first stored account is used. An empty account file makes get(0) throw, the
            // catch below logs it, and no slideshow starts.
            Account account = (Account) accounts.get(0);
            SmugMug smugMug = SmugMug.getInstance(this, account);

            SmugAlbum[] initialAlbums = smugMug.getAlbums(this, 0, false);
            List<SmugAlbum> list = new ArrayList<SmugAlbum>();
            for (SmugAlbum album : initialAlbums) {
                // Albums classed as other albums are dropped. DreamSettingsActivity applies the
                // same filter, so a stored album id refers into the same set.
                if (!SmugAlbumOperations.isOtherAlbum(album)) {
                    list.add(album);
                }
            }
            SmugAlbum[] albums = new SmugAlbum[list.size()];
            list.toArray(albums);

            Intent intent = new Intent();
            // A non-zero scope means single-album mode. The saved id is matched against the
            // filtered albums, with the first album as the fallback, and with no albums at all
            // nothing is launched.
            if (prefs.getInt("dreamscope", 0) != 0) {
                intent.putExtra("slideshow", true);
                String dreamalbum = prefs.getString("dreamalbum", null);
                SmugAlbum myalbum = null;
                for (SmugAlbum album : albums) {
                    if (album.get("id").equals(dreamalbum)) {
                        myalbum = album;
                        break;
                    }
                }
                if (myalbum == null) {
                    if (albums.length > 0) {
                        myalbum = albums[0];
                    }
                    else {
                        return;
                    }
                }
                intent.putExtra("album", myalbum);
            }
            else {
                // All-albums mode hands the whole filtered list to GalleryActivity and passes a
                // placeholder album whose id is "slideshow", together with the multiSlideshow
                // flag.
                GalleryActivity.storeSlideshowAlbums(this, albums);
                SmugAlbum myalbum = new SmugAlbum();
                myalbum.put("id", "slideshow");
                intent.putExtra("album", myalbum);
                intent.putExtra("multiSlideshow", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(this, GalleryActivity.class);
            intent.putExtra("account", smugMug.getAccount());
            intent.putExtra("selection", 0);
            startActivity(intent);
        }
        catch (Throwable e) {
            SmugMug.log("", e);
        }
    }

    @Override
    public void onDreamingStopped() {
        // Only older versions, where the dream is still showing, send the gallery a local
        // broadcast to end its slideshow before the dream stops.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            Intent intent = new Intent("com.bravazo.photos2.GalleryActivity.STOP_SLIDESHOW");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.sendBroadcast(intent);

            super.onDreamingStopped();
        }
    }
}
