/*
 * Runs the screen saver by handing off to the gallery. When it is attached, it either sets up a
 * bright, full-screen, non-interactive window or finishes at once, depending on a stored user id
 * and IAP.isEntitled. When dreaming starts, it reads the saved accounts and builds an Intent that
 * says which album slideshow to run. It then launches GalleryActivity in a fresh task and finishes
 * itself shortly after, so the slideshow runs in the activity rather than in the dream. A timed
 * wake lock keeps the screen on while that launch happens.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.IAP;

import java.io.FileNotFoundException;
import java.util.List;

public class DreamService extends android.service.dreams.DreamService {
    @Override
    public void onAttachedToWindow() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The stored "crashlyticsUserId" is compared to one fixed id. Any other value, including a
        // missing one (getString returns null), passes this part, and IAP.isEntitled must also be
        // true.
        if (!"P0J54".equals(sharedPreferences.getString("crashlyticsUserId", null)) && IAP.isEntitled(this)) {
            super.onAttachedToWindow();
            setContentView(R.layout.video);
            findViewById(R.id.content).setKeepScreenOn(true);
            setScreenBright(true);
            setInteractive(false);
            setFullscreen(true);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } else {
            Bravazo.log("Dream service finish since not entitled");
            // super.onAttachedToWindow is called in both branches before finish, so the base
            // class's attach handling always runs.
            super.onAttachedToWindow();
            finish();
        }
    }

    @Override
    public void onDreamingStarted() {
        PowerManager.WakeLock wakeLock = null;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The flags request a bright screen, wake the device on acquire, and keep the screen
            // on briefly after release. acquire(60000) caps the hold at one minute, and the
            // finally block releases it sooner.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeUpLock:");
            wakeLock.acquire(60000);
            // Static playback state from an earlier session is cleared so the newly started
            // gallery begins without an active video task or an old activity reference.
            PlayVideoTask.mActiveTask = null;
            VideoActivity.mShowingVideo = false;
            VideoActivity.sGalleryActivity = null;
            // If the account file does not exist, openFileInput throws FileNotFoundException,
            // which is caught below, so nothing is launched and no toast is shown.
            List<Account> accounts = AccountFile.read(this, sharedPreferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
            // Only the first account is used. With no accounts, or with "invalid_grant" stored as
            // true, the user sees the need-account toast instead.
            if (accounts.size() > 0 && !sharedPreferences.getBoolean("invalid_grant", false)) {
                Bravazo bravazo = Bravazo.INSTANCE;
                if (bravazo == null) {
                    bravazo = Bravazo.getInstance(this, accounts.get(0));
                }
                Intent intent = new Intent();
                SnapAlbum album = new SnapAlbum();
                album.put("id", "slideshow");
                // Example: "root" or "home_root" gives album id "slideshow" plus multiSlideshow.
                // Any other id, such as "abc", gives album id "abc" plus slideshow. "RECENT" takes
                // that else branch and then also gets multiSlideshow and multiSlideshowAlbum
                // "RECENT" below.
                String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
                if (startingLocation.equals("root") || startingLocation.contains("_root")) {
                    intent.putExtra("multiSlideshow", true);
                } else {
                    album.put("id", startingLocation);
                    intent.putExtra("slideshow", true);
                }
                if (startingLocation.equals("RECENT")) {
                    intent.putExtra("multiSlideshowAlbum", "RECENT");
                    intent.putExtra("slideshow", true);
                    intent.putExtra("multiSlideshow", true);
                }
                intent.putExtra("album", album);
                // A non-zero "dreamscope" (1 is stored by DreamSettingsActivity's single-album
                // option) replaces multiSlideshowAlbum with the saved "dreamalbum" id, overriding
                // "RECENT" too.
                int dreamscope = sharedPreferences.getInt("dreamscope", 0);
                if (dreamscope != 0)
                    intent.putExtra("multiSlideshowAlbum", sharedPreferences.getString("dreamalbum", null));
                // Starting an activity from a service context needs NEW_TASK. Combined with
                // CLEAR_TASK, it replaces any existing task for the gallery, so the slideshow
                // starts from a fresh activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(this, GalleryActivity.class);
                intent.putExtra("account", bravazo.getAccount());
                intent.putExtra("selection", 0);
                intent.putExtra("finish", true);
                intent.putExtra("daydream", true);
                // Entitlement and the listed id are checked again, as in onAttachedToWindow, so the
                // slideshow count only grows when the activity is started.
                if (!"P0J54".equals(sharedPreferences.getString("crashlyticsUserId", null)) && IAP.isEntitled(this)) {
                    IAP.incrementSlideshow(this);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, getResources().getString(com.bravazo.photos2.R.string.screensaver_need_account), Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            // no account file yet
        } catch (Throwable e) {
            Bravazo.log("", e);
        } finally {
            // the dream always closes itself shortly after starting
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
            // wakeLock is still null only if getting the power service or creating the lock
            // failed.
            if (wakeLock != null)
                wakeLock.release();
        }
    }
}
