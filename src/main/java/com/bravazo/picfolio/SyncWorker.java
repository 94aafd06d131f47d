/*
 * Schedules and runs the app's background sync through WorkManager. Three unique periodic jobs
 * share this one worker class: "sync", "auto" and "instant". doWork tells them apart by the tag
 * each request carries. doWork first checks connectivity, entitlement and the account file, then
 * logs in and applies the preference and device gates. On API 31 and above it performs the offline
 * sync or auto upload itself, passing itself as the ICancellable. Below API 31 it decides whether
 * sync is due and starts SyncService with an intent.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The worker is handed to SyncService as its ICancellable, so a stop requested by WorkManager
 * reaches the long-running sync loops through isCancelled.
 */
public class SyncWorker extends Worker implements ICancellable {

    /**
     * Each job is cancelled by its unique name, so this clears whichever of the three are
     * enqueued. It is safe to call when none exist.
     */
    public static void cancel(Context context) {
        SyncWorker.cancelSync(context);
        SyncWorker.cancelInstant(context);
        SyncWorker.cancelAuto(context);
    }

    /**
     * True on Android 12 (API 31, S) and later. It decides whether scheduleAuto enqueues anything
     * and whether doWork syncs in-process or starts SyncService.
     */
    public static boolean api31() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Nothing is scheduled when SDKHelper.isTV returns true. Every enqueue below uses KEEP, so
     * calling this again leaves existing periodic timers untouched.
     */
    public static void schedule(Context context) {
        if (!SDKHelper.isTV(context)) {
            SyncWorker.scheduleSync(context);
            SyncWorker.scheduleInstant(context);
            SyncWorker.scheduleAuto(context);
        }
    }

    /**
     * On API 31+ this enqueues a 4-hour job that needs charging. The network type comes from the
     * "wifi" preference: unmetered when it is true (the default), otherwise any non-roaming
     * network.
     */
    public static void scheduleAuto(Context context) {
        if (api31()) {
            WorkManager instance = WorkManager.getInstance(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean wifi = prefs.getBoolean("wifi", true);
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 4, TimeUnit.HOURS);
            builder.addTag("auto");
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiresCharging(true);
            constraintsBuilder.setRequiredNetworkType(wifi ? NetworkType.UNMETERED : NetworkType.NOT_ROAMING);
            builder.setConstraints(constraintsBuilder.build());

            // With KEEP, a later change to the "wifi" preference has no effect on an already
            // enqueued job. It only applies after cancelAuto (or cancel) and a new schedule call.
            instance.enqueueUniquePeriodicWork("auto", ExistingPeriodicWorkPolicy.KEEP, builder.build());
        }
    }

    public static void cancelAuto(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("auto");
    }


    /**
     * Runs every 6 hours while charging with storage not low. The 2-minute initial delay postpones
     * the first run after scheduling. Network rules follow the "wifi" preference, as in
     * scheduleAuto.
     */
    public static void scheduleSync(Context context) {
        WorkManager instance = WorkManager.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean wifi = prefs.getBoolean("wifi", true);
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 6, TimeUnit.HOURS);
        builder.addTag("sync");
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresCharging(true);
        constraintsBuilder.setRequiresStorageNotLow(true);
        constraintsBuilder.setRequiredNetworkType(wifi ? NetworkType.UNMETERED : NetworkType.NOT_ROAMING);
        builder.setConstraints(constraintsBuilder.build());
        builder.setInitialDelay(2, TimeUnit.MINUTES);
        instance.enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, builder.build());
    }

    public static void cancelSync(Context context) {
        WorkManager instance = WorkManager.getInstance(context);
        instance.cancelUniqueWork("sync");
    }

    /**
     * Enqueues only when "autouploadInstantly" is true. When it is false, an existing "instant"
     * job is left in place, and removing it is up to cancelInstant.
     */
    public static void scheduleInstant(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("autouploadInstantly", false)) {
            return;
        }
        WorkManager instance = WorkManager.getInstance(context);
        boolean wifi = prefs.getBoolean("instantuploadWIFI", true);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresCharging(false);
        constraintsBuilder.setRequiresDeviceIdle(false);
        // Media changes are batched: a trigger fires once no further change has arrived for 10
        // seconds.
        constraintsBuilder.setTriggerContentUpdateDelay(10, TimeUnit.SECONDS);
        constraintsBuilder.addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
        constraintsBuilder.setRequiredNetworkType(wifi ? NetworkType.UNMETERED : NetworkType.NOT_ROAMING);
        // Video URIs are watched only if "autouploadvideos" was true at enqueue time, because KEEP
        // keeps the first request's constraints.
        if (prefs.getBoolean("autouploadvideos", false))
            constraintsBuilder.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 20, TimeUnit.MINUTES);
        builder.addTag("instant");
        builder.setConstraints(constraintsBuilder.build());
        instance.enqueueUniquePeriodicWork("instant", ExistingPeriodicWorkPolicy.KEEP, builder.build());
    }

    public static void cancelInstant(Context context) {
        WorkManager instance = WorkManager.getInstance(context);
        instance.cancelUniqueWork("instant");
    }

    public SyncWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Every exit returns success except one: instant uploads while off Wi-Fi return retry. Any
     * Throwable is logged and swallowed, so WorkManager never sees a failure and simply runs the
     * next period.
     */
    @Override
    public Worker.Result doWork() {
        try {
            Bravazo.log("SyncWorker doWork "+getId());
            // Being offline ends the run as success rather than retry, so the job waits for its
            // next period instead of a backoff.
            if (!SDKHelper.isConnected(getApplicationContext())) {
                return Worker.Result.success();
            } else if (!IAP.isEntitled(getApplicationContext())) {
                return Worker.Result.success(); // not entitled
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Once the "invalid_grant" flag is set, every run stops here until something clears
            // the flag.
            if (prefs.getBoolean("invalid_grant", false))
                return Worker.Result.success();

            Bravazo bravazo;
            try {
                FileInputStream in = SDKHelper.openFileInput(getApplicationContext(), AccountFile.FILENAME);
                List<Account> accounts = AccountFile.read(getApplicationContext(), prefs, in);
                if (accounts == null || accounts.size() == 0)
                    return Worker.Result.success();
                // Only the first account in the file is used, and only when no shared INSTANCE
                // exists yet.
                Account tree = accounts.get(0);

                final Account account;
                // When a Bravazo instance already exists, its account is used instead of the one
                // read from the file.
                if (Bravazo.INSTANCE == null) {
                    Bravazo current = Bravazo.getInstance(getApplicationContext(), tree);
                    account = current.getAccount();
                } else {
                    account = Bravazo.INSTANCE.getAccount();
                }

                // Non-OAuth accounts end the run before any login attempt.
                if (!account.isOAuth())
                    return Worker.Result.success();

                // Login must happen before getInstance is called with the account, so the instance
                // used below is built for a logged-in account.
                SnapBasicOperations.login(getApplicationContext(), account, null);
                bravazo = Bravazo.getInstance(getApplicationContext(), account);

            } catch (Throwable e) {
                // A missing account file is expected when no one has signed in, so only other
                // errors are logged. Every error in this block still ends the run as success.
                if (!(e instanceof FileNotFoundException)) {
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'");
                }
                return Worker.Result.success();
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The run continues if either download sync or auto upload is enabled. Both default
            // values are used when the keys are absent.
            if (!prefs.getBoolean("synchronize", true) && !prefs.getBoolean("autoupload", false)) {
                Bravazo.log("SyncWorker doWork, exiting because synchronize and autoupload are false");
                return Worker.Result.success();
            }
            // The tag comes from the request that launched this run, so it identifies a run
            // started by scheduleInstant.
            boolean instant = getTags().contains("instant");
            if (!instant) {
                if (ForegroundService.sInstance != null) {
                    Bravazo.log("SyncWorker doWork, exiting because ForegroundService exists");
                    return Worker.Result.success();
                }
                // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
                // battery intent without registering anything. EXTRA_PLUGGED is 0 when the device
                // runs on battery.
                Intent batteryStatus = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) <= 0) {
                    Bravazo.log("SyncWorker doWork, exiting because device is not charging");
                    return Worker.Result.success();
                }
                if (prefs.getBoolean("wifi", true) && !SDKHelper.isWIFI(getApplicationContext())) {
                    Bravazo.log("SyncWorker doWork, exiting because device is not on wifi");
                    return Worker.Result.success();
                }
                // "last_sync_errors" holds a millisecond timestamp. For example, errors recorded
                // at time T make any run before T plus 14400000 ms exit here. A value of 0 never
                // blocks.
                long recent = prefs.getLong("last_sync_errors", 0);
                // errors within the last 4 hours
                if (System.currentTimeMillis() - 14400000L < recent) {
                    Bravazo.log("SyncWorker doWork, exiting because device had recent sync errors");
                    return Worker.Result.success();
                }
            } else if (prefs.getBoolean("instantuploadWIFI", true) && !SDKHelper.isWIFI(getApplicationContext())) {
                Bravazo.log("SyncWorker doWork for instant upload, exiting because device is not on wifi");
                return Worker.Result.retry();
            }

            if (api31()) {
                // If a request carried both tags, "sync" would win, because offline is tested
                // first.
                boolean offline = getTags().contains("sync");
                boolean auto = getTags().contains("auto");
                if (offline) {
                    Bravazo.log("SyncWorker - Offline - Start");
                    SnapAlbum[] services = bravazo.getStartingAlbums(getApplicationContext(), true, LocalTabHelper.TYPE_SERVICE);
                    SyncService.offline(getApplicationContext(), null, bravazo, services, this);
                    Bravazo.log("SyncWorker - Offline - End");
                } else if (auto || instant) {
                    Bravazo.log("SyncWorker - Auto - Start");
                    SnapAlbum[] toSync = bravazo.getRealRootAlbums(getApplicationContext(), 0, false);
                    SyncService.autoUpload(getApplicationContext(), null, bravazo, toSync, instant, this);
                    // After uploading, albums for the service tab are fetched again.
                    bravazo.getAlbums(getApplicationContext(), 0, true, LocalTabHelper.TYPE_SERVICE);
                    Bravazo.log("SyncWorker - Auto - End");
                }
                return Worker.Result.success();
            }

            // The path below runs only before API 31. It collects candidate upload paths so the
            // decision to start SyncService can depend on whether anything is waiting.
            List<String> files = new ArrayList<>();
            if (prefs.getBoolean("autoupload", false)) {
                long time = prefs.getLong("autouploadtime", 0);
                boolean uploadVideos = prefs.getBoolean("autouploadvideos", false);
                // When "uploadLocation" is unset, the scanned folder is DCIM under external
                // storage. "autouploadtime" and the video flag are passed through to scanFiles.
                File dir = new File(prefs.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
                SyncService.scanFiles(getApplicationContext(), dir, files, uploadVideos, time);
            }

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SyncService.class);
            if (instant) {
                Bravazo.log("SyncWorker doWork instant running because paths: " + files.size());
                intent.putExtra("instantupload", true);
            } else {
                String userId = prefs.getString("currentUser", null);
                // With no current user the key becomes plain "SyncDate".
                if (userId == null)
                    userId = "";
                long lastSyncDate = prefs.getLong("SyncDate" + userId, 0);
                long now = new Date().getTime();
                // Stored frequencies of 4 and above are folded down by 4 before lookup. For
                // example, a stored 5 uses Constants.getFrequency(1).
                int freq = prefs.getInt("downloadFrequency", 0);
                if (freq >= 4) {
                    freq = freq - 4;
                }
                // Too soon since the last sync: the run goes ahead only if auto upload is on and
                // paths were found. When it is due, it runs if download sync is enabled, or
                // failing that if there are paths to upload. Otherwise it exits.
                if (now - lastSyncDate < Constants.getFrequency(freq)) {
                    if (!prefs.getBoolean("autoupload", false) || files.size() == 0) {
                        Bravazo.log("SyncWorker doWork exiting because not enough time since last sync");
                        return Worker.Result.success();
                    } else {
                        Bravazo.log("SyncWorker doWork sync running because paths: " + files.size());
                    }
                } else if (prefs.getBoolean("synchronize", true)) {
                    Bravazo.log("SyncWorker doWork sync running because download frequence");
                } else if (prefs.getBoolean("autoupload", false) && files.size() > 0) {
                    Bravazo.log("SyncWorker doWork sync running because paths: " + files.size());
                } else {
                    Bravazo.log("SyncWorker doWork exiting because download not enabled and nothing to upload");
                    return Worker.Result.success();
                }
                // Only scheduled runs get the "schedule" extra, while instant runs get
                // "instantupload". SyncService receives exactly one of the two.
                intent.putExtra("schedule", true);
            }
            SyncService.updateSyncNotification(getApplicationContext(), "Synchronizing with website. This can take a very long time.");
            Thread.sleep(500);
            getApplicationContext().startService(intent);
            Thread.sleep(2000);
        } catch (Throwable t) {
            Bravazo.log("", t);
            if (!api31()) {
                ForegroundService.stopService();
            }
        }

        return Worker.Result.success();
    }

    @Override
    public void resetCancel() {

    }

    /**
     * Maps the ICancellable check onto WorkManager's stop flag, so cancelling the unique work or
     * losing a constraint ends SyncService loops.
     */
    @Override
    public boolean isCancelled() {
        return isStopped();
    }
}
