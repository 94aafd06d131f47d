/*
 * Runs the background service that uploads local photos and videos and downloads album thumbnails
 * and photos for offline use. Power broadcasts, the alarm and file-observer intents arrive through
 * onStart and start(), which call powerOn(). powerOn() takes wake and WIFI locks and schedules a
 * StartSync timer task that runs sync(), which calls autoUpload() and then offline(). Manual
 * uploads arrive as serialized UploadData in the start intent, are merged into m_uploads, and are
 * drained one by one by upload() on an UploadSync timer. Progress reaches clients through
 * m_lastMessage, bound listeners and notifications, and statistics and upload bookkeeping persist
 * in shared preferences and private files.
 */
package com.bravazo.picfolio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapCategory;
import com.bravazo.picfolio.data.SnapHighlight;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.SnapUploadOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service implements ICancellable {
    /**
     * Preference key prefixes for sync statistics. commitCounts appends the current user name to
     * each, or nothing for the default user, and powerOn reads SYNC_DATE the same way to decide
     * whether enough time has passed; for the default user the key is simply "SyncDate".
     */
    public static final String SYNC_DATE = "SyncDate";
    public static final String SYNC_PRINTS = "SyncPrints";
    public static final String SYNC_ALBUMS = "SyncAlbums";
    public static final String SYNC_THUMBNAILS = "SyncThumbnails";
    public static final String SYNC_PRINTSIZE = "SyncPrintSize";
    public static final String SYNC_THUMBSIZE = "SyncThumbSize";
    /**
     * Notification IDs. SYNC is the ongoing sync notification, UPLOADING is the foreground upload
     * progress, and FINISHED is the dismissable upload-failure notice, which each new sync or
     * upload notification cancels first.
     */
    private static final int SYNC = 653;
    private static final int UPLOADING = 654;
    private static final int FINISHED = 655;
    public static StringBuilder m_logBuilder = new StringBuilder();
    private static final Class[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[]{
            boolean.class};
    /**
     * Last failure of a sync, instant upload or upload run. Because it is static it outlives a
     * service instance; sync() logs it at the start of the next run and then clears it.
     */
    public static Throwable m_exception;
    /**
     * Set for the whole body of sync() and cleared in its finally block, so a second StartSync
     * that fires while one is still running returns at once.
     */
    boolean mRunning;
    private NotificationManager m_notificationManager;
    /**
     * m_active becomes true after the first start() call. m_started marks that the power receivers
     * were registered and is reset in onDestroy, so a new instance registers them again.
     */
    private boolean m_active = false;
    private boolean m_started = false;
    /**
     * m_cancel is one of the two sources read by isCancelled(). shutdown() and onDestroy set it,
     * and resetCancel() clears it at the start of sync() or an instant upload. m_force is set by
     * powerOn(boolean) and read by sync() to bypass the WIFI requirement; sync() resets it right
     * after that check.
     */
    private boolean m_cancel = false;
    private boolean m_force = false;
    private BroadcastReceiver m_powerOnReceiver = null;
    private BroadcastReceiver m_powerOffReceiver = null;
    /**
     * The pending or running StartSync. Whether it is present is what the binder's isRunning()
     * reports. It is cleared by shutdown(), onDestroy, the end of sync() and the exits of
     * offline().
     */
    private StartSync m_startTimer = null;
    private SearchDelete m_searchTimer = null;
    private PowerManager.WakeLock m_wakeLock = null;
    /**
     * Status text returned to bound clients by getLastStatus(). Every change is followed by
     * downloadsChanged() so a registered listener can refresh.
     */
    private String m_lastMessage = "Connect power to start auto offline and upload";
    /**
     * Holds one observer per watched directory, because a FileObserver does not descend into
     * subdirectories. start() stops and rebuilds the whole list on each call.
     */
    private List<FileObserver> m_fileObservers = null;
    /**
     * Queue of manual uploads, shared by the binder, checkUploadData and the upload() timer
     * thread, which lock on the list object when changing it. After a run it holds only that run's
     * failures.
     */
    private List<UploadData> m_uploads = null;
    /**
     * Per-item progress listeners keyed by UploadData.m_url. When a run ends the map is replaced
     * with a new empty one rather than cleared, so a map that upload() is still reading is not
     * changed under it.
     */
    private Map<String, UploadListener> m_uploadListeners = new HashMap<String, UploadListener>();
    private MyServiceBinder m_serviceBinder = new MyServiceBinder();

    private UploadServiceListener m_uploadServiceListener = null;
    private DownloadServiceListener m_downloadServiceListener = null;
    /**
     * Non-null while an UploadSync is scheduled or running. checkUploadData schedules a new one
     * only when this is null, and upload() nulls it on its exits so the next batch can start a
     * task.
     */
    private UploadSync m_uploadTask = null;
    /**
     * Checked by upload() between items. The binder's cancel() and onDestroy set it, and it is
     * cleared whenever checkUploadData handles a start intent.
     */
    private boolean m_cancelUploads = false;
    private WifiManager.WifiLock m_wifiLock = null;

    /**
     * Looked up by reflection in onCreate; both are null when this class exposes no such public
     * methods.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Only below API 24, this registers an inexact daily RTC_WAKEUP alarm whose first run is two
     * minutes (120,000 ms) from now. The alarm starts this service with the "schedule" extra, and
     * onStart then emulates a power-on if the battery reports it is plugged in.
     * FLAG_CANCEL_CURRENT plus the explicit cancel replace any earlier alarm for the same intent,
     * so repeated calls never stack alarms. On API 24 and up nothing is scheduled.
     */
    public static void schedule(Context a_context) {
        if (Build.VERSION.SDK_INT < 24) {
            log("Scheduling syncservice");
            Intent intent = new Intent();
            intent.setClass(a_context, SyncService.class);
            intent.putExtra("schedule", true);
            PendingIntent pintent = PendingIntent.getService(a_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | SDKHelper.getImmutable());
            AlarmManager alarm = (AlarmManager) a_context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pintent);
            log("Scheduling syncservice - canceled pending, next run at: " + (System.currentTimeMillis() + 2 * 60 * 1000L));
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 60 * 1000L, AlarmManager.INTERVAL_DAY, pintent);
        }
    }

    /**
     * Cancellation is true when this instance's flag is set or when the process-wide system
     * property "piccancel" exists. Code without a reference to the service can therefore also stop
     * a running sync by setting that property.
     */
    @Override
    public boolean isCancelled() {
        return m_cancel || System.getProperty("piccancel") != null;
    }

    /**
     * Clears both sources read by isCancelled(). It is called at the start of sync() and
     * InstantUpload so that a stale cancel from an earlier run does not stop the new one.
     */
    @Override
    public void resetCancel() {
        m_cancel = false;
        System.getProperties().remove("piccancel");
    }

    /**
     * Forwards to the bound client's download listener, if one is registered; callers invoke it
     * after every change to m_lastMessage.
     */
    public void downloadsChanged() {
        if (m_downloadServiceListener != null)
            m_downloadServiceListener.downloadsChanged();
    }

    /**
     * Timer task that start() schedules 30 seconds after the service starts while syncing is not
     * allowed. It removes cached search result folders and logs any failure instead of throwing
     * it, since an uncaught exception would end the Timer's thread.
     */
    public class SearchDelete extends TimerTask {

        @Override
        public void run() {
            try {
                Bravazo.log("Timer task...  deleting search results...");
                searchDelete();
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
        }

    }

    /**
     * Timer task that onStart schedules 8 seconds after a file observer reports a new media file.
     * It reuses Bravazo.INSTANCE or builds one from the first stored account, and returns early
     * when no account exists. It honours the "instantuploadWIFI" preference and then passes the
     * root albums to autoUpload with a_instant set, which skips the per-file WIFI check and
     * failure counting.
     */
    public class InstantUpload extends TimerTask {
        @Override
        public void run() {
            resetCancel();
            Bravazo.log("Timer task...  instant upload...");
            Bravazo bravazo = Bravazo.INSTANCE;
            if (bravazo == null) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
                    // Any failure opening or parsing the account file is kept in m_exception,
                    // which the next sync() logs.
                    FileInputStream stream = SDKHelper.openFileInput(SyncService.this, AccountFile.FILENAME);
                    List<Account> accounts = AccountFile.read(SyncService.this, prefs, stream);
                    if (accounts.size() == 0) {
                        return;
                    }
                    bravazo = Bravazo.getInstance(SyncService.this, accounts.get(0));
                } catch (Throwable t) {
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'");
                    m_exception = t;
                    return;
                }
            }
            try {
                // This check is separate from the general "wifi" preference: with
                // "instantuploadWIFI" on, a mobile or missing connection ends this run with a
                // status message and no upload.
                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("instantuploadWIFI", false)) {
                    NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                        log("SyncService - network type is not wifi...  skipping instant upload... ");
                        m_lastMessage = "Instant upload didn't start since connection is not WIFI";
                        downloadsChanged();
                        return;
                    }
                }
                SnapAlbum[] albums = bravazo.getRealRootAlbums(SyncService.this, 0, false);
                autoUpload(SyncService.this, SyncService.this, bravazo, albums, true, SyncService.this);
            } catch (UserException e) {
                Bravazo.log("", e);
            } finally {
                // Runs on every exit from this try, including the WIFI return, so the ongoing sync
                // notification that autoUpload may raise is removed.
                stopSyncNotification(SyncService.this);
            }
        }

    }

    /**
     * Timer task created by powerOn. It carries the force flag it was created with, but sync()
     * reads the service's m_force field, which powerOn set to the same value.
     */
    public class StartSync extends TimerTask {
        boolean m_force = false;

        public StartSync(boolean a_force) {
            m_force = a_force;
        }

        @Override
        public void run() {
            log("Timer task...  starting sync...");
            sync(m_force);
        }

    }

    /**
     * When a_upload is true and the Constants flag tested here is false, the message comes back
     * unchanged. Otherwise the phrase "download and upload" is replaced with "download"; for
     * example, "Start download and upload" with a_upload false becomes "Start download". Text
     * without that phrase is returned as is.
     */
    public static String correctMessage(boolean a_upload, String a_message) {
        if (!Constants.AMAZON && a_upload)
            return a_message;
        a_message = a_message.replace("download and upload", "download");
        return a_message;
    }

    /**
     * Recursively installs a FileObserver on a_location and on every subdirectory beneath it. Any
     * path containing "/." is skipped, so hidden folders and everything under them are not
     * watched. Each observer is started before the recursion and added to a_observers, which is
     * how start() and onDestroy later stop them all. Null locations are ignored.
     */
    private void createFileObservers(List<FileObserver> a_observers, String a_location) {
        if (a_location != null && a_location.indexOf("/.") == -1) {
            Bravazo.log("registering FileObserver on: " + a_location);
            // Only CLOSE_WRITE and MOVED_TO are watched, so a file counts as new once its writer
            // closes it or it is moved in, not while it is still being written.
            FileObserver newFileObserver = new FileObserver(a_location, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {

                @Override
                public void onEvent(int event, String file) {
                    Bravazo.log("SyncService...  FileObserver... " + event + " " + file);
                    if (event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) {
                        // The match is a substring test on the lowercased name, so "clip.MP4"
                        // qualifies, and so do names that merely contain "video"; ".probe" files
                        // are ignored. Each match starts the service with the "instantupload"
                        // extra, and onStart turns every such intent into its own InstantUpload
                        // eight seconds later. These runs serialize on autoUpload's class lock.
                        if (file != null && !file.equals(".probe")) {
                            String lower = file.toLowerCase();
                            if (lower.contains(".jpg") || lower.contains(".mp4") || lower.contains(".3gp") || lower.contains(".m4v") || lower.contains("video") || lower.contains(".mov")) {
                                Intent intent = new Intent();
                                intent.setClass(SyncService.this, SyncService.class);
                                intent.putExtra("instantupload", true);
                                SyncService.this.startService(intent);
                            }
                        }
                    }
                }
            };
            newFileObserver.startWatching();
            a_observers.add(newFileObserver);
            File parent = new File(a_location);
            if (parent.exists() && parent.isDirectory()) {
                // listFiles returns null for an unreadable directory, in which case none of its
                // subdirectories are watched.
                File files[] = parent.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file != null && file.isDirectory()) {
                            createFileObservers(a_observers, file.getAbsolutePath());
                        }
                    }
                }

            }
        }
    }

    /**
     * Called from onCreate and after most start intents, and does nothing when
     * Constants.isPicker() is true. Every call rebuilds or removes the file observers according to
     * the "autoupload" and "autouploadInstantly" preferences. The first call made while syncing or
     * auto upload is allowed registers the power receivers, may schedule the alarm, and checks
     * whether power is already connected; later calls skip that part because m_started stays true.
     * When neither is allowed and the service is not yet active, it only schedules the search
     * cache cleanup.
     */
    public void start() {
        if (Constants.isPicker())
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final String currentUser = prefs.getString("currentUser", null);
        boolean allowed = prefs.getBoolean("synchronize", true) || prefs.getBoolean("autoupload", false);
        log("SyncService...  onStart... isStarted? " + m_started + " allowed? " + allowed);
        // Existing observers are stopped before they are replaced, so watches are not duplicated
        // when start() runs again. The watch root defaults to DCIM on external storage, the same
        // default that autoUpload scans.
        if (prefs.getBoolean("autoupload", false) && prefs.getBoolean("autouploadInstantly", false)) {
            if (m_fileObservers != null) {
                for (FileObserver observer : m_fileObservers) {
                    observer.stopWatching();
                }
                m_fileObservers = null;
            }
            String location = prefs.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM");

            File dir = new File(location);
            m_fileObservers = new ArrayList<FileObserver>();
            createFileObservers(m_fileObservers, dir.getAbsolutePath());
        } else {
            if (m_fileObservers != null) {
                for (FileObserver observer : m_fileObservers) {
                    observer.stopWatching();
                }
                m_fileObservers = null;
            }
        }
        if (!m_started && allowed) {
            m_started = true;
            // Values of 4 and up also register the daily alarm. powerOn subtracts 4 from such
            // values before looking up the frequency, so 5 selects the same interval as 1.
            int downloadFrequency = prefs.getInt("downloadFrequency", 0);

            if (downloadFrequency >= 4) {
                schedule(this);
            }


            // When SDKHelper.VERSION is 3, a single battery-changed receiver decides on every
            // battery update. It calls powerOn for any non-zero EXTRA_PLUGGED value, which cancels
            // and reschedules the pending StartSync each time, and powerOff for 0. Otherwise
            // separate connect and disconnect receivers are used, and the connect receiver acts
            // only below API 24.
            if (SDKHelper.VERSION == 3) {
                m_powerOnReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                            if (plugged > 0) {
                                log("SyncService - receiving a power on... " + plugged);
                                powerOn();
                            } else {
                                log("SyncService - receiving a power off... " + plugged);
                                powerOff();
                            }
                        }
                    }
                };
                registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            } else {
                m_powerOnReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Build.VERSION.SDK_INT < 24)
                            powerOn();
                    }
                };
                registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                m_powerOffReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        powerOff();
                    }
                };
                registerReceiver(m_powerOffReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
                log("SyncService...  Power On and Off receivers registered");
            }

            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything. A service started while already on power therefore behaves as
            // if power had just been connected.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                log("SyncService - got a battery changed event...");
                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                if (plugged > 0) {
                    log("SyncService - emulating a power on... " + plugged);
                    powerOn();
                }
            }

        } else if (!m_active && !allowed) {
            // This branch runs only while neither syncing nor auto upload is allowed and the
            // service was not yet active. Any earlier cleanup task is cancelled before a new one
            // is scheduled 30 seconds out.
            if (m_searchTimer != null) {
                m_searchTimer.cancel();
                m_searchTimer = null;
            }
            m_searchTimer = new SearchDelete();
            Bravazo.log("service started...  deleting search cache...");
            new Timer().schedule(m_searchTimer, 30 * 1000);
        }
        m_active = true;

    }

    /**
     * Returns false only when the "wifi" preference (default true) is on and the active network is
     * missing or is not WIFI; with the preference off, any connection or none is allowed.
     * offline() and autoUpload call it before each download or upload, so switching away from WIFI
     * stops the run.
     */
    public static boolean isNetworkAllowed(Context a_context) {
        boolean allowed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
        if (prefs.getBoolean("wifi", true)) {
            ConnectivityManager cm = (ConnectivityManager) a_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                allowed = false;
            }
        }

        return allowed;
    }

    public void powerOn() {
        powerOn(false);
    }

    /**
     * Prepares and schedules a sync. Unless forced, it requires WIFI when the "wifi" preference is
     * set and skips when the last completed sync is recent and auto upload is off. It always stops
     * while the account grant is marked invalid. Otherwise it takes a partial wake lock and, when
     * WIFI was required, a WIFI lock, then schedules a StartSync. The delay is 1 second when
     * forced and 60 seconds otherwise, or 10 ms on API 24 and up. Each call replaces any pending
     * StartSync.
     */
    public void powerOn(boolean a_force) {
        if (Constants.isPicker())
            return;
        m_force = a_force;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean wifiRequired = false;
        if (!m_force && prefs.getBoolean("wifi", true)) {
            wifiRequired = true;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                log("SyncService - network type is not wifi...  skipping power on... ");
                m_lastMessage = "Auto offline and upload didn't start since connection is not WIFI";
                downloadsChanged();
                stopSyncNotification(this);
                return;
            }
        }

        // Releases the locks from any earlier power-on before new ones are created below.
        // m_wakeLock and m_wifiLock are overwritten there, and the old lock objects would
        // otherwise stay held.
        cleanupLocks();

        String currentUser = prefs.getString("currentUser", null);
        if (currentUser == null)
            currentUser = "";
        log("SyncService - power connected...  kicking off timer to kick off sync... forced=" + m_force);
        // Holds milliseconds, not seconds (the log divides by 1000): the time since SyncDate was
        // last written by a finished offline run. When no date is stored it counts from the epoch,
        // so a first run never counts as recent.
        long seconds = new Date().getTime() - prefs.getLong(SYNC_DATE + currentUser, 0);
        log("power connected...  checking last sync..." + (seconds / 1000) + " seconds have passed");
        long wait = 60 * 1000;

        if (m_startTimer != null) {
            log("power connected...  m_startTimer != null, so cancelling it...");
            m_startTimer.cancel();
            m_startTimer = null;
        }

        // While the invalid_grant preference is true, no sync is scheduled, forced or not. The
        // pending timer was already cancelled above, so the service is left idle with the login
        // message.
        if (prefs.getBoolean("invalid_grant", false)) {
            m_lastMessage = "Account access has expired. Log in again.";
            downloadsChanged();
            stopSyncNotification(this);
            return;
        }

        int downloadFrequency = prefs.getInt("downloadFrequency", 0);

        if (downloadFrequency >= 4)
            downloadFrequency = downloadFrequency - 4;

        Bravazo.log("power connected...  download frequency is set to " + Constants.getFrequency(downloadFrequency) + "ms");
        // The run is skipped only when all three conditions hold: it is not forced, the elapsed
        // time is at most the interval from Constants.getFrequency, and auto upload is off. With
        // auto upload on, every power-on goes ahead, so new photos are uploaded even when the
        // offline copy is fresh.
        if (!m_force && seconds <= Constants.getFrequency(downloadFrequency) && !prefs.getBoolean("autoupload", false)) {
            m_lastMessage = "Auto offline and upload skipped. Not enough time has passed since last offline.";
            downloadsChanged();
            stopSyncNotification(this);
        } else {
            try {
                PowerManager pm = (PowerManager)
                        getSystemService(Context.POWER_SERVICE);

                // The lock is acquired without a timeout. It is released by cleanupLocks, which
                // sync() calls in its finally block and shutdown() calls on power loss.
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PicFolioWakeLock");
                if (!m_wakeLock.isHeld()) {
                    m_wakeLock.acquire();
                    log("acquired wake lock");
                }

                // The WIFI lock is taken only when WIFI was required and no lock is already held.
                // A failure here is logged, and the sync still proceeds with just the wake lock.
                if (wifiRequired && (m_wifiLock == null || !m_wifiLock.isHeld())) {
                    NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        try {
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PicFolioWifiLock");
                            if (!m_wifiLock.isHeld()) {
                                m_wifiLock.acquire();
                                log("acquired wifi lock");
                            }
                        } catch (Throwable t) {
                            log("unable to get wifi lock");
                        }
                    }
                }
            } catch (Throwable t) {
                log("unable to get wake lock");
            }


            m_startTimer = new StartSync(m_force);
            log("power connected...  scheduling sync...");
            // Forced runs start after about one second. Unforced runs wait 60 seconds, during
            // which powerOff can still cancel them, except on API 24 and up, where the wait is 10
            // ms.
            if (m_force) {
                wait = 1000;
                m_lastMessage = "Starting auto offline and upload...";
                updateSyncNotification(m_lastMessage);
                downloadsChanged();
            } else {
                m_lastMessage = "AC power connected.  Auto offline and upload will start soon...";
                updateSyncNotification(m_lastMessage);
                downloadsChanged();
                if (Build.VERSION.SDK_INT >= 24)
                    wait = 10;
            }
            // A Timer rejects a task that was already scheduled or cancelled. That failure is
            // logged and the notification removed so the status does not stay stuck.
            try {
                new Timer().schedule(m_startTimer, wait);
            } catch (Throwable t) {
                Bravazo.log("", t);
                stopSyncNotification(this);
            }
        }
    }

    /**
     * Cancels pending work through shutdown(), which also raises the cancel flag that a running
     * sync checks.
     */
    public void powerOff() {
        log("SyncService - power disconnected...  stop any scheduled or running sync...");
        shutdown("Auto offline and upload stopped due to power disconnect or user action.");
        stopSyncNotification(this);
    }

    public void wifiOff() {
        log("SyncService - wifi disconnected...  stop any scheduled or running sync...");
        shutdown("Auto offline and upload stopped due to loss of WIFI connection.");
        stopSyncNotification(this);
    }

    /**
     * Cancelling the TimerTask only prevents a run that has not started yet. The m_cancel flag set
     * alongside it is what makes a running sync(), autoUpload() or offline() return at its next
     * isCancelled() check. The flag and message are set only when a StartSync exists, so a
     * power-off while idle leaves the last status unchanged. Locks are released and the
     * notification removed in either case.
     */
    private void shutdown(String a_message) {
        if (m_startTimer != null) {
            m_startTimer.cancel();
            m_startTimer = null;
            m_cancel = true;
            m_lastMessage = a_message;
            downloadsChanged();
        }

        if (m_searchTimer != null) {
            m_searchTimer.cancel();
            m_searchTimer = null;
        }
        cleanupLocks();
        stopSyncNotification(this);
    }

    /**
     * Tears down everything that start() and the upload path set up. Observers, receivers, timers
     * and the upload task are stopped, and the cancel flags are raised so threads still running
     * end at their next check. Listeners and the binder reference are dropped. Pending manual
     * uploads are discarded from memory; only failures already written by
     * persistManualUploadFailures are reloaded by the next onCreate.
     */
    @Override
    public void onDestroy() {
        log("SyncService...  onDestroy... ");
        m_force = false;
        m_cancel = true;
        m_cancelUploads = true;
        m_started = false;
        if (m_fileObservers != null) {
            for (FileObserver observer : m_fileObservers) {
                observer.stopWatching();
            }
            m_fileObservers = null;
        }

        if (m_powerOnReceiver != null) {
            unregisterReceiver(m_powerOnReceiver);
            m_powerOnReceiver = null;
        }
        if (m_powerOffReceiver != null) {
            unregisterReceiver(m_powerOffReceiver);
            m_powerOffReceiver = null;
        }

        if (m_startTimer != null) {
            m_startTimer.cancel();
            m_startTimer = null;
            m_lastMessage = "Auto offline and upload stopped due to Android OS";
            downloadsChanged();
            stopSyncNotification(this);
        }

        if (m_searchTimer != null) {
            m_searchTimer.cancel();
            m_searchTimer = null;
        }

        if (m_uploadTask != null) {
            m_uploadTask.cancel();
            m_uploadTask = null;
        }
        m_uploads = null;
        m_uploadListeners = new HashMap<String, UploadListener>();
        m_serviceBinder = null;
        m_uploadServiceListener = null;
        m_downloadServiceListener = null;

        // Both the sync and upload foreground notifications are removed. stopForegroundCompat
        // sleeps one second before each, so this step takes about two seconds.
        stopForegroundCompat(SYNC, false);
        stopForegroundCompat(UPLOADING, false);

        cleanupLocks();

        super.onDestroy();
    }

    /**
     * Releases the wake and WIFI locks held in the service fields and nulls those fields, so a
     * later call does nothing. The separate locks that upload() takes for itself are not touched
     * here.
     */
    public void cleanupLocks() {
        try {
            if (m_wakeLock != null) {
                m_wakeLock.release();
                m_wakeLock = null;
            }
            if (m_wifiLock != null) {
                m_wifiLock.release();
                m_wifiLock = null;
            }
        } catch (Throwable t) {
            log("unable to release wifi lock");
        }

    }

    public static void log(String a_message) {
        Bravazo.log(a_message);

    }

    public static void log(String a_message, Throwable a_throwable) {
        Bravazo.log(a_message, a_throwable);

    }

    /**
     * Binder returned to clients by onBind. Its methods work directly on the service's fields, so
     * a client sees live queue and status state.
     */
    public class MyServiceBinder extends Binder implements SyncServiceBinder {

        /**
         * Returns a copy, so the caller can iterate while upload() and checkUploadData change the
         * live list; it returns an empty list when nothing is queued.
         */
        @Override
        public List<UploadData> getUploadData() {
            if (m_uploads == null)
                return new ArrayList<UploadData>();
            return new ArrayList<UploadData>(m_uploads);
        }

        /**
         * Listeners are keyed by m_url, so a second listener for the same URL replaces the first.
         * upload() looks listeners up by the same key before and after each item.
         */
        @Override
        public void setListener(UploadData a_data, UploadListener a_listener) {
            m_uploadListeners.put(a_data.m_url, a_listener);
        }

        /**
         * The status is set under the item's own lock. upload() holds the same lock when it checks
         * for -3 and sets 1, so either the item is skipped or it had already started. The item is
         * then removed from the queue and the client notified.
         */
        @Override
        public void cancel(UploadData a_data) {
            synchronized (a_data) {
                // -3 marks an upload cancelled by the user
                a_data.m_status = -3;
            }
            synchronized (m_uploads) {
                m_uploads.remove(a_data);
            }
            if (m_uploadServiceListener != null)
                m_uploadServiceListener.uploadsChanged();
        }

        @Override
        public void setUploadServiceListener(UploadServiceListener a_listener) {
            m_uploadServiceListener = a_listener;
        }

        /**
         * Stops the run at the next item and rewrites the queue. Items with status 2 are dropped,
         * and every other item is kept with status -2, the status upload() also gives to failed
         * items; for example, statuses [2, 1, -3] become two items, both at -2.
         */
        @Override
        public void cancel() {
            m_cancelUploads = true;
            if (m_uploads == null)
                return;
            synchronized (m_uploads) {
                List<UploadData> remaining = new ArrayList<UploadData>();
                for (UploadData data : m_uploads) {
                    if (data.m_status != 2) {
                        data.m_status = -2;
                        remaining.add(data);
                    }
                }
                m_uploads = remaining;
            }
            if (m_uploadServiceListener != null)
                m_uploadServiceListener.uploadsChanged();
        }

        /**
         * Drops the upload listeners without touching the queue. Uploads continue, but nothing
         * reports per-item changes until a client registers again.
         */
        @Override
        public void clear() {
            m_uploadServiceListener = null;
            m_uploadListeners = new HashMap<String, UploadListener>();
        }

        @Override
        public void setDownloadServiceListener(DownloadServiceListener a_listener) {
            m_downloadServiceListener = a_listener;
        }

        @Override
        public void removeDownloadServiceListener() {
            m_downloadServiceListener = null;
        }

        /**
         * Reports whether a StartSync is pending or running. It does not reflect manual uploads,
         * which run through m_uploadTask.
         */
        @Override
        public boolean isRunning() {
            return m_startTimer != null;
        }

        @Override
        public String getLastStatus() {
            return m_lastMessage;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        log("SyncService - onBind");
        return m_serviceBinder;
    }

    /**
     * The foreground methods are looked up with public getMethod on this class; on failure both
     * are nulled and the error logged. Manual upload failures persisted by the previous instance
     * are reloaded as the queue so clients see them, and start() then registers the receivers and
     * observers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        SelectAlbumActivity.checkLogging(this);
        m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStartForeground = mStopForeground = null;
            Bravazo.log("", e);
        }

        List<UploadData> uploadFailures = SyncService.readManualUploadFailures(this);
        if (uploadFailures != null && uploadFailures.size() > 0) {
            m_uploads = uploadFailures;
        }

        start();
    }

    /**
     * Entry point for every start intent. Nothing happens on TV devices or when no account is
     * stored. Any UploadData extra is merged first. Then only the first matching boolean extra is
     * acted on, checked in the order poweron, poweroff, wifioff, forceon, forceoff, instantupload,
     * schedule. start() runs afterwards in every case except instantupload, which only schedules
     * an InstantUpload eight seconds later.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (SDKHelper.isTV(this))
            return;

        int count = 0;

        try {
            // Reading the account file here only counts the accounts. A missing or unreadable file
            // ends the call with nothing but a log entry.
            List<Account> accounts = AccountFile.read(this, PreferenceManager.getDefaultSharedPreferences(this), SDKHelper.openFileInput(this, AccountFile.FILENAME));
            if (accounts == null)
                return;
            count = accounts.size();

        } catch (Throwable a) {
            log("Error opening account file '" + AccountFile.FILENAME + "'");
            return;
        }

        if (count == 0)
            return;

        if (intent != null) {
            checkUploadData(intent);
        }


        if (intent != null && intent.getBooleanExtra("poweron", false)) {
            powerOn();
        } else if (intent != null && intent.getBooleanExtra("poweroff", false)) {
            powerOff();
        } else if (intent != null && intent.getBooleanExtra("wifioff", false)) {
            wifiOff();
        } else if (intent != null && intent.getBooleanExtra("forceon", false)) {
            powerOn(true);
        } else if (intent != null && intent.getBooleanExtra("forceoff", false)) {
            powerOff();
        } else if (intent != null && intent.getBooleanExtra("instantupload", false)) {
            Bravazo.log("SyncService...  onStart... scheduling instant upload");
            new Timer().schedule(new InstantUpload(), 8 * 1000);
            return;
        } else if (intent != null && intent.getBooleanExtra("schedule", false)) {
            // Intent from the alarm set by schedule(). powerOn runs only if the sticky battery
            // broadcast reports a non-zero EXTRA_PLUGGED value.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                log("SyncService - got a battery changed event...");
                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                if (plugged > 0) {
                    log("SyncService - emulating a power on... " + plugged);
                    powerOn();
                }
            }
        }
        start();
    }

    void startForegroundCompat(int a_id, Notification a_notification, boolean a_upload) {
        startForegroundCompat(m_notificationManager, this, a_id, a_notification, a_upload);
    }

    /**
     * On API 24 and up, the notification is posted by ForegroundService or
     * UploadForegroundService, chosen by a_upload, unless SyncWorker.api31() is true, in which
     * case it is only posted through a_manager. Below API 24, a_context must be a Service, because
     * it is cast to one to call startForeground. In every case the notification is also posted
     * through a_manager with a_id, so repeated calls update the same notification in place.
     */
    public static void startForegroundCompat(NotificationManager a_manager, Context a_context, int a_id, Notification a_notification, boolean a_upload) {
        if (Build.VERSION.SDK_INT >= 24) {
            if (!SyncWorker.api31()) {
                if (a_upload) {
                    UploadForegroundService.startService(a_context, a_id, a_notification);
                } else {
                    ForegroundService.startService(a_context, a_id, a_notification);
                }
            }
        } else {
            ((Service) a_context).startForeground(a_id, a_notification);
            a_manager.notify(a_id, a_notification);
        }
        a_manager.notify(a_id, a_notification);
    }

    /**
     * Sleeps one second on the calling thread before stopping, which delays every
     * stopSyncNotification and stopUploadNotification caller. When SyncWorker.api31() is true, all
     * notifications of this service's manager are cancelled regardless of a_id, including the
     * upload-failure notice.
     */
    void stopForegroundCompat(int a_id, boolean a_upload) {
        try {
            Thread.sleep(1000);
        } catch (Throwable t) {
        }
        if (Build.VERSION.SDK_INT >= 24) {
            if (SyncWorker.api31()) {
                m_notificationManager.cancelAll();
            } else if (a_upload) {
                UploadForegroundService.stopService();
            } else {
                ForegroundService.stopService();
            }
        } else {
            stopForeground(true);
        }
    }

    /**
     * Timer task that checkUploadData schedules four seconds after the first batch of a run
     * arrives; it drains m_uploads on the Timer's thread.
     */
    public class UploadSync extends TimerTask {
        @Override
        public void run() {
            upload();
        }

    }

    public void updateSyncNotification(String a_message) {
        updateSyncNotification(this, a_message);
    }

    /**
     * Does nothing below API 24. Otherwise it cancels any upload-failure notice and posts the
     * ongoing, alert-once sync notification with ID SYNC, which opens SyncStatsActivity when
     * tapped. On API 26 and up it first creates a minimum-importance channel whose ID is the class
     * name, because notifications there need a channel; creating it again with the same ID does
     * not add a second channel.
     */
    public static void updateSyncNotification(Context a_context, String a_message) {
        if (Build.VERSION.SDK_INT < 24)
            return;
        NotificationManager manager = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(FINISHED);
        Intent intent = new Intent();
        intent.setClass(a_context, SyncStatsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(a_context, 0, intent, SDKHelper.getImmutable());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(a_context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_menu_upload)
                .setContentTitle("pixFolio")
                .setContentText("Synchronizing with website. This can take a very long time.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Synchronizing with website. This can take a very long time."))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = SyncService.class.getName();
            NotificationChannel channel = new NotificationChannel(channelId, a_context.getResources().getString(R.string.settings_autostats), NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        startForegroundCompat(manager, a_context, SYNC, builder.build(), false);
    }

    /**
     * Null-safe and skipped below API 24, matching updateSyncNotification, so static callers such
     * as offline() can pass a null service.
     */
    private static void stopSyncNotification(SyncService a_syncService) {
        if (Build.VERSION.SDK_INT < 24)
            return;
        if (a_syncService != null)
            a_syncService.stopForegroundCompat(SYNC, false);
    }

    /**
     * Merges a serialized ArrayList of UploadData from the "UploadData" extra into the queue.
     * Without "reset" and with an existing queue, entries whose m_url appears in the new batch are
     * replaced; for example, queue [a, b] plus new [b2, c], where b2 shares b's URL, gives [a, b2,
     * c]. With "reset" or no queue, the queue becomes a copy of the batch and the stored failures
     * file is deleted. An UploadSync is scheduled only when none is active, because a running
     * upload() picks up appended items itself.
     */
    private void checkUploadData(Intent a_intent) {
        // Every start intent clears the upload cancel flag, even one that carries no upload data.
        m_cancelUploads = false;
        ArrayList<UploadData> newUploads = (ArrayList<UploadData>) a_intent.getSerializableExtra("UploadData");
        boolean reset = a_intent.getBooleanExtra("reset", false);
        if (newUploads != null) {
            log("SyncService - CheckUploadData found " + newUploads.size() + " new uploads");
            if (m_uploads != null && !reset) {
                Map<String, UploadData> byUrl = new HashMap<String, UploadData>();
                for (UploadData data : newUploads) {
                    byUrl.put(data.m_url, data);
                }
                synchronized (m_uploads) {
                    // replace existing entries for the same url with the new ones
                    List<UploadData> existing = new ArrayList<UploadData>(m_uploads);
                    for (int i = 0; i < existing.size(); i++) {
                        UploadData data = existing.get(i);
                        if (byUrl.get(data.m_url) != null) {
                            m_uploads.remove(data);
                        }
                    }
                    m_uploads.addAll(newUploads);
                }
            } else {
                // A copy, so later changes to the queue do not touch the list taken from the
                // intent.
                m_uploads = new ArrayList<UploadData>(newUploads);
                resetManualUploadFailures();
            }
            log("SyncService - m_uploads is now uploading " + m_uploads.size() + " photos");
            if (m_uploadServiceListener != null) {
                m_uploadServiceListener.uploadsChanged();
            }
            if (m_uploadTask == null) {
                m_uploadTask = new UploadSync();
                new Timer().schedule(m_uploadTask, 4 * 1000);
            }
        }
    }

    /**
     * Writes each failed UploadData as one serialized object into the private file
     * "UploadFailures", replacing its earlier contents. readManualUploadFailures reads them back
     * in the same order. Errors are only logged.
     */
    private void persistManualUploadFailures(List<UploadData> a_failures) {
        try {
            Bravazo.log("Persisting manual upload failures: " + a_failures.size());
            FileOutputStream fos = SDKHelper.openFileOutput(this, "UploadFailures", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (UploadData data : a_failures) {
                oos.writeObject(data);
            }
            oos.close();
            fos.flush();
            oos.close();
            fos.close();
        } catch (Throwable t) {
            Bravazo.log("Exception saving manual upload failures", t);
        }
    }

    /**
     * Reads serialized UploadData objects until the stream ends. ObjectInputStream signals the end
     * by throwing, and the catch treats that as a normal stop, so the list holds every object read
     * before that point. A missing or unreadable file yields an empty list, never null.
     */
    public static List<UploadData> readManualUploadFailures(Context a_context) {
        List<UploadData> failures = new ArrayList<UploadData>();
        FileInputStream fis = null;
        try {
            fis = SDKHelper.openFileInput(a_context, "UploadFailures");
            ObjectInputStream ois = new ObjectInputStream(fis);
            while (true) {
                UploadData data = (UploadData) ois.readObject();
                if (data == null)
                    break;
                failures.add(data);
            }
        } catch (Throwable t) {
            // end of file or no stored failures
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                }
            }
        }
        Bravazo.log("read manual upload failures: " + failures.size());
        return failures;
    }

    /**
     * The file is deleted at the start of each upload run and when a reset batch arrives, so it
     * only reflects the failures of the last completed run.
     */
    private void resetManualUploadFailures() {
        SDKHelper.deleteFile(this, "UploadFailures");
    }

    /**
     * An a_current greater than a_total marks the end of a run: upload() passes (index + 1,
     * index), for example (4, 3) after three items. At the end, the failure notice is posted with
     * ID FINISHED if there were failures; otherwise nothing is shown. During the run, the ongoing
     * UPLOADING notification shows "Uploading a_current of a_total" in the foreground.
     * a_showUploader chooses whether a tap opens the uploader tab or the sync statistics screen.
     */
    private void updateUploadNotification(int a_current, int a_total, List<UploadData> a_failures, boolean a_showUploader) {
        m_notificationManager.cancel(FINISHED);

        NotificationCompat.Builder starting = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_menu_upload)
                .setContentTitle("pixFolio Upload");
        StringBuilder text = new StringBuilder("Starting upload of ");
        text.append(a_total);
        if (a_total > 1) {
            text.append(" photos to Google Photos");
        } else {
            text.append(" photo to Google Photos");
        }

        if (starting.setContentText(text.toString()).setWhen(System.currentTimeMillis()).build() != null) {
            Intent intent = new Intent();
            if (a_showUploader) {
                intent.setClass(this, UploaderActivity.class);
                intent.putExtra("TAB", 1);
                intent.setAction("TAB");
            } else {
                intent.setClass(this, SyncStatsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, SDKHelper.getImmutable());

            if (a_current > a_total) {
                if (a_failures.isEmpty()) {
                    m_notificationManager.cancel(FINISHED);
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.ic_menu_upload)
                            .setContentTitle("pixFolio Upload Failed")
                            .setContentText("Upload failed for " + a_failures.size() + " photos to Google Photos")
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= 26) {
                        String channelId = getClass().getName();
                        NotificationChannel channel = new NotificationChannel(channelId, getResources().getString(R.string.menu_upload), NotificationManager.IMPORTANCE_LOW);
                        channel.enableVibration(false);
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                        builder.setChannelId(channelId);
                    }
                    Notification n = builder.build();
                    m_notificationManager.notify(FINISHED, n);
                }
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_menu_upload)
                        .setContentTitle("pixFolio Upload")
                        .setContentText("Uploading " + a_current + " of " + a_total + " photos to Google Photos")
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);
                if (Build.VERSION.SDK_INT >= 26) {
                    String channelId = getClass().getName();
                    NotificationChannel channel = new NotificationChannel(channelId, getResources().getString(R.string.menu_upload), NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                    builder.setChannelId(channelId);
                }
                startForegroundCompat(UPLOADING, builder.build(), true);
            }
        }
    }

    private void stopUploadNotification() {
        stopForegroundCompat(UPLOADING, true);
    }

    /**
     * Drains m_uploads on the UploadSync thread with its own wake lock and, on WIFI, its own WIFI
     * lock, both released in the finally block. It walks the list by index and rechecks the size
     * each time, so items that checkUploadData appends mid-run are included. Each item not
     * cancelled by the user is marked 1, reported to its listener and uploaded; on failure it is
     * marked -2, given an error text and collected. When the list is exhausted, the queue is
     * replaced by the failures, the touched albums are refreshed, the failures are persisted and
     * the notification stopped.
     */
    private void upload() {
        SelectAlbumActivity.checkLogging(this);
        PowerManager.WakeLock wakeLock = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            log("SyncService - starting uploads...");
            try {
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PicFolioWakeLock2");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    log("acquired wake lock");
                }
            } catch (Throwable t) {
            }

            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                try {
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "PicFolioWifiLock2");
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                        log("acquired wifi lock");
                    }
                } catch (Throwable t) {
                }
            }

            // The previous run's persisted failures are deleted first; this run's failures are
            // written again when it finishes.
            resetManualUploadFailures();
            Bravazo bravazo = Bravazo.INSTANCE;
            if (bravazo == null) {
                List<Account> accounts;
                try {
                    accounts = AccountFile.read(this, PreferenceManager.getDefaultSharedPreferences(this), SDKHelper.openFileInput(this, AccountFile.FILENAME));
                } catch (Throwable t) {
                    log("Error opening account file '" + AccountFile.FILENAME + "'");
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'");
                    m_exception = t;
                    m_uploadTask = null;
                    return;
                }
                if (m_cancelUploads) {
                    log("m_cancelUploads is true, so exiting");
                    m_uploadListeners = new HashMap<String, UploadListener>();
                    m_uploadTask = null;
                    return;
                }
                // Only the first stored account is used. An empty account list makes this call
                // throw, and the outer catch logs it before the locks are released.
                bravazo = Bravazo.getInstance(this, accounts.get(0));
            }

            Map<String, Integer> changedAlbums = new HashMap<String, Integer>();
            List<UploadData> failures = new ArrayList<UploadData>();
            int index = 0;
            while (true) {
                UploadData data;
                boolean finished = false;
                // The index is read and advanced under the list's lock, which the binder's cancel
                // methods and checkUploadData also use.
                synchronized (m_uploads) {
                    if (m_uploads != null && m_uploads.size() > index) {
                        data = m_uploads.get(index);
                        index++;
                        updateUploadNotification(index, m_uploads.size(), failures, true);
                    } else {
                        log("uploads complete, so exiting after " + index + " with upload size of " + m_uploads.size());
                        // End of the queue. The notification receives (index + 1, index) to mark
                        // completion, and the queue keeps only this run's failures so clients
                        // still see them.
                        updateUploadNotification(index + 1, index, failures, true);
                        m_uploads.clear();
                        m_uploads.addAll(failures);
                        m_uploadTask = null;
                        data = null;
                        finished = true;
                    }
                }

                if (finished) {
                    log("uploads finished, refreshing and exiting");
                    m_uploadListeners = new HashMap<String, UploadListener>();
                    try {
                        refresh(bravazo, changedAlbums);
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                    if (m_uploadServiceListener != null) {
                        m_uploadServiceListener.uploadsChanged();
                    }
                    persistManualUploadFailures(failures);
                    stopUploadNotification();
                    return;
                }

                // On cancel, the albums touched so far are refreshed, but the queue stays as
                // cancel() rewrote it and no failures are persisted.
                if (m_cancelUploads) {
                    log("m_cancelUploads is true, so exiting");
                    stopUploadNotification();
                    m_uploadListeners = new HashMap<String, UploadListener>();
                    refresh(bravazo, changedAlbums);
                    m_uploadTask = null;
                    return;
                }

                try {
                    boolean cancelled;
                    // The check and the status change happen under the item's lock, so the
                    // binder's cancel(data) cannot slip in between. A cancelled item still reaches
                    // the listener and album bookkeeping below.
                    synchronized (data) {
                        if (data.m_status == -3) {
                            cancelled = true;
                        } else {
                            data.m_status = 1;
                            cancelled = false;
                        }
                    }
                    if (!cancelled) {
                        // The listener sees status 1 before the upload starts and the final status
                        // after it.
                        if (m_uploadListeners != null) {
                            UploadListener listener = m_uploadListeners.get(data.m_url);
                            if (listener != null) {
                                listener.changed(data);
                            }
                        }
                        SnapUploadOperations.upload(this, bravazo, data);
                    }
                } catch (Throwable t) {
                    // The error text comes from the first source that gives one: PhotoUtils'
                    // message; then, for a UserException, its cause's message or its resource
                    // string; otherwise the exception's own message.
                    data.m_status = -2;
                    String message = PhotoUtils.exceptionMessage(this, t, null);
                    if (message != null) {
                        data.m_error = message;
                    } else if (t instanceof UserException) {
                        if (t.getCause() != null) {
                            data.m_error = t.getCause().getMessage();
                        } else {
                            data.m_error = getResources().getString(((UserException) t).getResourceText());
                        }
                    } else {
                        data.m_error = t.getMessage();
                    }
                    t.printStackTrace();
                }

                // After the attempt, an item counts as a failure only if its status is -2, which
                // makes it part of the queue that remains after the run.
                if (data.m_status == -2) {
                    failures.add(data);
                }
                if (m_uploadListeners != null) {
                    UploadListener listener = m_uploadListeners.get(data.m_url);
                    if (listener != null) {
                        listener.changed(data);
                    }
                }
                // Only the key set matters here. refresh() reloads each album that had at least
                // one item processed.
                changedAlbums.put(data.m_album, 0);
            }
        } catch (Throwable t) {
            // upload run aborted, locks are released below
            Bravazo.log("", t);
            m_uploadTask = null;
            stopUploadNotification();
        } finally {
            try {
                if (wakeLock != null) {
                    wakeLock.release();
                }
                if (wifiLock != null) {
                    wifiLock.release();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Fetches the service's album list, indexes it by id, and reloads the images of each album
     * named in a_albums, passing the album's URL. Ids missing from the fresh list are ignored. A
     * UserException for one album is printed and the loop moves on, while a failure fetching the
     * list skips all of them.
     */
    public void refresh(Bravazo a_bravazo, Map<String, Integer> a_albums) {
        Iterator<String> iterator = a_albums.keySet().iterator();
        try {
            SnapAlbum[] albums = Bravazo.filterAlbums(a_bravazo.getAlbums(this, 0, true, false, true, LocalTabHelper.TYPE_SERVICE));
            Map<String, SnapAlbum> byId = new HashMap<String, SnapAlbum>();
            for (SnapAlbum album : albums) {
                byId.put((String) album.get("id"), album);
            }
            while (iterator.hasNext()) {
                try {
                    SnapAlbum album = byId.get(iterator.next());
                    if (album != null) {
                        a_bravazo.getImages(this, album, 0, true, (String) album.get("URL"));
                    }
                } catch (UserException e) {
                    e.printStackTrace();
                }
            }
        } catch (UserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every top-level entry under the storage root whose name starts with ".SEARCH". It
     * uses delete() with no cancellation source, so each removal runs to completion.
     */
    public void searchDelete() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String location = SDKHelper.getDataDirectoryProperty(this);

        try {
            File parent = new File(location + SDKHelper.getStorageLocation(this, false));
            File albums[] = parent.listFiles();
            if (albums != null) {
                for (File album : albums) {
                    if (album.getName().startsWith(".SEARCH")) {
                        Bravazo.log("Delete search cache: " + album);
                        delete(album, null);
                    }
                }
            }
        } catch (Throwable a) {
            Bravazo.log("UserException while deleting search cache", a);
        }

    }

    /**
     * Body of a StartSync run. After the picker, entitlement and re-entry guards, it checks WIFI
     * unless forced, posts the progress notification and takes the wake and WIFI locks if they are
     * not already held. It then obtains a Bravazo, runs autoUpload over the filtered albums, and
     * finally runs offline(). Returns inside the try set a status message and remove the
     * notification, and the finally block always releases the locks and clears m_startTimer and
     * mRunning.
     */
    public void sync(boolean a_force) {
        if (Constants.isPicker())
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentUser = prefs.getString("currentUser", null);

        boolean autoupload = prefs.getBoolean("autoupload", false);
        if (!IAP.isEntitled(getApplicationContext()))
            return;

        if (mRunning) {
            return;
        }

        try {
            mRunning = true;
            resetCancel();

            log("SyncService - running");
            // Reads the service field m_force set by powerOn. It is reset right after this check,
            // so a later unforced run checks WIFI again.
            if (!m_force && prefs.getBoolean("wifi", true)) {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
                    m_lastMessage = correctMessage(autoupload, "Auto offline and upload didn't start since connection is not WIFI");
                    downloadsChanged();
                    m_startTimer = null;
                    stopSyncNotification(this);
                    return;
                }
            }

            m_force = false;
            m_lastMessage = correctMessage(autoupload, "Auto offline and upload in progress...");
            downloadsChanged();
            updateSyncNotification(m_lastMessage);
            if (m_wakeLock == null || !m_wakeLock.isHeld()) {
                try {
                    PowerManager pm = (PowerManager)
                            getSystemService(Context.POWER_SERVICE);

                    m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PicFolioWakeLock");
                    if (!m_wakeLock.isHeld()) {
                        m_wakeLock.acquire();
                        log("acquired wake lock");
                    }
                } catch (Throwable t) {
                    log("unable to get wake lock");
                }
            }
            if (m_wifiLock == null || !m_wifiLock.isHeld()) {
                NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    try {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PicFolioWifiLock");
                        if (!m_wifiLock.isHeld()) {
                            m_wifiLock.acquire();
                            log("acquired wifi lock");
                        }
                    } catch (Throwable t) {
                        log("unable to get wifi lock");
                    }
                }
            }

            // A failure recorded by the previous run or by InstantUpload is logged once here and
            // then cleared.
            if (m_exception != null) {
                Bravazo.log("SyncService - Died on last run due to: " + m_exception, m_exception);
                m_exception = null;
            }
            List<Account> accounts;
            Bravazo bravazo = Bravazo.INSTANCE;
            if (bravazo == null) {
                try {
                    accounts = AccountFile.read(this, prefs, SDKHelper.openFileInput(this, AccountFile.FILENAME));
                } catch (Throwable a) {
                    log("Error opening account file '" + AccountFile.FILENAME + "'");
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'");
                    m_exception = a;
                    m_startTimer = null;
                    m_lastMessage = correctMessage(autoupload, "Auto offline and upload failed.  Unable to open account file.");

                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                if (isCancelled()) {
                    log("m_cancel is true, so exiting");
                    m_lastMessage = correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                if (accounts.size() == 0) {
                    log("no accounts, so exiting");
                    m_lastMessage = correctMessage(autoupload, "Auto offline and upload stopped due to no account being defined.");

                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                if (accounts.size() == 0) {
                    log("no accounts, so exiting");
                    m_lastMessage = correctMessage(autoupload, "Auto offline and upload stopped due to no account being defined.");

                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }

                bravazo = Bravazo.getInstance(this, accounts.get(0));
            }
            // Checked again after the account is obtained, because reading and parsing it take
            // time during which shutdown() may have raised the cancel flag.
            if (isCancelled()) {
                log("m_cancel is true, so exiting");
                m_lastMessage = correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action.");

                downloadsChanged();
                stopSyncNotification(this);
                return;
            }
            SnapAlbum[] albums = null;
            try {
                // autoUpload runs with a_instant false, so the per-file WIFI check and failure
                // counting apply. autoUpload catches its own failures after its first checks, so
                // this catch mainly handles failures fetching or filtering the albums.
                albums = Bravazo.filterAlbums(bravazo.getAlbums(this, 0, false, false, true, LocalTabHelper.TYPE_SERVICE));
                autoUpload(this, this, bravazo, albums, false, this);
                if (isCancelled()) {
                    m_lastMessage = correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
            } catch (Throwable error) {
                error.printStackTrace();
                m_exception = error;
                m_startTimer = null;
                m_lastMessage = correctMessage(autoupload, "Auto offline and upload failed.  Unable to refresh albums.");
                downloadsChanged();
                stopSyncNotification(this);
                return;
            }

            // offline() fetches the album list again itself and handles its own status messages
            // and notification removal.
            offline(this, this, bravazo, albums, this);

        } catch (Throwable error) {
            Bravazo.log("", error);
            m_exception = error;
        } finally {
            cleanupLocks();
            m_startTimer = null;
            mRunning = false;
        }

    }

    /**
     * Brings the local album cache in line with the server. It returns at once when
     * "limit_downloads" (default true) is on or "synchronize" is off. Otherwise it deletes the
     * folders of albums that no longer exist. For each album outside the listed set, it reconciles
     * cached files, downloads missing thumbnails and photos while space and network allow, and
     * refreshes the cover; listed albums only have their existing files counted. Counts are
     * committed as it goes and again at the end with the sync date. a_syncService may be null, and
     * every status update here tolerates that.
     */
    public static void offline(Context a_context, SyncService a_syncService, Bravazo a_bravazo, SnapAlbum[] a_albums, ICancellable a_cancellable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
        boolean autoupload = prefs.getBoolean("autoupload", false);

        if (prefs.getBoolean("limit_downloads", true) || !prefs.getBoolean("synchronize", true)) {
            if (a_syncService != null)
                a_syncService.m_startTimer = null;
            updateMessage(a_syncService, correctMessage(autoupload, "Auto upload complete"));
            stopSyncNotification(a_syncService);
            return;
        }

        SnapAlbum[] albums = null;
        try {
            albums = Bravazo.filterAlbums(a_bravazo.getAlbums(a_context, 0, true, false, true, LocalTabHelper.TYPE_SERVICE));
        } catch (Throwable error) {
            if (a_syncService != null)
                a_syncService.m_startTimer = null;
            updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload failed.  Unable to refresh albums."));
            stopSyncNotification(a_syncService);
            return;
        }

        // The larger screen dimension is kept, so orientation does not matter. The value only
        // decides refreshThumbnails below.
        WindowManager windowManager = (WindowManager) a_context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // screen width
        int height = metric.heightPixels;  // screen height
        if (height > width)
            width = height;

        if (a_cancellable.isCancelled() || !IAP.isEntitled(a_context)) {
            log("m_cancel is true, so exiting");
            updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
            stopSyncNotification(a_syncService);
            return;
        }

        // Listed album ids come from the comma-separated "syncAlbums" value plus every preference
        // key that starts with "sync", using the text after those four letters; for example,
        // "syncAbc" adds "Abc". Category ids come only from "syncCategories". The maps are used as
        // sets.
        String albumIds = prefs.getString("syncAlbums", "");
        Map<String, String> subscribed = new HashMap<String, String>();
        if (albumIds.length() > 0) {
            StringTokenizer token = new StringTokenizer(albumIds, ",");
            while (token.hasMoreTokens()) {
                String id = token.nextToken();
                subscribed.put(id, id);
            }
        }
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith("sync")) {
                String albumId = key.substring(4, key.length());
                subscribed.put(albumId, albumId);
            }
        }

        Map<String, String> subscribedCategories = new HashMap<String, String>();
        albumIds = prefs.getString("syncCategories", "");
        if (albumIds.length() > 0) {
            StringTokenizer token = new StringTokenizer(albumIds, ",");
            while (token.hasMoreTokens()) {
                String id = token.nextToken();
                subscribedCategories.put(id, id);
            }
        }

        String location = SDKHelper.getDataDirectoryProperty(a_context);
        int albumNumber = 0;
        int thumbCount = 0;
        int photoCount = 0;
        long thumbSize = 0;
        long photoSize = 0;
        if (albums != null) {
            boolean refreshThumbnails = false;
            try {
                // This runs only once, because the flag is committed before the work. The cached
                // contact icons are deleted, and existing thumbnails are marked for replacement
                // when the long screen side is at least 1180 pixels.
                if (!prefs.getBoolean("supportsExtraLargeThumbnails", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("supportsExtraLargeThumbnails", true);
                    SDKHelper.commit(editor);

                    refreshThumbnails = width >= 1180;

                    String dir = location + SDKHelper.getStorageLocation(a_context, false) + ".contacticons/";
                    File[] contactFiles = new File(dir).listFiles();
                    if (contactFiles != null) {
                        for (File delFile : contactFiles) {
                            if (delFile != null && delFile.exists())
                                delFile.delete();
                        }
                    }
                }

                // remove cached albums that no longer exist
                String parent = location + SDKHelper.getStorageLocation(a_context, false);
                File albumsFiles[] = (new File(parent)).listFiles();
                if (albumsFiles != null) {
                    for (File albumFile : albumsFiles) {
                        String name = albumFile.getName();
                        if (a_cancellable.isCancelled()) {
                            log("m_cancel is true, so exiting");
                            updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                            stopSyncNotification(a_syncService);
                            return;
                        }
                        // Album folders are named "." plus the album id, and folders starting with
                        // ".contact" or ".POST" are kept. For example, ".123" is deleted when no
                        // album has id "123". A failure anywhere in this cleanup is logged and the
                        // sync continues.
                        if (name.startsWith(".") && !name.startsWith(".contact") && !name.startsWith(".POST")) {
                            name = name.substring(1);

                            boolean found = false;
                            for (SnapAlbum album : albums) {
                                if (name.equals(album.get("id"))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (a_cancellable.isCancelled()) {
                                log("m_cancel is true, so exiting");
                                updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                                stopSyncNotification(a_syncService);
                                return;
                            }
                            if (!found)
                                delete(albumFile, a_cancellable);
                        }
                    }
                }
            } catch (Throwable a) {
                log("had a problem deleting, but continuing: " + a.toString());
                a.printStackTrace();
            }

            updateMessage(a_syncService, "Auto offline in progress.  Inspecting albums...");

            for (SnapAlbum album : albums) {
                if (a_cancellable.isCancelled()) {
                    log("m_cancel is true, so exiting");
                    updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                    stopSyncNotification(a_syncService);
                    return;
                }
                String albumId = (String) album.get("id");
                // Entries with these three ids are neither downloaded nor counted.
                if ("CONTACTS".equals(albumId))
                    continue;
                if ("POSTS".equals(albumId))
                    continue;
                if ("INSTANTUPLOADS".equals(albumId))
                    continue;

                // An album is in the listed set when its id or its category id appears there. Only
                // albums outside that set take the download branch below; listed ones take the
                // else branch, which just counts the files already on disk.
                boolean sync = subscribed.containsKey(albumId);
                SnapCategory category = (SnapCategory) album.get("Category");
                if (category != null && subscribedCategories.containsKey(category.getId()))
                    sync = true;
                if (!sync) {
                    albumNumber++;
                    if (a_cancellable.isCancelled()) {
                        log("m_cancel is true, so exiting");
                        updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                        stopSyncNotification(a_syncService);
                        return;
                    }

                    try {
                        // Three maps keyed by absolute target path: thumbs and images map to
                        // download URLs, and thumbImages maps thumbnail paths to their image.
                        // Paths follow root + "." + albumId + "/." + imageId + "/" + fileName.
                        // Entries found valid on disk are removed below, so whatever remains is
                        // what to download.
                        Map<String, SnapImage> thumbImages = new HashMap<String, SnapImage>();
                        Map<String, String> thumbs = new HashMap<String, String>();
                        Map<String, String> images = new HashMap<String, String>();
                        List<SnapImage> albumImages = a_bravazo.getImages(a_context, album, 0, true, (String) album.get("URL"));
                        if (albumImages == null) {
                            log("Images was null for album: " + albumId);
                        } else {
                            for (SnapImage image : albumImages) {
                                String url = image.getURLForType(a_context, (String) album.get("URL"), "thumbnail");
                                String fileName = image.getFileName("thumbnail");
                                String dir = location + SDKHelper.getStorageLocation(a_context, false) + "." + albumId + "/." + image.get("id") + "/";
                                File dirFile = new File(dir);
                                File target = new File(dirFile, fileName);
                                thumbs.put(target.getAbsolutePath(), url);
                                thumbImages.put(target.getAbsolutePath(), image);
                                url = image.getURLForType(a_context, (String) album.get("URL"), "image");
                                fileName = image.getFileName("image");
                                target = new File(dirFile, fileName);
                                images.put(target.getAbsolutePath(), url);

                                String type = (String) image.get("type");
                                // With "synchronizeVideos" on, a video also gets an entry whose
                                // path replaces everything from the last dot, pointing at the
                                // video URL; for example, "/r/.7/clip.jpg" becomes
                                // "/r/.7/clip.offline.mp4".
                                if (prefs.getBoolean("synchronizeVideos", false) && "video".equals(type)) {
                                    images.put(target.getAbsolutePath().substring(0, target.getAbsolutePath().lastIndexOf('.')) + ".offline.mp4", SnapImageOperations.getVideoUrl(a_context, a_bravazo, album, image));
                                }
                            }
                        }

                        // count what is already cached and delete what is no longer needed
                        File dir = new File(location + SDKHelper.getStorageLocation(a_context, false) + "." + albumId + "/");
                        // When the album folder cannot be listed, delete() removes it only if it
                        // exists as a plain file, and every entry stays queued for download.
                        File toDelete[] = dir.listFiles();
                        if (toDelete == null)
                            dir.delete();
                        else {
                            for (File delete : toDelete) {
                                if (delete.getName().equals(".thumbnail"))
                                    continue;
                                boolean deleted = false;
                                boolean saved = false;
                                File files[] = delete.listFiles();
                                // At this level, entries whose names start with ".thumbnail"
                                // (other than the exact ".thumbnail" cover folder skipped above)
                                // and plain files are deleted, since cached items live one folder
                                // deeper.
                                if (delete.getName().startsWith(".thumbnail") || files == null) {
                                    log("SyncService - Deleting directory: " + delete.getAbsolutePath());
                                    delete.delete();
                                    continue;
                                }

                                // Each cached file is handled as follows. Empty files are ignored
                                // and stay queued. A wanted thumbnail is kept and counted, unless
                                // thumbnails are being refreshed, or it is over 81,920 bytes while
                                // "hugeThumbsFixed" is unset; then it is deleted and stays queued.
                                // A file matching neither map is deleted, and a wanted photo is
                                // kept and counted. Kept entries are removed from the maps so they
                                // are not downloaded again.
                                for (File file : files) {
                                    if (file.length() <= 0)
                                        continue;
                                    String path = file.getAbsolutePath();
                                    if (thumbs.get(path) != null) {
                                        if (refreshThumbnails) {
                                            file.delete();
                                        } else if (!prefs.getBoolean("hugeThumbsFixed", false) && file.length() > 81920) {
                                            // deal with old, huge thumbnails!
                                            file.delete();
                                        } else {
                                            thumbCount++;
                                            thumbSize += file.length();
                                            thumbs.remove(path);
                                            saved = true;
                                        }
                                    } else if (images.get(path) == null) {
                                        log("SyncService - Deleting file: " + file.getAbsolutePath());
                                        file.delete();
                                        deleted = true;
                                    } else {
                                        photoCount++;
                                        photoSize += file.length();
                                        images.remove(path);
                                        saved = true;
                                    }
                                }
                                // An image folder is removed only when something in it was deleted
                                // and nothing was kept; a folder holding only empty files is left
                                // in place.
                                if (deleted && !saved) {
                                    log("SyncService - Deleting directory: " + delete.getAbsolutePath());
                                    delete.delete();
                                }

                                if (a_cancellable.isCancelled()) {
                                    log("m_cancel is true, so exiting");
                                    updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                                    stopSyncNotification(a_syncService);
                                    return;
                                }
                            }
                        }

                        File root = new File(location + SDKHelper.getStorageLocation(a_context, false));
                        root.mkdirs();

                        String path = root.getPath();
                        StatFs stat = new StatFs(path);
                        // Free bytes are block size times available blocks; for example, 4,096 ×
                        // 250,000 = 1,024,000,000. Downloads go ahead only when this exceeds
                        // Constants.getReserveSpace, and the budget is the difference, reduced by
                        // each downloaded file's size.
                        long availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                        log("SD space available: " + ((availableSpace) - Constants.getReserveSpace(a_context)));
                        if (availableSpace > Constants.getReserveSpace(a_context)) {
                            availableSpace = availableSpace - Constants.getReserveSpace(a_context);
                            log("have space available to download: " + availableSpace);

                            try {
                                // The account is logged in before downloading. Any failure here,
                                // or in the loops below, that is not a UserException is caught
                                // further down and logged. It ends this album's downloads, and the
                                // run moves on to the cover photo and the next album.
                                SnapBasicOperations.login(a_context, a_bravazo.getAccount(), null);
                                if (a_cancellable.isCancelled()) {
                                    log("m_cancel is true, so exiting");
                                    updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                                    stopSyncNotification(a_syncService);
                                    return;
                                }
                                log("starting to download thumbnails: " + thumbs.size());
                                int count = 1;
                                // Each thumbnail download checks cancellation and the WIFI rule
                                // again, then commits running counts so the statistics screen
                                // advances during the run. The loop stops once the budget goes
                                // negative, so the last file may exceed it, and a UserException
                                // only skips that one file.
                                for (String thumbPath : thumbs.keySet()) {
                                    try {
                                        if (a_cancellable.isCancelled()) {
                                            log("m_cancel is true, so exiting");
                                            updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                                            stopSyncNotification(a_syncService);
                                            return;
                                        }
                                        if (!isNetworkAllowed(a_context)) {
                                            updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped since network is not WIFI."));
                                            stopSyncNotification(a_syncService);
                                            return;
                                        }
                                        Log.i(Constants.LOG_TAG, "Downloading thumbnail - " + thumbPath);
                                        File parentDir = new File(thumbPath.substring(0, thumbPath.lastIndexOf('/')));
                                        parentDir.mkdirs();
                                        File target = new File(thumbPath);
                                        String theurl = thumbs.get(thumbPath);
                                        SnapImage image = thumbImages.get(thumbPath);
                                        Bravazo.downloadBitmap(a_context, null, a_bravazo, target, theurl, albumId, image, true);
                                        long size = (new File(thumbPath)).length();
                                        thumbCount++;
                                        thumbSize += size;
                                        availableSpace -= size;
                                        commitCounts(a_context, albumNumber, thumbCount, photoCount, thumbSize, photoSize, false);
                                        updateMessage(a_syncService, "Processing album " + albumNumber + " of " + albums.length + ". Downloaded thumbnail " + count + " of " + thumbs.size() + "...");
                                        if (availableSpace < 0)
                                            break;
                                        count++;
                                    } catch (UserException a) {
                                        log("got exception: " + a.getResourceText() + " on thumbnail: " + thumbPath, a);
                                    }
                                }

                                log("starting to download photos: " + images.size());
                                // Photos are fetched only if the thumbnail pass left some budget
                                // and "thumbnailsOnly" is off. Still images go through
                                // Bravazo.downloadBitmap, and entries ending in ".offline.mp4" go
                                // through HttpHelpers.getImage.
                                if (availableSpace > 0 && !prefs.getBoolean("thumbnailsOnly", false)) {
                                    count = 1;
                                    for (String photoPath : images.keySet()) {
                                        try {
                                            if (a_cancellable.isCancelled()) {
                                                log("m_cancel is true, so exiting");
                                                updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped due to power disconnect or user action."));
                                                stopSyncNotification(a_syncService);
                                                return;
                                            }
                                            if (!isNetworkAllowed(a_context)) {
                                                updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload stopped since network is not WIFI."));
                                                stopSyncNotification(a_syncService);
                                                return;
                                            }
                                            Log.i(Constants.LOG_TAG, "Downloading photo - " + photoPath);
                                            File parentDir = new File(photoPath.substring(0, photoPath.lastIndexOf('/')));
                                            parentDir.mkdirs();
                                            // the matching image is stored under the thumbnail-style key with a "-Ti" suffix
                                            if (!photoPath.endsWith(".offline.mp4")) {
                                                File target = new File(photoPath);
                                                String theurl = images.get(photoPath);
                                                SnapImage image = thumbImages.get(photoPath + "-Ti");
                                                Bravazo.downloadBitmap(a_context, null, a_bravazo, target, theurl, albumId, image, false);
                                            } else {
                                                Bravazo.log("Sam - downloading video: " + photoPath);
                                                File target = new File(photoPath);
                                                String theurl = images.get(photoPath);
                                                String key = photoPath + "-Ti";
                                                HttpHelpers.getImage(null, a_bravazo, target, theurl, albumId, thumbImages.get(key), prefs);
                                            }
                                            long size = (new File(photoPath)).length();
                                            photoCount++;
                                            photoSize += size;
                                            availableSpace -= size;
                                            commitCounts(a_context, albumNumber, thumbCount, photoCount, thumbSize, photoSize, false);
                                            updateMessage(a_syncService, "Processing album " + albumNumber + " of " + albums.length + ". Downloaded photo " + count + " of " + images.size() + "...");
                                            if (availableSpace < 0)
                                                break;
                                            count++;
                                            // Below API 31, each photo is followed by a 100 ms
                                            // pause.
                                            if (Build.VERSION.SDK_INT < 31)
                                                Thread.sleep(100);
                                        } catch (UserException a) {
                                            log("got exception: " + a.getResourceText() + " on photo: " + photoPath);
                                            a.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Throwable a) {
                                StringWriter writer = new StringWriter();
                                a.printStackTrace(new PrintWriter(writer));
                                log("got exception while downloading: " + writer.toString());
                            }
                        }

                        // The album cover, stored under the "coverPhotoBaseUrl" key as a
                        // SnapHighlight, is always deleted and downloaded again into the album's
                        // .thumbnail folder, even when space ran out above.
                        SnapHighlight highlight = (SnapHighlight) album.get("coverPhotoBaseUrl");
                        if (highlight != null) {
                            SnapImage image = highlight.getImage();
                            File cover = new File(location + SDKHelper.getStorageLocation(a_context, false) + "." + albumId + "/.thumbnail/" + image.getFileName("thumbnail"));
                            if (cover.exists())
                                cover.delete();
                            Bravazo.downloadBitmap(a_context, null, a_bravazo, cover, image.getURLForType(a_context, null, "thumbnail"), albumId, image, true);
                        }
                    } catch (Throwable a) {
                        // Any other failure while handling an album ends the whole offline run
                        // with an error status, unlike the download failures caught inside the
                        // space check.
                        StringWriter writer = new StringWriter();
                        a.printStackTrace(new PrintWriter(writer));
                        log("got exception in syncservice: " + writer.toString());
                        a.printStackTrace();
                        m_exception = a;
                        String message = a.getMessage();
                        updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload failed due to error: " + (message == null ? a.toString() : message)));
                        stopSyncNotification(a_syncService);
                        return;
                    }
                } else {
                    // Listed albums are not downloaded; their existing files are counted with
                    // count(), and an album with nothing cached does not increase albumNumber.
                    log("skipping album: " + albumId);
                    try {
                        File albumDir = new File(location + SDKHelper.getStorageLocation(a_context, false) + "." + albumId);
                        if (albumDir.exists()) {
                            Counter counter = new Counter();
                            count(albumDir, counter, a_cancellable);
                            if (counter.thumbnails == 0 && counter.photos == 0)
                                continue;
                            albumNumber++;
                            thumbCount += counter.thumbnails;
                            thumbSize += counter.thumbnailSizes;
                            photoCount += counter.photos;
                            photoSize += counter.photoSizes;
                        }
                    } catch (Throwable a) {
                        a.printStackTrace();
                    }
                }
            }
        } else {
            log("Albums was null, so exiting...");
        }

        try {
            // After the album pass, cached buddy icons are removed, and private files whose names
            // start with "GPCONTACT_" are deleted. The "GPCONTACT_IMAGES" branch differs only in
            // its log text, since that prefix also starts with "GPCONTACT_".
            String dir = location + SDKHelper.getStorageLocation(a_context, false) + ".buddyicons/";
            File[] buddyFiles = new File(dir).listFiles();
            if (buddyFiles != null) {
                for (File delFile : buddyFiles) {
                    if (delFile != null && delFile.exists())
                        delFile.delete();
                }
            }
            String[] files = a_context.fileList();
            if (files != null) {
                for (String file : files) {
                    if (file.startsWith("GPCONTACT_IMAGES")) {
                        Bravazo.log("Deleting contact image file:" + file);
                        a_context.deleteFile(file);
                    } else if (file.startsWith("GPCONTACT_")) {
                        Bravazo.log("Deleting contact album file:" + file);
                        a_context.deleteFile(file);
                    }
                }
            }
        } catch (Throwable a) {
            log("Exception while processing sync", a);
            m_exception = a;
        }

        // Only this final commit writes SyncDate, which powerOn compares against the frequency.
        // Runs that stop early never reach it, so the next power-on is not treated as recent.
        commitCounts(a_context, albumNumber, thumbCount, photoCount, thumbSize, photoSize, true);
        log("Sync Service - Synchronization Finished");
        if (a_syncService != null)
            a_syncService.m_startTimer = null;
        updateMessage(a_syncService, correctMessage(autoupload, "Auto offline and upload complete"));
        stopSyncNotification(a_syncService);
    }

    public static void updateMessage(SyncService a_syncService, String a_message) {
        updateMessage(a_syncService, a_message, false);
    }

    /**
     * Null-safe status setter for the static methods. With a_notify set it also refreshes the
     * ongoing sync notification, which autoUpload uses when it starts scanning.
     */
    public static void updateMessage(SyncService a_syncService, String a_message, boolean a_notify) {
        if (a_syncService != null) {
            a_syncService.m_lastMessage = a_message;
            a_syncService.downloadsChanged();
            if (a_notify)
                a_syncService.updateSyncNotification(a_syncService.m_lastMessage);
        }
    }

    /**
     * Uploads new photos and videos from the configured folder to one target album. Because it is
     * static synchronized, runs from sync() and InstantUpload are serialized on the class lock. It
     * runs only for the default user (no "currentUser" set), when entitled, with the "autoupload"
     * preference on and a connection. Files newer than the "autouploadtime" cutoff that are not in
     * the uploaded-hash file are uploaded one at a time, and the cutoff advances only when every
     * file succeeded. Exceptions after the entitlement checks are logged, never thrown.
     */
    public static synchronized void autoUpload(Context a_context, SyncService a_syncService, Bravazo a_bravazo, SnapAlbum[] a_albums, boolean a_instant, ICancellable a_cancellable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
        if (prefs.getString("currentUser", null) != null) {
            updateMessage(a_syncService, "Current logged in user is not default user.  Skipping auto upload.");
            Bravazo.log("Current logged in user is not default user.  Skipping auto upload.");
            return;
        }
        if (!IAP.isEntitled(a_context)) {
            updateMessage(a_syncService, "Trial has expired.  Skipping auto upload.");
            Bravazo.log("Trial has expired.  Skipping auto upload.");
            return;
        }
        if (!prefs.getBoolean("autoupload", false))
            return;

        Bravazo.log("starting autoupload...");
        try {
            if (!SDKHelper.isConnected(a_context)) {
                Bravazo.log("not connected, so exiting auto upload");
                return;
            }
            // autouploadtime stays 0 until a run completes without failures, so the first run
            // considers every matching file.
            long cutoff = prefs.getLong("autouploadtime", 0);
            Bravazo.log("using a cutoff time of " + cutoff);
            String albumId = prefs.getString("autouploadalbum", null);
            SnapAlbum target = null;
            // The target album is the one whose id matches "autouploadalbum" (the last match wins,
            // since the loop does not stop early). If there is none, it is the first album whose
            // albumType is "InstantUpload", and failing that, the first album in the list.
            if (albumId != null) {
                for (SnapAlbum album : a_albums) {
                    if (albumId.equals(album.get("id")))
                        target = album;
                }
            }
            if (target == null) {
                for (SnapAlbum album : a_albums) {
                    if ("InstantUpload".equals(album.get("albumType"))) {
                        target = album;
                        break;
                    }
                }
            }
            if (target == null && a_albums.length > 0)
                target = a_albums[0];
            if (target == null) {
                updateMessage(a_syncService, "Did not find target album for auto upload.  Skipping auto upload.");
                Bravazo.log("Did not find upload album: " + albumId + ", aborting auto upload");
                return;
            }

            updateMessage(a_syncService, "Looking for files to auto upload...", true);
            System.currentTimeMillis();
            List<String> files = new ArrayList<String>();
            File location = new File(prefs.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
            // On API 29 and up, scanFiles ignores location, queries the media store, and returns
            // content URIs instead of paths.
            scanFiles(a_context, location, files, true, cutoff);
            if (a_cancellable.isCancelled()) {
                updateMessage(a_syncService, "Auto offline and upload stopped due to power disconnect or user action.");
                return;
            }
            // Only file paths are sorted, by their text; media store results keep their query
            // order, images newest first followed by videos newest first.
            if (Build.VERSION.SDK_INT < 29)
                Collections.sort(files);
            Bravazo.log("scanned files, found " + files.size() + " to possibly upload");
            if (files.size() == 0) {
                updateMessage(a_syncService, "Auto upload did not find new files to upload.");
                Bravazo.log("Setting last upload time to: " + System.currentTimeMillis());
                return;
            }

            // The uploaded-hash file lists every file already handled. getHash strips the folder
            // path; for example, base "/s/DCIM" and "/s/DCIM/Camera/a.jpg" give "/Camera/a.jpg",
            // while a content URI that lacks that base stays whole.
            Map<String, String> uploaded = readUploads(a_context);
            List<String> toUpload = new ArrayList<String>();
            for (String file : files) {
                if (uploaded.containsKey(getHash(location.getAbsolutePath(), file)))
                    continue;
                Bravazo.log("Adding file to upload list: " + file);
                toUpload.add(file);
            }
            if (toUpload.size() == 0) {
                updateMessage(a_syncService, "Auto upload did not find new files to upload.");
                Bravazo.log("Potentials already uploaded, setting last upload time to: " + System.currentTimeMillis());
                return;
            }
            if (a_cancellable.isCancelled()) {
                updateMessage(a_syncService, "Auto offline and upload stopped due to power disconnect or user action.");
                return;
            }
            updateMessage(a_syncService, "Found " + toUpload.size() + " new files to auto upload...");
            try {
                Thread.sleep(4000);
            } catch (Throwable t) {
            }

            // Three failure levels are kept in the files F1 to F3. A file moves up one level per
            // counted failure, and after a fourth it is written to the uploaded-hash file, so it
            // is never tried again: failures on four runs take it from F1 to F2 to F3 to recorded.
            Map<String, String> failures1 = readFailures(a_context, 1);
            Map<String, String> failures2 = readFailures(a_context, 2);
            Map<String, String> failures3 = readFailures(a_context, 3);
            boolean failed = false;
            int index = 0;
            for (String file : toUpload) {
                String caption;
                long size;
                if (Build.VERSION.SDK_INT < 29) {
                    caption = file.substring(file.lastIndexOf('/') + 1);
                    size = 0;
                } else {
                    caption = null;
                    size = 0;
                    // On API 29 and up the entry is a content URI, so its name and size come from
                    // the provider's _display_name and _size columns. A missing column leaves the
                    // size at 0 or the caption null, and a failed query is only logged.
                    Cursor cursor = a_context.getContentResolver().query(Uri.parse(file), null, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int sizeIndex = cursor.getColumnIndex("_size");
                        size = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : 0;
                        int nameIndex = cursor.getColumnIndex("_display_name");
                        caption = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }

                UploadData data = new UploadData();
                data.m_album = (String) target.get("id");
                data.m_caption = caption;
                data.m_hidden = true;
                if (Build.VERSION.SDK_INT < 29) {
                    data.m_url = Uri.fromFile(new File(file)).toString();
                    data.m_size = new File(file).length();
                } else {
                    data.m_url = file;
                    data.m_size = size;
                }
                index++;
                updateMessage(a_syncService, "Uploading " + index + " of " + toUpload.size() + "...");
                // files of 100 MB or more are skipped and marked as handled
                if (data.m_size / (1024 * 1024) >= 100) {
                    // The size check divides by 1,048,576 with integer division, so 104,857,599
                    // bytes gives 99 and is uploaded, while 104,857,600 gives 100 and is skipped.
                    storeUpload(a_context, location.getAbsolutePath(), file);
                    continue;
                }
                try {
                    // Instant uploads skip this check. Scheduled ones stop the whole run when the
                    // network rule fails partway through a batch, which leaves the cutoff
                    // unchanged.
                    if (!a_instant && !isNetworkAllowed(a_context)) {
                        updateMessage(a_syncService, "Auto offline and upload stopped since network is not WIFI.");
                        if (a_syncService != null)
                            stopSyncNotification(a_syncService);
                        return;
                    }
                    SnapUploadOperations.upload(a_context, a_bravazo, data);
                    // A file is recorded only after a successful upload, so an interrupted run
                    // later retries just the files that were not recorded.
                    storeUpload(a_context, location.getAbsolutePath(), file);
                    if (a_cancellable.isCancelled()) {
                        updateMessage(a_syncService, "Auto offline and upload stopped due to power disconnect or user action.");
                        return;
                    }
                } catch (Throwable t) {
                    // Any upload failure stamps "last_sync_errors" with the current time. The
                    // cause is then unwrapped through up to six UserException layers to reach the
                    // underlying error.
                    Throwable cause = t;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("last_sync_errors", System.currentTimeMillis());
                    editor.apply();
                    for (int i = 0; cause instanceof UserException && i < 6; i++) {
                        if (cause.getCause() != null)
                            cause = cause.getCause();
                    }
                    // network problems are not counted as failures of the file itself
                    boolean fileFailure = true;
                    // The test works on the lowercased message text; for example, a message
                    // containing "UnknownHostException" matches "unknownhost" and is not counted
                    // against the file.
                    if (cause != null) {
                        String message = cause.getMessage();
                        if (message != null) {
                            String lower = message.toLowerCase();
                            if (lower.contains("socket") || lower.contains("unknownhost") || lower.contains("connectexception") || lower.contains("ioexception"))
                                fileFailure = false;
                        }
                    }
                    // Failure levels change only on scheduled runs over WIFI with an error that is
                    // not network-related, so instant uploads and attempts over mobile data never
                    // move a file toward being given up on.
                    if (!a_instant && SDKHelper.isWIFI(a_context) && fileFailure) {
                        String hash = getHash(location.getAbsolutePath(), file);
                        if (failures3.containsKey(hash)) {
                            Bravazo.log("File has failed four times to upload: " + hash);
                            storeUpload(a_context, location.getAbsolutePath(), file);
                            failures3.remove(hash);
                            saveFailures(a_context, failures3.keySet(), 3);
                        } else if (failures2.containsKey(hash)) {
                            Bravazo.log("File has failed three times to upload: " + hash);
                            failures3.put(hash, null);
                            failures2.remove(hash);
                            saveFailures(a_context, failures3.keySet(), 3);
                            saveFailures(a_context, failures2.keySet(), 2);
                        } else if (failures1.containsKey(hash)) {
                            Bravazo.log("File has failed two times to upload: " + hash);
                            failures2.put(hash, null);
                            failures1.remove(hash);
                            saveFailures(a_context, failures2.keySet(), 2);
                            saveFailures(a_context, failures1.keySet(), 1);
                        } else {
                            Bravazo.log("File has failed to upload: " + hash);
                            failures1.put(hash, null);
                            saveFailures(a_context, failures1.keySet(), 1);
                        }
                    }
                    // The failure text uses the unwrapped cause. The loop continues with the next
                    // file, and the run is flagged as failed.
                    String message = cause.getMessage();
                    if (message == null)
                        message = cause.toString();
                    updateMessage(a_syncService, "Upload " + index + " failed due to " + message);
                    Bravazo.log("Exception while auto uploading...", cause);
                    failed = true;
                }
            }

            // Only a run without any failure advances autouploadtime to now. A later scan
            // therefore reconsiders the failed files, while the hash file keeps successful ones
            // from being sent again.
            if (!failed) {
                updateMessage(a_syncService, "Auto upload completed.");
                Bravazo.log("Finished auto upload with no failures");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("autouploadtime", System.currentTimeMillis());
                SDKHelper.commit(editor);
            } else {
                updateMessage(a_syncService, "Auto upload completed with errors. Try again later.");
                Bravazo.log("Finished auto upload with failures");
            }
            // For instant runs, or when offline syncing is off, the album list and the target
            // album's images are reloaded here, since offline() either does not run or returns
            // early in those cases.
            if (a_instant || !prefs.getBoolean("synchronize", true)) {
                a_bravazo.getAlbums(a_context, 0, true, LocalTabHelper.TYPE_SERVICE);
                a_bravazo.getImages(a_context, target, 0, true, (String) target.get("URL"));
            }
        } catch (Throwable t) {
            Bravazo.log("Exception while auto uploading...", t);
        }
    }

    /**
     * Below API 29, walks a_dir recursively, skipping folders whose names start with ".". It
     * collects the absolute paths of files modified after a_cutoff (in milliseconds) that have an
     * image extension, or a video extension when a_videos is set; the extension test uses the
     * lowercased name. On API 29 and up a_dir is not used; the image collection is queried
     * instead, plus the video collection when a_videos is set.
     */
    public static void scanFiles(Context a_context, File a_dir, List<String> a_files, boolean a_videos, long a_cutoff) {
        if (Build.VERSION.SDK_INT < 29) {
            File[] files = a_dir.listFiles();
            if (files != null) {
                Bravazo.log("scanFiles " + files.length + " files for directory: " + a_dir.getAbsolutePath());
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (!file.getName().startsWith("."))
                            scanFiles(a_context, file, a_files, a_videos, a_cutoff);
                    } else if (file.lastModified() > a_cutoff) {
                        Bravazo.log("scanFiles " + file.getName() + " last modified: " + file.lastModified() + " > " + a_cutoff);
                        String name = file.getName().toLowerCase();
                        if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".heic")) {
                            a_files.add(file.getAbsolutePath());
                        } else if (a_videos && (name.endsWith(".3gp") || name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".mov"))) {
                            a_files.add(file.getAbsolutePath());
                        }
                    } else {
                        Bravazo.log("scanFiles " + file.getName() + " last modified " + file.lastModified() + " < " + a_cutoff);
                    }
                }
            }
        } else {
            scanMediaStore(a_context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a_files, a_cutoff);
            if (a_videos)
                scanMediaStore(a_context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, a_files, a_cutoff);
        }
    }

    /**
     * Collects the content URIs of entries modified after a_cutoff. date_modified is in seconds,
     * so it is multiplied by 1000 before the comparison with the millisecond cutoff; for example,
     * 50 seconds becomes 50,000 ms, and against a cutoff of 50,000 the scan stops there. Entries
     * must be in DCIM or Pictures (or have no relative path), must not be in the DCIM folder named
     * after this app, and must have a listed extension or no name. Any error ends the scan with
     * what was collected so far.
     */
    public static void scanMediaStore(Context a_context, Uri a_uri, List<String> a_files, long a_cutoff) {
        Cursor cursor = null;
        try {
            cursor = a_context.getContentResolver().query(a_uri, null, null, null, "date_modified DESC");
            if (cursor == null)
                return;
            cursor.moveToFirst();
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int mimeColumn = cursor.getColumnIndexOrThrow("mime_type");
            int dateColumn = cursor.getColumnIndexOrThrow("date_modified");
            int nameColumn = cursor.getColumnIndexOrThrow("_display_name");
            if (cursor.getCount() > 0) {
                do {
                    long id = cursor.getLong(idColumn);
                    cursor.getString(mimeColumn);
                    // entries are sorted newest first, so stop at the cutoff
                    if (cursor.getLong(dateColumn) * 1000 <= a_cutoff)
                        break;
                    String name = cursor.getString(nameColumn);
                    String relativePath = cursor.getString(cursor.getColumnIndexOrThrow("relative_path"));
                    if ((relativePath == null || relativePath.startsWith(Environment.DIRECTORY_DCIM) || relativePath.startsWith(Environment.DIRECTORY_PICTURES))
                            && (relativePath == null || !relativePath.contains(Environment.DIRECTORY_DCIM + "/" + a_context.getResources().getString(R.string.app_name)))
                            && (name == null || name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".3gp") || name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".mov"))) {
                        Uri contentUri = ContentUris.withAppendedId(a_uri, id);
                        // With ACCESS_MEDIA_LOCATION granted, the URI requests the original file,
                        // so location metadata is not redacted; if that call fails, the plain URI
                        // is used.
                        if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(a_context, "android.permission.ACCESS_MEDIA_LOCATION") == 0) {
                            try {
                                contentUri = MediaStore.setRequireOriginal(contentUri);
                            } catch (Throwable t) {
                                Bravazo.log("", t);
                            }
                        }
                        a_files.add(contentUri.toString());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            Bravazo.log("Sam -", t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The stored "hash" is the path with every occurrence of a_base removed. It is plain text, not
     * a digest.
     */
    public static String getHash(String a_base, String a_path) {
        return a_path.replace(a_base, "");
    }

    /**
     * Appends one modified-UTF string per call to the private file "U1" using MODE_APPEND, so the
     * file grows with each handled file, and readUploads reads it back. A null path returns at
     * once, and write errors only produce a log entry.
     */
    public static void storeUpload(Context a_context, String a_base, String a_path) {
        if (a_path == null)
            return;
        try {
            String hash = getHash(a_base, a_path);
            FileOutputStream fos = SDKHelper.openFileOutput(a_context, "U1", Context.MODE_APPEND);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeUTF(hash);
            dos.close();
            fos.flush();
            dos.close();
            fos.close();
            Bravazo.log("Stored " + a_path + " with hash " + hash + " in Uploads");
        } catch (Throwable t) {
            Bravazo.log("Exception saving upload", t);
        }
    }

    /**
     * Reads UTF strings from "U1" into a map used as a set until the end of the file. A missing
     * file returns an empty map without logging; other errors are logged and also yield an empty
     * map.
     */
    public static Map<String, String> readUploads(Context a_context) {
        try {
            Map<String, String> uploads = new HashMap<String, String>();
            FileInputStream fis = SDKHelper.openFileInput(a_context, "U1");
            DataInputStream dis = new DataInputStream(fis);
            String hash = dis.readUTF();
            while (hash != null) {
                try {
                    uploads.put(hash, null);
                    hash = dis.readUTF();
                } catch (EOFException e) {
                    break;
                }
            }
            dis.close();
            fis.close();
            return uploads;
        } catch (FileNotFoundException e) {
        } catch (Throwable t) {
            Bravazo.log("Exception reading uploads", t);
        }
        return new HashMap<String, String>();
    }

    /**
     * Same format as readUploads, but for the level file "F" + a_level, for example "F2". An empty
     * file is handled by the first read's own EOF catch and gives an empty map.
     */
    public static Map<String, String> readFailures(Context a_context, int a_level) {
        try {
            Map<String, String> failures = new HashMap<String, String>();
            FileInputStream fis = SDKHelper.openFileInput(a_context, "F" + a_level);
            DataInputStream dis = new DataInputStream(fis);
            String hash;
            try {
                hash = dis.readUTF();
            } catch (EOFException e) {
                hash = null;
            }
            while (hash != null) {
                try {
                    failures.put(hash, null);
                    hash = dis.readUTF();
                } catch (EOFException e) {
                    break;
                }
            }
            dis.close();
            fis.close();
            return failures;
        } catch (EOFException | FileNotFoundException e) {
        } catch (Throwable t) {
            Bravazo.log("Exception reading failures", t);
        }
        return new HashMap<String, String>();
    }

    /**
     * Rewrites the whole level file in MODE_PRIVATE, replacing its earlier contents, so callers
     * pass the complete current set for that level after each change.
     */
    public static void saveFailures(Context a_context, Collection<String> a_hashes, int a_level) {
        try {
            FileOutputStream fos = SDKHelper.openFileOutput(a_context, "F" + a_level, Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);
            for (String hash : a_hashes) {
                dos.writeUTF(hash);
            }
            dos.close();
            fos.flush();
            dos.close();
            fos.close();
        } catch (Throwable t) {
            Bravazo.log("Exception saving upload", t);
        }
    }

    /**
     * Writes the five statistics in one editor commit, under keys suffixed with the current user
     * (nothing for the default user). Only a_finished also stamps SyncDate, so the per-download
     * calls in offline() update the counts but leave the date alone.
     */
    public static void commitCounts(Context a_context, int a_albums, int a_thumbnails, int a_prints, long a_thumbSize, long a_printSize, boolean a_finished) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
        String currentUser = prefs.getString("currentUser", null);
        if (currentUser == null)
            currentUser = "";
        SharedPreferences.Editor editor = prefs.edit();
        if (a_finished)
            editor.putLong(SYNC_DATE + currentUser, new Date().getTime());
        editor.putInt(SYNC_ALBUMS + currentUser, a_albums);
        editor.putInt(SYNC_THUMBNAILS + currentUser, a_thumbnails);
        editor.putInt(SYNC_PRINTS + currentUser, a_prints);
        editor.putLong(SYNC_THUMBSIZE + currentUser, a_thumbSize);
        editor.putLong(SYNC_PRINTSIZE + currentUser, a_printSize);
        SDKHelper.commit(editor);
    }

    /**
     * Recursive depth-first delete. When cancellation is seen it returns immediately, leaving the
     * folder itself and any remaining files, and each enclosing call also returns at its next
     * check. A null a_cancellable never stops it.
     */
    private static void delete(File a_file, ICancellable a_cancellable) {
        if (a_file != null) {
            File[] files = a_file.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (a_cancellable != null && a_cancellable.isCancelled())
                        return;
                    if (file.isDirectory()) {
                        delete(file, a_cancellable);
                    } else {
                        Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
            a_file.delete();
        }
    }

    /**
     * Recursively tallies the files under a_file into a_counter. A name containing "-Ti" after its
     * first character counts as a thumbnail (for example "a-Ti.jpg"), and anything else counts as
     * a photo (for example "a.jpg"). a_cancellable must be non-null, and on cancellation the
     * partial totals stay in the counter.
     */
    private static void count(File a_file, Counter a_counter, ICancellable a_cancellable) {
        if (a_file != null) {
            File[] files = a_file.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (a_cancellable.isCancelled()) {
                        log("m_cancel is true, so exiting");
                        return;
                    }
                    if (file.isDirectory()) {
                        count(file, a_counter, a_cancellable);
                    } else if (file.getName().indexOf("-Ti") > 0) {
                        a_counter.thumbnails++;
                        a_counter.thumbnailSizes += file.length();
                    } else {
                        a_counter.photos++;
                        a_counter.photoSizes += file.length();
                    }
                }
            }
        }
    }

    /**
     * Mutable totals that count() fills and that offline() adds into its running statistics.
     */
    static class Counter {
        int thumbnails = 0;
        int photos = 0;
        long thumbnailSizes = 0;
        long photoSizes = 0;
    }
}
