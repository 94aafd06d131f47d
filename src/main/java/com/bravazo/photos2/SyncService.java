/*
 * Runs a background Android service that keeps a local copy of remote albums on the device and
 * uploads new photos to an album. Power, network and alarm events arrive either as intent flags in
 * onStart or through receivers registered in start(). powerOn schedules a StartSync timer that
 * calls sync(); sync() first runs autoUpload, then downloads thumbnails and photos album by album
 * and prunes files the server no longer lists. Separately, intents carrying an UploadData list
 * queue manual uploads, which an UploadSync timer drains in upload(), and file observers trigger
 * instant uploads. Fields carry the shared state: m_cancel and m_cancelUploads stop work between
 * steps, m_startTimer marks a pending or running sync, and m_lastMessage carries status to a bound
 * client through MyServiceBinder.
 */
package com.bravazo.photos2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugCategory;
import com.bravazo.photos2.data.SmugHighlight;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.data.UploadData;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.operations.SmugUploadOperations;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {
	/**
	 * Preference key prefixes. commitCounts and powerOn append the current user name to them, or
	 * an empty string when none is set, so each account keeps its own last-sync time and totals.
	 */
	public static final String SYNC_DATE = "SyncDate";
	public static final String SYNC_THUMBNAILS = "SyncThumbnails";
	public static final String SYNC_PRINTS = "SyncPrints";
	public static final String SYNC_ALBUMS = "SyncAlbums";
	public static final String SYNC_THUMBSIZE = "SyncThumbSize";
	public static final String SYNC_PRINTSIZE = "SyncPrintSize";
	
	/**
	 * Notification ids. FINISHED is used for the completion or failure notice and UPLOADING for
	 * the ongoing foreground notice, so updateUploadNotification can clear one without touching
	 * the other.
	 */
	private static final int FINISHED = 655;
	private static final int UPLOADING = 654;
	
	private NotificationManager	m_notificationManager;
	/**
	 * Set at the end of the first start() call that gets past the lock check. While it is still
	 * false, a start() that finds syncing disallowed schedules the search-cache cleanup.
	 */
	private boolean				m_active = false;
	/**
	 * Guards receiver registration in start() so it happens once; onDestroy clears it.
	 */
	private boolean				m_started = false;
	/**
	 * Polled through isCancelled() by sync(), delete() and count(). shutdown() and onDestroy set
	 * it, and resetCancel() clears it at the start of each sync or instant upload.
	 */
	private boolean				m_cancel = false;
	private BroadcastReceiver 	m_powerOnReceiver = null;
	private BroadcastReceiver	m_powerOffReceiver = null;
	/**
	 * Non-null from the moment powerOn schedules a sync until sync() finishes; isRunning() reports
	 * exactly this.
	 */
	private StartSync			m_startTimer = null;
	private SearchDelete		m_searchTimer = null;	
	private WifiManager.WifiLock m_wifiLock = null;
	private	PowerManager.WakeLock m_wakeLock = null;
	/**
	 * Static, so it outlives a service instance. Failures of sync, instant upload and manual
	 * upload are stored here, and sync() logs and clears the value at the start of its next run.
	 */
	public static Throwable		m_exception = null;
	public static StringBuilder	m_logBuilder = new StringBuilder();
	/**
	 * Status text shown to the bound client through getLastStatus(). Each change here is followed
	 * by downloadsChanged() so a listener can read it again.
	 */
	private String				m_lastMessage = "Connect power to start auto download and upload";
	private List<FileObserver>	m_fileObservers = null;
	/**
	 * Manual upload queue. It is filled from intents in checkUploadData or restored from persisted
	 * failures in onCreate, and drained by upload(); it stays null until one of these happens.
	 */
	private List<UploadData>	m_uploads = null;
	/**
	 * Per-item listeners keyed by UploadData.m_url. The map is replaced with an empty one when an
	 * upload run ends or the client calls clear().
	 */
	private Map<String, UploadListener> m_uploadListeners = new HashMap<String, UploadListener>();
	private MyServiceBinder		m_serviceBinder = new MyServiceBinder();
	private	UploadServiceListener m_uploadServiceListener = null;
	private	DownloadServiceListener m_downloadServiceListener = null;
	/**
	 * The pending or running manual upload task. Every exit path of upload() sets it back to null,
	 * which lets checkUploadData schedule a new one.
	 */
	private	UploadSync			m_uploadTask = null;
	/**
	 * Stops the manual upload loop between items. The binder's cancel() and onDestroy set it;
	 * checkUploadData clears it whenever a new intent arrives.
	 */
	private	boolean				m_cancelUploads = false;

		
	/**
	 * Arms a repeating wake-up alarm whose intent carries the schedule flag; onStart answers it by
	 * starting a sync if the device is plugged in. The first run is 2 * 60 * 1000 = 120,000 ms
	 * from now, then roughly once a day.
	 */
	public static void schedule(Context context) {
		SmugMug.log("Scheduling syncservice");

		Intent intent = new Intent();
		intent.setClass(context, SyncService.class);
		intent.putExtra("schedule", true);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		// And cancel the alarm.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the matching pending intent first means repeated calls leave one alarm
		// instead of stacking them.
		alarmManager.cancel(pendingIntent);
		SmugMug.log("Scheduling syncservice - canceled pending, next run at: " + (System.currentTimeMillis() + (2 * 60 * 1000)));
		// Schedule the alarm!
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (2 * 60 * 1000), AlarmManager.INTERVAL_DAY, pendingIntent);
	}
	
    /**
     * True after a local cancel, or when any code in the process has set the process-wide system
     * property piccancel.
     */
    public boolean isCancelled() {
    	return m_cancel || System.getProperty("piccancel") != null;
    }
    
    /**
     * Clears the field and both system properties, so a cancel left over from an earlier run does
     * not stop the next one.
     */
    public void resetCancel() {
    	m_cancel = false;
    	System.getProperties().remove("smugcancel");
    	System.getProperties().remove("piccancel");
    }
    
    /**
     * Tells the bound client that m_lastMessage or the download totals changed; does nothing while
     * no client has registered a listener.
     */
    public void downloadsChanged() {
    	if (m_downloadServiceListener != null)
    		m_downloadServiceListener.downloadsChanged();
    }
    
    /**
     * Drops the upload wording when uploads are off or the Constants flag is set. For example,
     * 'Auto download and upload complete' becomes 'Auto download complete'. Strings without that
     * phrase pass through unchanged.
     */
    public static String correctMessage(boolean showupload, String s) {
    	if (Constants.AMAZON)
    		return s.replace("download and upload", "download");
    	return showupload ? s : s.replace("download and upload", "download");
    }
    
    public static void log(String s) {
    	SmugMug.log(s);
    }

    public static void log(String s, Throwable t) {
    	SmugMug.log(s, t);
    }

	/**
	 * Looks up startForeground and stopForeground by reflection, so the same code runs where they
	 * are missing. It then restores manual uploads that failed in an earlier process so the client
	 * can see them, and finally runs start().
	 */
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
            // Running on an older platform.
        	SmugMug.log("", e);
            // With both methods null, startForegroundCompat and stopForegroundCompat take the
            // setForeground fallback.
            mStartForeground = mStopForeground = null;
        }
        // Only a non-empty list replaces m_uploads. Otherwise the queue stays null, and
        // checkUploadData treats the next batch as a fresh queue.
        List<UploadData> failed = readManualUploadFailures(this);
        if (failed != null && failed.size() > 0)
        	m_uploads = failed;
        start();
    }
	
    /**
     * Any intent may carry a manual upload batch, which is handled first. After that, at most one
     * control flag acts, checked in the order below. Instant upload returns early and skips
     * start(); every other case falls through to start(), which re-registers observers and
     * receivers as the settings require.
     */
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
        if (intent != null)
        	checkUploadData(intent);

        if (intent != null && intent.getBooleanExtra("poweron", false))
        	powerOn();
        else if (intent != null && intent.getBooleanExtra("poweroff", false))
        	powerOff();
        else if (intent != null && intent.getBooleanExtra("wifioff", false))
        	wifiOff();
        else if (intent != null && intent.getBooleanExtra("forceon", false))
        	powerOn(true);
        else if (intent != null && intent.getBooleanExtra("forceoff", false))
        	powerOff();
        else if (intent != null && intent.getBooleanExtra("instantupload", false)) {
        	SmugMug.log("SyncService...  onStart... scheduling instant upload");
        	// Each observer event schedules its own timer 8 s ahead. autoUpload is synchronized,
        	// so overlapping runs execute one at a time, and the later runs skip files already
        	// recorded in U1.
        	new Timer().schedule(new InstantUpload(), 8000);
        	return;
        }
        else if (intent != null && intent.getBooleanExtra("schedule", false)) {
			// Passing a null receiver returns the current sticky battery intent without
			// registering anything. An alarm wake-up therefore starts a sync only if the device is
			// already plugged in, that is, when EXTRA_PLUGGED is above 0.
			Intent is = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        if (is != null) {
				log("SyncService - got a battery changed event...");
				// are we charging / charged?
				int plugged = is.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0) {
					log("SyncService - emulating a power on... " + plugged);
					powerOn();
				}
    		}
    	}
        
    	start();
    }
    
    /**
     * FileObserver watches only one directory, so this recurses into every subdirectory and adds
     * one observer per directory to the list. A null path is skipped, and so is any path
     * containing '/.', which covers hidden directories and everything under them.
     */
    private void createFileObservers(List<FileObserver> observers, String path) {
        if (path != null && path.indexOf("/.") == -1) {
	        SmugMug.log("registering FileObserver on: " + path);
	        FileObserver f = new FileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
	
				@Override
				public void onEvent(int event, String path) {
					SmugMug.log("SyncService...  FileObserver... " + event + " " + path);
					// A file that finished writing or was moved in triggers an instant-upload
					// intent when its name contains one of the media markers; the name .probe is
					// excluded. The match is by substring, so 'a.jpg.tmp' also qualifies, although
					// scanFiles later accepts only names ending in .jpg, .png or .jpeg.
					if ((event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO) && path != null && !path.equals(".probe")) {
						String lower = path.toLowerCase();
						if (lower.contains(".jpg") || lower.contains(".mp4") || lower.contains(".3gp") || lower.contains(".m4v") || lower.contains("video") || lower.contains(".mov")) {
							Intent intent = new Intent();
					        intent.setClass(SyncService.this, SyncService.class);
					        intent.putExtra("instantupload", true);
					        startService(intent);
						}
					}
				}
	        };
	        // Watching starts before the recursion, so a parent directory is covered even if
	        // listing its children fails.
	        f.startWatching();
	        observers.add(f);
	        
	        File direc = new File(path);
	        if (direc.exists() && direc.isDirectory()) {
	        	File[] children = direc.listFiles();
	        	if (children != null) {
	        		for (File child : children) {
	        			if (child != null && child.isDirectory())
	        				createFileObservers(observers, child.getAbsolutePath());
	        		}
	        	}
	        }
        }
    }
    
    /**
     * Does nothing while IAPUtils reports locked. Otherwise the observer set is torn down and
     * rebuilt on every call when both autoupload and autouploadInstantly are on, and only torn
     * down when they are not. Receivers are registered only on the first allowed call, guarded by
     * m_started. Allowed means download sync (on by default) or auto upload is enabled.
     */
    public void start() {
        if (!IAPUtils.isLocked(this)) {
        	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	String username = settings.getString("currentUser", null);
        	boolean allowed = settings.getBoolean("synchronize", true) || settings.getBoolean("autoupload", false);
    		log("SyncService...  onStart... isStarted? " + m_started + " allowed? " + allowed);
        	
    		if (settings.getBoolean("autoupload", false) && settings.getBoolean("autouploadInstantly", false)) {
	    		if (m_fileObservers != null) {
	    			for (FileObserver f : m_fileObservers)
	    				f.stopWatching();
	    			m_fileObservers = null;
	    		}
	    		// Defaults to DCIM on external storage. autoUpload reads the same key with the
	    		// same default, so the watched tree and the scanned tree match.
	    		String upload = settings.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM");
	    		File impath = new File(upload);
	    		m_fileObservers = new ArrayList<FileObserver>();
	    		createFileObservers(m_fileObservers, impath.getAbsolutePath());
    		}
    		else {
	    		if (m_fileObservers != null) {
	    			for (FileObserver f : m_fileObservers)
	    				f.stopWatching();
	    			m_fileObservers = null;
	    		}
    		}
    		
        	if (!m_started && allowed) {
        		m_started = true;
        		// A value of 4 or more means the same frequency as the value minus 4, plus a daily
        		// alarm; powerOn subtracts the 4 before looking up the interval. For example, 5
        		// schedules the alarm and uses Constants.getFrequency(1).
        		int frequency = settings.getInt("downloadFrequency", 0);
        		if (frequency >= 4)
        			schedule(this);

        		// When SDKHelper.VERSION is 3, a single sticky battery receiver handles both
        		// directions, choosing powerOn or powerOff by EXTRA_PLUGGED.
        		if (SDKHelper.VERSION == 3) {
	    			m_powerOnReceiver = new BroadcastReceiver() {
	    	    		public void onReceive(Context context, Intent intent) {
	                        if (intent != null) {
	                			// are we charging / charged?
	                			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	                			if (plugged > 0) {
	                				log("SyncService - receiving a power on... " + plugged);
	                				powerOn();
	                			} 
	                			else {
	                				log("SyncService - receiving a power off... " + plugged);
	                				powerOff();
	                			}
	                        }
	    	    		}
	    	        };
	    	        
	    	        registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        		}
        		else {
	    	        // On other versions, separate receivers answer the power-connected and
	    	        // power-disconnected broadcasts.
	    	        m_powerOnReceiver = new BroadcastReceiver() {
	        			public void onReceive(Context context, Intent intent) {
	        				powerOn();
	        			}
	        	    };
	        	    
	        	    registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
	        	    
		    		m_powerOffReceiver = new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
							powerOff();
						}
					};
					
					registerReceiver(m_powerOffReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		    		log("SyncService...  Power On and Off receivers registered");
        		}
        		
				// The sticky battery state is checked once after registration, so a device that is
				// already on power starts syncing without waiting for the next plug event.
				Intent is = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		        if (is != null) {
					log("SyncService - got a battery changed event...");
					// are we charging / charged?
					int plugged = is.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					if (plugged > 0) {
						log("SyncService - emulating a power on... " + plugged);
						powerOn();
					}
	    		}
        	}
        	else if (!m_active && !allowed) {
        		if (m_searchTimer != null) {
        			m_searchTimer.cancel();
        			m_searchTimer = null;
        		}
        		m_searchTimer = new SearchDelete();
  	    		SmugMug.log("service started...  deleting search cache...");
        		new Timer().schedule(m_searchTimer, 1000 * 30);
        	}
	        m_active = true;
        }
    }

    public void powerOn() {
    	powerOn(false);
    }
    
    /**
     * Unless forced, the wifi setting (on by default) requires the active network to be WIFI;
     * otherwise it records a message and stops. A run is then scheduled when forced, when more
     * time than the configured interval has passed since this user's SYNC_DATE, or whenever auto
     * upload is on. Existing locks are released first. Then a wake lock is acquired, plus a wifi
     * lock when the wifi setting applied, and any pending start timer is replaced.
     */
    public void powerOn(boolean force) {
    	boolean wifi = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (!force) {
			wifi = settings.getBoolean("wifi", true);
			if (wifi) {
				wifi = true;
				ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		        NetworkInfo netinfo = manager.getActiveNetworkInfo();
		        if (netinfo == null || netinfo.getType() != ConnectivityManager.TYPE_WIFI) {
		        	log("SyncService - network type is not wifi...  skipping power on... ");
		        	m_lastMessage = "Auto download and upload didn't start since connection is not WIFI";
		        	downloadsChanged();
		        	return;
		        }
			}
		}
		cleanupLocks();

		String username = settings.getString("currentUser", null);
		if (username == null)
			username = "";

		log("SyncService - power connected...  kicking off timer to kick off sync... forced=" + force);
		
		Date now = new Date();
		// A user with no stored date reads 0, so the elapsed time equals the current epoch time in
		// milliseconds.
		Long last = settings.getLong(SYNC_DATE + username, 0);
		log("power connected...  checking last sync..." + (now.getTime() - last) / 1000 + " seconds have passed");
		if (m_startTimer != null) {
			log("power connected...  m_startTimer != null, so cancelling it...");
			m_startTimer.cancel();
			m_startTimer = null;
		}
		int frequency = settings.getInt("downloadFrequency", 0);
		if (frequency >= 4)
			frequency -= 4;
		
		SmugMug.log("power connected...  download frequency is set to " + Constants.getFrequency(frequency) + "ms");
		if (force || (now.getTime() - last) > Constants.getFrequency(frequency) || settings.getBoolean("autoupload", false)) {
	        try {
	    		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    	    // The wake lock stays in m_wakeLock until cleanupLocks runs, either at the end of
	    	    // sync() or on shutdown. wifi is still false when forced, so a forced start takes
	    	    // no wifi lock here; sync() acquires one itself if the network is WIFI.
	    	    m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PicFolioWakeLock");
	    	    if (!m_wakeLock.isHeld()) {
	    	    	m_wakeLock.acquire();
	    			log("acquired wake lock");
	    	    }
	    	    
	    	    if (wifi && (m_wifiLock == null || !m_wifiLock.isHeld())) {
			        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			        NetworkInfo netinfo = manager.getActiveNetworkInfo();
			        if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
						    try {
								WifiManager wmanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							    m_wifiLock = wmanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PicFolioWifiLock");
							    if (!m_wifiLock.isHeld()) {
							    	m_wifiLock.acquire();
									log("acquired wifi lock");
							    }
						    }
						    catch (Throwable t) {
						    	log("unable to get wifi lock");
						    }
			        }
	    	    }
			}
	        catch (Throwable t) {
	        	log("unable to get wake lock");
	        }
			m_startTimer = new StartSync(force);

			// Starts caused by plugging in wait 60 s, forced starts 1 s; shutdown() can cancel the
			// timer within that window.
			long delay = 60000L;
			log("power connected...  scheduling sync...");
			if (force) {
				delay = 1000;
				m_lastMessage = "Starting auto download and upload...";
				downloadsChanged();
			}
			else {
				m_lastMessage = "AC power connected.  Auto download and upload will start soon...";
				downloadsChanged();
			}
			new Timer().schedule(m_startTimer, delay);
		}
		else {
			m_lastMessage = "Auto download and upload skipped. Not enough time has passed since last download.";
			downloadsChanged();
		}
    }
    
    public void powerOff() {
    	log("SyncService - power disconnected...  stop any scheduled or running sync...");
    	shutdown("Auto download and upload stopped due to power disconnect or user action.");
    }    
    
    public void wifiOff() {
    	log("SyncService - wifi disconnected...  stop any scheduled or running sync...");
    	shutdown("Auto download and upload stopped due to loss of WIFI connection.");
    }    
    
    /**
     * The message and m_cancel are set only when a start timer exists, meaning a sync is pending
     * or running; a running sync notices m_cancel at its next check. The search timer and the
     * locks are cleared in every case.
     */
    private void shutdown(String message) {
		if (m_startTimer != null) {
			m_startTimer.cancel();
			m_startTimer = null;
			m_cancel = true;
			m_lastMessage = message;
			downloadsChanged();
		}
		
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer = null;
		}
		
		cleanupLocks();
    }
    
    /**
     * Sets both cancel flags so a running sync or upload loop exits at its next check. It then
     * stops observers and receivers, cancels the timers, drops the queue, listeners and binder,
     * removes the foreground notification and releases the locks, all before calling the
     * superclass.
     */
    @Override
    public void onDestroy() {
    	log("SyncService...  onDestroy... ");
    	m_cancel = true;
    	m_cancelUploads = true;
    	m_started = false;
		if (m_fileObservers != null) {
			for (FileObserver f : m_fileObservers)
				f.stopWatching();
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
			m_lastMessage = "Auto download and upload stopped due to Android OS";
			downloadsChanged();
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
        stopForegroundCompat(UPLOADING);
        
        cleanupLocks();
        super.onDestroy();
    }
    
    /**
     * Releases the service-wide wake lock, then the wifi lock, nulling each so a later call does
     * nothing; an exception from either is logged and swallowed.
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
        }
        catch (Throwable t) {
        	log("unable to release wifi lock");
        }
    }
    
    /**
     * Returns the same binder instance on every bind; after onDestroy the field is null.
     */
    public IBinder onBind(Intent intent) {
    	log("SyncService - onBind");
        return m_serviceBinder;
    }
    
    /**
     * Control surface for the client over the manual upload queue and the status text; each method
     * reads or replaces service fields directly.
     */
    public class MyServiceBinder extends Binder implements SyncServiceBinder {
        public List<UploadData> getUploadData() {
        	// Returns a new list so the client can iterate while upload() appends or clears. The
        	// UploadData elements themselves are shared, so status changes still show through.
        	return m_uploads == null ? new ArrayList<UploadData>() : new ArrayList<UploadData>(m_uploads);
        }

        public void setListener(UploadData ud, UploadListener listener) {
        	// Keyed by m_url: a second listener for the same URL replaces the first, and upload()
        	// looks listeners up by the same key.
        	m_uploadListeners.put(ud.m_url, listener);
        }

        public void cancel(UploadData ud) {
        	// Locks the item with the same lock upload() takes before marking it running. An item
        	// marked -3 before that check is skipped; one marked after it keeps uploading.
        	synchronized (ud) {
        		ud.m_status = -3L;
        	}
        	synchronized (m_uploads) {
        		m_uploads.remove(ud);
        	}
        	if (m_uploadServiceListener != null)
        		m_uploadServiceListener.uploadsChanged();
        }
        
        public void setUploadServiceListener(UploadServiceListener listener) {
        	m_uploadServiceListener = listener;
        }
        
        /**
         * Stops the upload loop at its next item and marks every entry whose status is not 2 as
         * -2. m_uploads then holds only the entries it marked; entries with status 2 drop out of
         * it.
         */
        public void cancel() {
        	m_cancelUploads = true;
        	if (m_uploads == null)
        		return;
        	synchronized (m_uploads) {
        		List<UploadData> remove = new ArrayList<UploadData>();
            	for (UploadData data : m_uploads) {
            		if (data.m_status != 2L) {
                		data.m_status = -2L;
                		remove.add(data);
            		}
            	}
            	m_uploads = remove;
        	}
        	if (m_uploadServiceListener != null)
        		m_uploadServiceListener.uploadsChanged();
        }
        
        /**
         * Forgets all client listeners; the queue itself keeps running.
         */
        public void clear() {
        	m_uploadServiceListener = null;
        	m_uploadListeners = new HashMap<String, UploadListener>();
        }

        public void setDownloadServiceListener(DownloadServiceListener listener) {
        	m_downloadServiceListener = listener;
        }

        public void removeDownloadServiceListener() {
        	m_downloadServiceListener = null;
        }

        /**
         * True from the time powerOn schedules a sync until the finally block in sync() clears
         * m_startTimer.
         */
        public boolean isRunning() {
        	return m_startTimer != null;
        }
        
        public String getLastStatus() {
        	return m_lastMessage;
        }
    };
    
    /**
     * Deletes every directory under the storage location whose name starts with .SEARCH,
     * recursively through delete(). An error is logged, and the rest of the listing is then not
     * processed.
     */
    public void searchDelete() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    	String dataDirectory = SDKHelper.getDataDirectoryProperty(this);
    	try {
    		File ad = new File(dataDirectory + SDKHelper.getStorageLocation(this));
    		if (ad != null) {
    			File[] albumDirectories = ad.listFiles();
    			if (albumDirectories != null) {
    				for (File albumDirectory : albumDirectories) {
    					String name = albumDirectory.getName();
    					if (name.startsWith(".SEARCH")) {
    			    		SmugMug.log("Delete search cache: " + albumDirectory);

    						delete(albumDirectory);
    					}
    				}
    			}
    		}
    	}
    	catch (Throwable e) {
    		SmugMug.log("UserException while deleting search cache", e);
    	}
    }
    
    /**
     * Totals gathered by count() for an album that is kept on disk but excluded from sync, so its
     * files still appear in the committed statistics.
     */
    class Counter {
    	int thumbnails = 0;
    	int photos = 0;
    	long thumbnailSizes = 0;
    	long photoSizes = 0;
    }
    
    /**
     * Runs one full pass. It takes locks, reads the accounts and uses the first one, lists albums,
     * runs autoUpload, lists albums again, and stops there if download sync is off. Otherwise it
     * deletes the directories of albums that no longer exist. For each selected album it then
     * matches the files on disk against the server list, downloads what is missing while free
     * space lasts and refreshes the album highlight. Finally it clears contact caches and commits
     * totals with a new SYNC_DATE. Every early return still passes through the finally block,
     * which releases locks and clears m_startTimer.
     */
    public void sync(boolean force) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    	String username = settings.getString("currentUser", null);
    	boolean showupload = settings.getBoolean("autoupload", false);
    	
    	try {
    		// Clears any cancel left from an earlier run; a shutdown() after this point stops the
    		// pass at its next isCancelled check.
    		resetCancel();
    		log("SyncService - running");
    		m_lastMessage = correctMessage(showupload, "Auto download and upload in progress...");
    		downloadsChanged();
    		
    	    // powerOn normally holds the locks already; these checks cover a forced start and any
    	    // case where the locks were released.
    	    if (m_wakeLock == null || !m_wakeLock.isHeld()) {
    	    	try {
		    		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		    	    m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PicFolioWakeLock");
		    	    if (!m_wakeLock.isHeld()) {
		    	    	m_wakeLock.acquire();
		    			log("acquired wake lock");
		    	    }
    	    	}
    	        catch (Throwable t) {
    	        	log("unable to get wake lock");
    	        }
    	    }
    	    
    	    if (m_wifiLock == null || !m_wifiLock.isHeld()) {
		        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		        NetworkInfo netinfo = manager.getActiveNetworkInfo();
		        if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					    try {
							WifiManager wmanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						    m_wifiLock = wmanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PicFolioWifiLock");
						    if (!m_wifiLock.isHeld()) {
						    	m_wifiLock.acquire();
								log("acquired wifi lock");
						    }
					    }
					    catch (Throwable t) {
					    	log("unable to get wifi lock");
					    }
		        }
    	    }
	        
    		// A failure stored by an earlier run is logged once here and then cleared.
    		if (m_exception != null) {
    			SmugMug.log("SyncService - Died on last run due to: " + m_exception, m_exception);
    			m_exception = null;
    		}
        	List<Account> accounts = null;
    		try {
    			FileInputStream fstream = SDKHelper.openFileInput(this, AccountFile.FILENAME);
    			accounts = AccountFile.read(fstream);
    		} catch (Throwable e) {
    			log("Error opening account file '" + AccountFile.FILENAME + "'");
    			SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", e);
    			m_exception = e;
    			m_startTimer = null;
    			m_lastMessage = correctMessage(showupload, "Auto download and upload failed.  Unable to open account file.");
    			downloadsChanged();
    			return;
    		}
 
    		if (isCancelled()) {
    			log("m_cancel is true, so exiting");
    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
    			downloadsChanged();
    			return;
    		}
        	
    		// With no accounts there is nothing to sync; only the first account is used below.
    		if (accounts.size() == 0) {
    			log("no accounts, so exiting");
    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to no account being defined.");
    			downloadsChanged();
    			return;
    		}
    		
    		if (accounts.size() == 0) {
    			log("no accounts, so exiting");
    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to no account being defined.");
    			downloadsChanged();
    			return;
    		}
    		
    		SmugAlbum[] albums = null;
    		SmugMug smugmug = SmugMug.getInstance(this, accounts.get(0));
    		try {
    			if (isCancelled()) {
        			log("m_cancel is true, so exiting");
        			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
        			downloadsChanged();
    				return;
    			}
	    		// The album list fetched here is handed to autoUpload to choose the upload target.
	    		// The second fetch afterwards passes true as its second argument, and its result
	    		// drives pruning and downloads.
	    		albums = smugmug.getAlbums(this, 0, false, false, true);

	    		autoUpload(smugmug, albums, false);

	    		if (isCancelled()) {
	    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
	    			downloadsChanged();
	    			return;
	    		}
    			
	    		albums = smugmug.getAlbums(this, 0, true, false, true);
    		}
    		catch (Throwable t) {
    			t.printStackTrace();
    			m_exception = t;
    			m_startTimer = null;
    			m_lastMessage = correctMessage(showupload, "Auto download and upload failed.  Unable to refresh albums.");
    			downloadsChanged();
    			return;
    		}
    		
    		// With download sync off, the pass ends after the upload step and SYNC_DATE is not
    		// updated, because commitCounts(..., true) is never reached.
    		if (!settings.getBoolean("synchronize", true)) {
    			m_startTimer = null;
    			m_lastMessage = correctMessage(showupload, "Auto upload complete");
    			downloadsChanged();
    			return;
    		}
    		
    		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dis);
			// The larger screen dimension decides whether cached thumbnails are rebuilt; for
			// example, 800x1280 gives max 1280.
			int max = dis.widthPixels;
			int x = dis.heightPixels;
			if (x > max)
				max = x;
    		
    		if (isCancelled()) {
    			log("m_cancel is true, so exiting");
    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
    			downloadsChanged();
    			return;
    		}
    		
	    	// syncAlbums holds comma-separated album ids to exclude. The special token
	    	// INSTANTUPLOADS also excludes albums of type InstantUpload or InstantUploadAuto. Both
	    	// maps are used as sets.
	    	String deselectAlbums = settings.getString("syncAlbums", "");
	    	Map<String, String> deselection = new HashMap<String, String>();
	    	if (deselectAlbums.length() > 0) {
	    		StringTokenizer tokenizer = new StringTokenizer(deselectAlbums, ",");
	    		while (tokenizer.hasMoreTokens()) {
	    			String token = tokenizer.nextToken();
	    			deselection.put(token, token);
	    			SmugMug.log("skipAlbums: " + token);
	    		}
	    	}
	    	
	    	Map<String, String> categories = new HashMap<String, String>();
	    	// syncCategories holds comma-separated category ids, and any album in one of those
	    	// categories is excluded as well.
	    	deselectAlbums = settings.getString("syncCategories", "");
	    	if (deselectAlbums.length() > 0) {
	    		StringTokenizer tokenizer = new StringTokenizer(deselectAlbums, ",");
	    		while (tokenizer.hasMoreTokens()) {
	    			String token = tokenizer.nextToken();
	    			categories.put(token, token);
	    		}
	    	}
	    	
	    	int albumcount = 0;
	    	int thumbnailcount = 0;
	    	long thumbnailsize = 0;
	    	int printcount = 0;
	    	long printsize = 0;

	    	String dataDirectory = SDKHelper.getDataDirectoryProperty(this);
	    	
	    	// Applies only on the first non-forced run, which the supportsExtraLargeThumbnails
	    	// flag marks. Contact icons are cleared, and when max is at least 1180, matching
	    	// cached thumbnails are deleted instead of kept so they download again. With max 1280
	    	// that covers every matching thumbnail in this pass; from the next run on, the flag is
	    	// set and they are kept.
	    	boolean deleteExtraLargeThumbs = false;
	    	if (albums != null) {
	    		try {
	    			if (!force) {
		    			if (!settings.getBoolean("supportsExtraLargeThumbnails", false)) {
		    				SharedPreferences.Editor edit = settings.edit();
		    				edit.putBoolean("supportsExtraLargeThumbnails", true);
		    				SDKHelper.commit(edit);
		    				deleteExtraLargeThumbs = max >= 1180;
		    				
		    	    		File ad = new File(dataDirectory + SDKHelper.getStorageLocation(SyncService.this) + ".contacticons/");
		    	    		File[] children = ad.listFiles();
		    	    		if (children != null) {
		    	    			for (File child : children) {
		    	    				if (child != null && child.exists())
		    	    					child.delete();
		    	    			}
		    	    		}
		    			}
	    			}
		    		
		    		File ad = new File(dataDirectory + SDKHelper.getStorageLocation(SyncService.this));
		    		if (ad != null) {
		    			File[] albumDirectories = ad.listFiles();
		    			if (albumDirectories != null) {
		    				for (File albumDirectory : albumDirectories) {
		    					String name = albumDirectory.getName();

		    					if (isCancelled()) {
		    						log("m_cancel is true, so exiting");
		    						m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
		    						downloadsChanged();
		    						cleanupLocks();
		    						return;
		    					}

		    					// A dot-prefixed directory maps to the album id after the dot, so
		    					// .abc belongs to album abc; if no current album has that id, the
		    					// directory is deleted with its contents. Contact and post caches
		    					// are exempt, but every other dot directory, search caches
		    					// included, is treated this way.
		    					if (name.startsWith(".") && !name.startsWith(".contact") && !name.startsWith(".POST")) {
		    						name = name.substring(1);
		    						boolean foundAlbum = false;
		    				 		for (SmugAlbum album : albums) {
		    							if (name.equals(album.get("id"))) {
		    								foundAlbum = true;
		    								break;
		    							}
		    						}

		    						if (isCancelled()) {
			    			    		log("m_cancel is true, so exiting");
			    			    		m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
			    			    		downloadsChanged();
		    							cleanupLocks();
		    							return;
		    						}
		    						
		    						if (!foundAlbum)
		    							delete(albumDirectory);
		    					}
		    				}
		    			}
		    		}
	    		}
		    	catch (Throwable t) {
		    		log("had a problem deleting, but continuing: " + t.toString());
		    		t.printStackTrace();
		    	}
	    		
	    		m_lastMessage = "Auto download in progress.  Inspecting albums...";
	    		downloadsChanged();
	    		// Progress messages use albums.length, not the number of selected albums, as the
	    		// denominator.
	    		int len = albums.length;
	    		for (int i = 0; i < len; i++) {
		    		SmugAlbum album = albums[i];

		    		if (isCancelled()) {
			    		log("m_cancel is true, so exiting");
		    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
		    			downloadsChanged();
		    			return;
		    		}

	    			String albumid = (String)album.get("id"); 
	    			// Special albums are never synchronized
	    			if ("CONTACTS".equals(albumid) || "POSTS".equals(albumid) || "INSTANTUPLOADS".equals(albumid))
	    				continue;
	    			
	    			SmugMug.log("album albumType: " + album.get("albumType"));
	    			if (("InstantUpload".equals(album.get("albumType")) || "InstantUploadAuto".equals(album.get("albumType"))) && deselection.containsKey("INSTANTUPLOADS")) {
		    			continue;
	    			}
	    			
	    			boolean skip = false;
	    			if (deselection.containsKey(albumid))
	    				skip = true;  
	    			
	    			SmugCategory category = (SmugCategory) album.get("Category");
	    			if (category != null && categories.containsKey(category.getId()))
	    				skip = true;
	    			
	    			// An excluded album's cache is not deleted. Its files are counted so the
	    			// totals reflect what is on disk, and albumcount rises only when it holds at
	    			// least one file.
	    			if (skip) {
	    				log("skipping album: " + albumid);
	    				try {
		    				File albumDirectory = new File(dataDirectory + SDKHelper.getStorageLocation(this) + "." + albumid);
		    				if (albumDirectory.exists()) {
		    					Counter c = new Counter();
		    					count(albumDirectory, c);
		    					if (c.thumbnails != 0 || c.photos != 0) {
			    					albumcount++;
			    					thumbnailcount += c.thumbnails;
			    					thumbnailsize += c.thumbnailSizes;
			    					printcount += c.photos;
			    					printsize += c.photoSizes;
		    					}
		    				}
	    				}
	    				catch (Throwable t) {
	    					t.printStackTrace();
	    				}
	    				continue;
	    			}

    				albumcount++;

    				if (isCancelled()) {
    					log("m_cancel is true, so exiting");
    					m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
    					downloadsChanged();
        				return;
    				}
	    			
	    			try {
	    				// Albums with 3000 or more images skip reconciliation and downloads, but
	    				// their highlight below is still refreshed.
	    				int imagecount = (Integer)album.get("ImageCount");
						if (imagecount >= 3000) {
		    				log("album size was larger than max, so skipping... " + album.get("ImageCount"));
						}
						else {
		    				// Both maps go from the absolute local path where a file should live,
		    				// storage/.albumid/.imageid/filename, to its remote URL.
		    				// Reconciliation removes entries already on disk, so what remains is
		    				// exactly what gets downloaded.
		    				Map<String, String> thumbmap = new HashMap<String, String>();
		    				Map<String, String> imagemap = new HashMap<String, String>();
		    				List<SmugImage> images = smugmug.getImages(this, album, 0, true, (String)album.get("URL"));
	    					
	    					if (images != null) {
		    					for (SmugImage image : images) {
		    						String url = image.getURLForType(this, (String)album.get("URL"), "thumbnail");
		    						String filename = image.getFileName("thumbnail");
		        					File folder = new File(dataDirectory + SDKHelper.getStorageLocation(this) + "." + albumid + "/." + image.get("id") + "/");
		        					
		    						String key = new File(folder, filename).getAbsolutePath();
		        					thumbmap.put(key, url);
		    						
		    						url = image.getURLForType(this, (String)album.get("URL"), "image");
		    						filename = image.getFileName("image");
		    						key = new File(folder, filename).getAbsolutePath();
		        					imagemap.put(key, url);
		    					}
	    					}
	    					else
	    						log("Images was null for album: " + albumid);

		    				File ad = new File(dataDirectory + SDKHelper.getStorageLocation(this) + "." + albumid + "/");
		    				
		    				File[] albumDirectories = ad.listFiles();
		    				if (albumDirectories != null) {
			    				for (File albumDirectory : albumDirectories) {
			    					boolean removeim = false;
			    					boolean foundim = false; 
			    					File[] images2 = albumDirectory.listFiles();
			    					String name = albumDirectory.getName();
			    					// For each image directory, a non-empty file whose path is in
			    					// a map is kept and counted, and removed from the map so it is
			    					// not fetched. Any other non-empty file is deleted.
			    					// Zero-length files are neither counted nor deleted, and their
			    					// map entries remain, so they are downloaded again.
			    					if (!name.startsWith(".thumbnail") && images2 != null) {
				    					for (File file : images2) {
				    						if (file.length() > 0) {
					    						String key = file.getAbsolutePath();
				    							if (thumbmap.get(key) != null) {
				    								// When thumbnails are being rebuilt, the file is
				    								// deleted but its entry stays in thumbmap, so the
				    								// loop below downloads it again.
				    								if (!deleteExtraLargeThumbs) {
				    									thumbnailcount++;
				    									thumbnailsize += file.length();
				    									thumbmap.remove(key);
				    									foundim = true;
				    								}
				    								else
				    									file.delete();
				    							}
				    							else if (imagemap.get(key) != null) { 
				    								printcount++;
				    								printsize += file.length();
				    								imagemap.remove(key);
				    								foundim = true;
				    							}
				    							else {
													log("SyncService - Deleting file: " + file.getAbsolutePath());
				    								file.delete();
				    								removeim = true;
				    							}
				    						}
				    					}
				    					
				    					// A directory is removed only if something was deleted and
				    					// nothing was kept. File.delete fails on a non-empty
				    					// directory, so leftover zero-length files keep it in
				    					// place.
				    					if (removeim && !foundim) {
											log("SyncService - Deleting directory: " + albumDirectory.getAbsolutePath());
				    						albumDirectory.delete();
				    					}

				    					if (isCancelled()) {
					    					log("m_cancel is true, so exiting");
				    	    				m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
				    	    				downloadsChanged();
			    	    					return;
				    					}
			    					}
			    					else {
										// Reached for .thumbnail directories and for plain files,
										// whose listFiles() is null: a plain file is deleted, and
										// a directory only if it is already empty.
										log("SyncService - Deleting directory: " + albumDirectory.getAbsolutePath());
										albumDirectory.delete();
			    					}
			    				}
		    				}
		    				else {
		    					// listFiles() is null when the album directory does not exist or
		    					// is not a directory; delete() removes a stray file with that
		    					// name.
		    					ad.delete();
		    				}
		    				
		    				File fd = new File(dataDirectory + SDKHelper.getStorageLocation(this));
		    				fd.mkdirs();
		    				StatFs fs = new StatFs(fd.getPath());
		    				// The cast makes the product a long: 4096-byte blocks times 1,000,000
		    				// available blocks is 4,096,000,000, which is past the int range.
		    				long free = (fs.getBlockSize() * (long)fs.getAvailableBlocks());
		    				
			        		log("SD space available: " + (free - Constants.RESERVE_FREE_SPACE));
			        		
			        		// Only download when more than the reserved space is free
		    				if (free > Constants.RESERVE_FREE_SPACE) {
		    					// free becomes this album's budget. Each downloaded file's size is
		    					// subtracted, and the loop stops once free drops below zero, so
		    					// the last file can exceed the budget by up to its own size.
		    					free -= Constants.RESERVE_FREE_SPACE;
		    					log("have space available to download: " + free);
		    					try {
									// Logs in once per album before downloading; a failure here
									// lands in the catch below and skips this album's downloads.
									SmugBasicOperations.login(getBaseContext(), smugmug.getAccount(), null);
					    			if (isCancelled()) {
						    			log("m_cancel is true, so exiting");
						    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
						    			downloadsChanged();
				    					return;
					    			}
					    			log("starting to download thumbnails: " + thumbmap.size());
									int pc = 1;
									for (Iterator<String> iterator = thumbmap.keySet().iterator(); iterator.hasNext(); ) {
					    				String key = iterator.next();
					    				try {
					    					if (isCancelled()) {
						    					log("m_cancel is true, so exiting");
						    	    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
						    	    			downloadsChanged();
						    					return;
					    					}
					    					Log.i("picfolio", "Downloading thumbnail - " + key);
					    					String targetFolder = key.substring(0, key.lastIndexOf('/'));
					    					new File(targetFolder).mkdirs();
					    					SmugMug.downloadBitmap(this, null, smugmug.getAccount(), new File(key), thumbmap.get(key));

					    					long size = new File(key).length();
						    				thumbnailcount++;
						    				thumbnailsize += size;
						    				free -= size;
							    			// Totals are committed after each file with limit
							    			// false, so the statistics stay current without moving
							    			// SYNC_DATE.
							    			commitCounts(albumcount, thumbnailcount, printcount, thumbnailsize, printsize, false);
							    			
							    			// pc increments only after a successful download,
							    			// because a UserException jumps past this line.
							    			m_lastMessage = "Processing album " + albumcount + " of " + albums.length + ". Downloaded thumbnail " + pc++ + " of " + thumbmap.size() + "...";
							    			downloadsChanged();
					    					if (free < 0) {
					    						break;
					    					}
					    				}
					    				catch (UserException e) {
					    					log("got exception: " + e.getResourceText() + " on thumbnail: " + key, e);
					    				}
					    			}
					    			
					    			log("starting to download photos: " + imagemap.size());
					    			// Photos follow only if budget remains and the thumbnailsOnly
					    			// setting is off; each photo is followed by a 250 ms pause.
					    			if (free > 0 && !settings.getBoolean("thumbnailsOnly", false)) {
						    			pc = 1;
										for (Iterator<String> iterator = imagemap.keySet().iterator(); iterator.hasNext(); ) {
						    				String key = iterator.next();
						    				try {
						    					
						    					if (isCancelled()) {
							    					log("m_cancel is true, so exiting");
							    	    			m_lastMessage = correctMessage(showupload, "Auto download and upload stopped due to power disconnect or user action.");
							    	    			downloadsChanged();
							    					return;
						    					}
						    					
							        			Log.i("picfolio", "Downloading photo - " + key);
						    					String targetFolder = key.substring(0, key.lastIndexOf('/'));
						    					new File(targetFolder).mkdirs();
						    					SmugMug.downloadBitmap(this, null, smugmug.getAccount(), new File(key), imagemap.get(key));

							        			long size = new File(key).length();
							    				printcount++;
							    				printsize += size;
							    				free -= size;
								    			commitCounts(albumcount, thumbnailcount, printcount, thumbnailsize, printsize, false);

								    			m_lastMessage = "Processing album " + albumcount + " of " + albums.length + ". Downloaded photo " + pc++ + " of " + imagemap.size() + "...";
								    			downloadsChanged();
						    					if (free < 0) {
						    						break;
						    					}
						    					Thread.sleep(250);
						    				}
						    				catch (UserException e) {
						    					log("got exception: " + e.getResourceText() + " on photo: " + key, e);
						    				}
						    			}
					    			}
		    					}
		    					catch (Throwable th) {
									StringWriter sw = new StringWriter();
									PrintWriter pw = new PrintWriter(sw);
									th.printStackTrace(pw);
									log("got exception while downloading: " + sw.toString(), th);
		    					}
		    				}
						}
		        	
    					// Downloads the album's cover image into .thumbnail after rewriting its
    					// size token to s320. The -c forms are replaced first: replacing s160
    					// first would turn s160-c into s320-c, which none of the later rules
    					// match.
    					SmugHighlight thumbnail = (SmugHighlight)album.get("Highlight");
    					if (thumbnail != null) {
    						String path = thumbnail.getPath();
    						path = path.replace("s160-c", "s320");
    						path = path.replace("s150-c", "s320");
    						path = path.replace("s144-c", "s320");
    						path = path.replace("s104-c", "s320");
    						path = path.replace("s72-c", "s320");
    						path = path.replace("s160", "s320");
    						path = path.replace("s150", "s320");
    						path = path.replace("s144", "s320");
    						path = path.replace("s104", "s320");
    						path = path.replace("s72", "s320");
    						SmugImage sim = new SmugImage();
    						sim.put("id", "thumbnail");
    						sim.put("URL", path);
    						sim.put("TinyURL", path);
    						
    						File thumbnailFile = new File(dataDirectory + SDKHelper.getStorageLocation(this) + "." + albumid + "/.thumbnail/" + sim.getFileName("thumbnail"));
    						// The old file is removed first, so the cover is fetched again on
    						// every pass.
    						if (thumbnailFile.exists())
    							thumbnailFile.delete();
    						SmugMug.downloadBitmap(this, null, smugmug.getAccount(), thumbnailFile, path);
    					}
	    			}
	    			catch (Throwable t) {
	    				StringWriter sw = new StringWriter();
	    				PrintWriter pw = new PrintWriter(sw);
	    				t.printStackTrace(pw);
	    				log("got exception in syncservice: " + sw.toString());
	    				t.printStackTrace();
	    				m_exception = t;
	    				String message = t.getMessage();
	    				if (message == null)
	    					message = t.toString();
	    				m_lastMessage = correctMessage(showupload, "Auto download and upload failed due to error: " + message);
	    				downloadsChanged();
	    			}
		        }
	        }
	    	else {
	    		log("Albums was null, so exiting...");
	    	}
	    		
	        // Clear cached buddy icons and contact files
	    	try {
		        File[] children = new File(dataDirectory + SDKHelper.getStorageLocation(this) + ".buddyicons/").listFiles();
		        if (children != null) {
		        	for (File child : children) {
		        		if (child != null && child.exists())
		        			child.delete();
		        	}
		        }

		        String [] filenames = fileList();    
		        if (filenames != null) {
					for (String f : filenames) {    
						if (f.startsWith("CONTACT_IMAGES")) {
					 		SmugMug.log("Deleting contact image file:" + f);    
							deleteFile(f);
						}
						else if (f.startsWith("CONTACT_")) {
					 		SmugMug.log("Deleting contact album file:" + f);    
							deleteFile(f);
						}
					}
		        }
	    	}
	    	catch (Throwable t) {
    			log("Exception while processing sync", t);
    			m_exception = t;
    		}

    		// limit true stamps SYNC_DATE, which powerOn compares against the configured interval;
    		// this line is reached only when the pass is not stopped early.
    		commitCounts(albumcount, thumbnailcount, printcount, thumbnailsize, printsize, true);
    		log("Sync Service - Synchronization Finished");
    	}
    	finally {
    		cleanupLocks();
    		m_startTimer = null;
    	}
		// Set after the finally block, so an early return keeps its own message instead.
		m_lastMessage = correctMessage(showupload, "Auto download and upload complete");
		downloadsChanged();
    }
      
    /**
     * Uploads new images from the upload folder into one album. It runs only when no currentUser
     * is stored and autoupload is on, and it is synchronized, so sync() and instant uploads never
     * run it at the same time. Files modified after autouploadtime whose hash is not in the U1
     * record are uploaded one by one. Each success, and each file of 100 MB or more, is appended
     * to U1 so it is not tried again.
     */
    public synchronized void autoUpload(SmugMug smugMug, SmugAlbum[] albums, boolean forced) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String username = settings.getString("currentUser", null);
		if (username == null && settings.getBoolean("autoupload", false)) {
			SmugMug.log("starting autoupload...");
    		try {
    			if (!SDKHelper.isConnected(this)) {
    				SmugMug.log("not connected, so exiting auto upload");
        			return;
    			}
        		
        		long timestamp = settings.getLong("autouploadtime", 0);
				SmugMug.log("using a cutoff time of " + timestamp);
        		
        		// Left false, so scanFiles picks only .jpg, .png and .jpeg files.
        		boolean checkForVideos = false;
        		
    			// Target album: the configured autouploadalbum id, else the first album of type
    			// InstantUpload, else the first album in the list; an empty list aborts.
    			String albumid = settings.getString("autouploadalbum", null);
    			SmugAlbum uploadalbum = null;
    			if (albumid != null) {
					for (SmugAlbum album : albums) {
						if (albumid.equals(album.get("id")))
							uploadalbum = album;
					}
    			}

    			if (uploadalbum == null) {
					for (SmugAlbum album : albums) {
						if ("InstantUpload".equals(album.get("albumType"))) {
							uploadalbum = album;
							break;
						}
					}
    			}
    			
				if (uploadalbum == null) {
					if (0 < albums.length) {
						uploadalbum = albums[0];
					}
				}
				
				if (uploadalbum == null) {
	    			SmugMug.log("Did not find upload album: " + albumid + ", aborting auto upload");
	    			return;
				}
					
		        m_lastMessage = "Looking for files to auto upload...";
		        downloadsChanged();

				long now = System.currentTimeMillis();
				List<String> files = new ArrayList<String>();
                String upload = settings.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM");
    			File impath = new File(upload);
    			scanFiles(impath, files, checkForVideos, timestamp);
    			
		        if (isCancelled()) {
		        	m_lastMessage = "Auto download and upload stopped due to power disconnect or user action.";
		        	downloadsChanged();
		        	return;
		        }

		        SmugMug.log("scanned files, found " + files.size() + " to possibly upload");
		        // Nothing is newer than the cutoff, so the method returns without writing any
		        // state.
		        if (files.size() == 0) {
		        	SmugMug.log("Setting last upload time to: " + System.currentTimeMillis());
					return;
		        }
		        
				Map<String, String> uploads = readUploads();
				List<String> upload2 = new ArrayList<String>();
				for (String file : files) {
					// The hash is the path with the upload root removed. For example, root
					// /sdcard/DCIM and file /sdcard/DCIM/Camera/a.jpg give /Camera/a.jpg, so a
					// file keeps its identity as long as its place under the root stays the same.
					String hash = getHash(impath.getAbsolutePath(), file);
					if (!uploads.containsKey(hash)) {
						SmugMug.log("Adding file to upload list: " + file);
						upload2.add(file);
					}
				}

				if (upload2.size() == 0) {
					SmugMug.log("Potentials already uploaded, setting last upload time to: " + System.currentTimeMillis());
					return;
				}
    			
		        if (isCancelled()) {
		        	m_lastMessage = "Auto download and upload stopped due to power disconnect or user action.";
		        	downloadsChanged();
		        	return;
		        }
		        
	        m_lastMessage = "Found " + upload2.size() + " new files to auto upload...";
	        downloadsChanged();
	        
	        try {
	        	// Pauses 5 s after announcing the count; an interrupt is ignored.
	        	Thread.sleep(5 * 1000L);
	        }
	        catch (Throwable t) {
	        	
	        }
	        
	        boolean failures = false;
	        int counter = 0;
	        // Failure tiers: F1, F2 and F3 list the hashes that have failed once, twice and three
	        // times.
	        Map<String, String> fail1 = readFailures(1);
	        Map<String, String> fail2 = readFailures(2);
	        Map<String, String> fail3 = readFailures(3);
			for (String file : upload2) {
				String fileName = null;
				int last = file.lastIndexOf('/');
				fileName = file.substring(last + 1);
				
				UploadData data = new UploadData();
				data.m_album = (String)uploadalbum.get("id");
				data.m_caption = fileName;
				// Uploads are marked hidden and captioned with the bare file name.
				data.m_hidden = true;
				Uri uri = Uri.fromFile(new File(file)); 
				data.m_url = uri.toString();
				data.m_size = new File(file).length();
				counter++;
	    		
		        m_lastMessage = "Uploading " + counter + " of " + upload2.size() + "...";
		        downloadsChanged();
	        	
	        	// Integer division in MB: 104,857,600 bytes gives 100 and is skipped, while
	        	// 104,857,599 gives 99 and is uploaded. Skipped files are recorded as uploaded, so
	        	// the next scan ignores them.
	        	if (data.m_size / (1024 * 1024) >= 100) {
	        		storeUpload(impath.getAbsolutePath(), file);
		    		continue;
	        	}
				
				try {
					// Called as not user-initiated and with an empty failure list, so the
					// notification shows progress and links to SyncStatsActivity.
					updateUploadNotification(counter, upload2.size(), new ArrayList<UploadData>(), false);
					SmugUploadOperations.upload(this, smugMug, data);
					
					// A file is recorded only after upload returns without throwing.
					storeUpload(impath.getAbsolutePath(), file);
					
					if (isCancelled()) {
						m_lastMessage = "Auto download and upload stopped due to power disconnect or user action.";
						downloadsChanged();
						return;
					}
				}
				catch (Throwable t) {
					failures = true;
					// retries must come from a wifi connection
					if (!forced && SDKHelper.isWIFI(this)) {
						// A failure moves the hash up one tier and rewrites the affected tier
						// files: the first failure goes to F1, the second to F2, the third to F3,
						// and the fourth records the file in U1 so it is never retried. Failures
						// in forced runs or off WIFI are not counted.
						String hash = getHash(impath.getAbsolutePath(), file);
						if (fail3.containsKey(hash)) {
							SmugMug.log("File has failed four times to upload: " + hash);
							storeUpload(impath.getAbsolutePath(), file);
							fail3.remove(hash);
							saveFailures(fail3.keySet(), 3);
						}
						else if (fail2.containsKey(hash)) {
							SmugMug.log("File has failed three times to upload: " + hash);
							fail3.put(hash, null);
							fail2.remove(hash);
							saveFailures(fail3.keySet(), 3);
							saveFailures(fail2.keySet(), 2);
						}
						else if (fail1.containsKey(hash)) {
							SmugMug.log("File has failed two times to upload: " + hash);
							fail2.put(hash, null);
							fail1.remove(hash);
							saveFailures(fail2.keySet(), 2);
							saveFailures(fail1.keySet(), 1);
						}
						else {
							SmugMug.log("File has failed to upload: " + hash);
							fail1.put(hash, null);
							saveFailures(fail1.keySet(), 1);
						}						
					}
					
					String message = t.getMessage();
					if (message == null)
						message = t.toString();
					m_lastMessage = "Upload " + counter + " failed due to " + message;
			        downloadsChanged();
					
	            	SmugMug.log("Exception while auto uploading...", t);
				}
			}
			
	        stopUploadNotification();
	        
	        if (!failures) {
				m_lastMessage = "Auto upload completed.";
		        downloadsChanged();
	            SmugMug.log("Finished auto upload with no failures");
	        }
	        else {
				m_lastMessage = "Auto upload completed with errors. Try again later.";
		        downloadsChanged();
	            SmugMug.log("Finished auto upload with failures");
	        }
	        
	        // Unforced runs with download sync on return here, because sync() fetches the album
	        // list again right after this call. Forced runs and runs with sync off refresh the
	        // album list and the target album's images themselves.
	        if (!forced && settings.getBoolean("synchronize", true)) {
    			return;
    		}
			
	 		smugMug.getAlbums(this, 0, true);
	 		smugMug.getImages(this, uploadalbum, 0, true, (String)uploadalbum.get("URL"));
	    	}
	    	catch (Throwable t) {
	    		SmugMug.log("Exception while auto uploading...", t);
	    	}
	        finally {
	            // Removes the foreground notification on every exit, including the early returns
	            // after it was shown.
	            stopUploadNotification();
	        }
		}
    }

    /**
     * Collects the absolute paths of image files under f, recursing into subdirectories whose
     * names do not start with a dot. A file qualifies when its last-modified time is strictly
     * greater than timestamp and its lower-cased name ends in .jpg, .png or .jpeg, or in a video
     * suffix when checkForVideos is set. A timestamp of 0 admits every file with a positive
     * modification time.
     */
    public void scanFiles(File f, List<String>files, boolean checkForVideos, long timestamp) {
    	File[] sub = f.listFiles();
		if (sub != null) {
			SmugMug.log("scanFiles " + sub.length + " files for directory: " + f.getAbsolutePath());
			for (File file : sub) {
				if (file.isDirectory()) {
					if (!file.getName().startsWith("."))
						scanFiles(file, files, checkForVideos, timestamp);
				}
				else if (file.lastModified() > timestamp) {
					SmugMug.log("scanFiles " + file.getName() + " last modified: " + file.lastModified() + " > " + timestamp);
					String filename = file.getName().toLowerCase();
					if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
						files.add(file.getAbsolutePath());
					else if (checkForVideos && (filename.endsWith(".3gp") || filename.endsWith(".mp4") || filename.endsWith(".m4v") || filename.endsWith(".mov")))
						files.add(file.getAbsolutePath());
				}
				else {
					SmugMug.log("scanFiles " + file.getName() + " last modified " + file.lastModified() + " < " + timestamp);
				}
			}
		}
	}

	/**
	 * Removes every occurrence of parent from the path, not only the leading one.
	 */
	public String getHash(String parent, String file) {
		return file.replace(parent, "");
	}
	
	/**
	 * Appends one writeUTF record per call in MODE_APPEND, so U1 grows as a sequence of strings
	 * that readUploads reads back until end of file. An error is logged, and the file then counts
	 * as not uploaded on the next scan.
	 */
	public void storeUpload(String parent, String file) {
		if (file != null) {
			try {
				String hash = getHash(parent, file);
				FileOutputStream fout = SDKHelper.openFileOutput(this, "U1", Context.MODE_APPEND);  
				DataOutputStream output = new DataOutputStream(fout);
				output.writeUTF(hash); 
				output.close(); 
				fout.flush();
				output.close(); 
				fout.close();
				SmugMug.log("Stored " + file + " with hash " + hash + " in Uploads");
			}
			catch (Throwable t) {
				SmugMug.log("Exception saving upload", t);
			}
		}
	}
	
	/**
	 * Returns the hashes in tier file F<number> as map keys with null values; a missing or
	 * unreadable file gives an empty map.
	 */
	public Map<String, String> readFailures(int number) {
		Map<String, String> results;
		try {
			results = new HashMap<String, String>();
			FileInputStream fis = SDKHelper.openFileInput(this, "F" + number);  
			final DataInputStream istream = new DataInputStream(fis);
			// readUTF throws EOFException instead of returning null, so the loop only ends through
			// the inner catch. An empty file fails on this first read and yields an empty map.
			String scan;
			try {
				scan = istream.readUTF();
			}
			catch (EOFException eof) {
				scan = null;
			}
			while (scan != null) {
				try {
					results.put(scan, null);
					scan = istream.readUTF();
				}
				catch (EOFException eof) {
					break;
				}
			}
			istream.close();
			fis.close();
		}
		catch (FileNotFoundException fnfe) {
			results = new HashMap<String, String>();
		}
		catch (Throwable t) {
			results = new HashMap<String, String>();
			SmugMug.log("Exception reading failures", t);
		}
		
		return results;
	}
	
	/**
	 * MODE_PRIVATE overwrites, so each call replaces the tier file with exactly the given hashes;
	 * storeUpload, by contrast, appends.
	 */
	public void saveFailures(Collection<String> failures, int number) {
		try {
	        FileOutputStream fstream = SDKHelper.openFileOutput(this, "F" + number, Context.MODE_PRIVATE);  
			DataOutputStream output = new DataOutputStream(fstream);
			for (Iterator<String> i = failures.iterator(); i.hasNext(); ) {
				String p = i.next();
				output.writeUTF(p); 
			}
			output.close(); 
			fstream.flush();
			output.close(); 
			fstream.close();
		}
		catch (Throwable t) {
			SmugMug.log("Exception saving upload", t);
		}
	}
	
	/**
	 * Loads the U1 record as a set of hashes, with a missing file giving an empty map. The first
	 * readUTF runs outside the inner catch, so an empty file ends in an empty map through the
	 * outer catch.
	 */
	public Map<String, String> readUploads() {
		Map<String, String> results;
		try {
			results = new HashMap<String, String>();
			FileInputStream fis = SDKHelper.openFileInput(this, "U1");  
			final DataInputStream istream = new DataInputStream(fis);
			String scan = istream.readUTF();
			while (scan != null) {
				try {
					results.put(scan, null);
					scan = istream.readUTF();
				}
				catch (EOFException eof) {
					break;
				}
			}
			istream.close();
			fis.close();
		}
		catch (FileNotFoundException fnfe) {
			results = new HashMap<String, String>();
		}
		catch (Throwable t) {
			results = new HashMap<String, String>();
			SmugMug.log("Exception reading uploads", t);
		}
		
		return results;
	}
    
    /**
     * Stores totals under keys suffixed with the current user, or '' when none is set. limit true
     * also stamps SYNC_DATE with the current time, which gates the next powerOn.
     */
    public void commitCounts(int albums, int thumbnails, int prints, long thumbnailSize, long printSize, boolean limit) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	String username = settings.getString("currentUser", null);
		if (username == null)
			username = "";
		
    	SharedPreferences.Editor editor = settings.edit();
    	if (limit) {
       		editor.putLong(SYNC_DATE + username, new Date().getTime());
    	}
    	editor.putInt(SYNC_ALBUMS + username, albums);
    	editor.putInt(SYNC_THUMBNAILS + username, thumbnails);
    	editor.putInt(SYNC_PRINTS + username, prints);
    	editor.putLong(SYNC_THUMBSIZE + username, thumbnailSize);
    	editor.putLong(SYNC_PRINTSIZE + username, printSize);
    	SDKHelper.commit(editor);
    }
    
    /**
     * Deletes the children first so the final delete of f can succeed on an empty directory. On
     * cancel it returns at once, leaving the rest of the tree and f in place.
     */
    private void delete(File f) {
    	if (f != null) {
	    	File[] sub = f.listFiles();
	    	if (sub != null) {
	    		for (File file : sub) {
	    			if (isCancelled()) {
	    				log("m_cancel is true, so exiting");
	    				return;
	    			}
	    			
	    			if (file.isDirectory()) {
	    				delete(file);
	    			}
	    			else {
	    				Log.i("picfolio", "SyncService - Deleting file: " + file.getAbsolutePath());
	    				file.delete();
	    			}
	    		}
	    	}
	    	f.delete();
    	}
    }
    
    /**
     * Adds every file under f to c: names containing -Ti after the first character count as
     * thumbnails, all others as photos. On cancel it stops early, leaving partial totals.
     */
    private void count(File f, Counter c) {
    	if (f != null) {
	    	File[] sub = f.listFiles();
	    	if (sub != null) {
	    		for (File file : sub) {
	    			if (isCancelled()) {
	    				log("m_cancel is true, so exiting");
	    				return;
	    			}

	    			if (file.isDirectory()) {
	    				count(file, c);
	    			}
	    			else {
	    				if (file.getName().indexOf("-Ti") > 0) {
	    	    			c.thumbnails++;
	    	    			c.thumbnailSizes += file.length();	    					
	    				}
	    				else {
	    	    			c.photos++;
	    	    			c.photoSizes += file.length();
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Timer wrapper that runs searchDelete() on the timer's thread after the delay set in start().
     */
    public class SearchDelete extends TimerTask {
		@Override
		public void run() {
    		SmugMug.log("Timer task...  deleting search results...");
			searchDelete();
		}
    }
    
    /**
     * Carries the force flag from powerOn into sync() when the timer fires.
     */
    public class StartSync extends TimerTask {
    	boolean force = false;
    	public StartSync(boolean force) {
    		this.force = force;
    	}
		@Override
		public void run() {
	   		SyncService.log("Timer task...  starting sync...");
			sync(this.force);
		}
    }

    /**
     * Fires about 8 s after a file observer event. It resets cancellation and, when
     * instantuploadWIFI is set, requires WIFI. It then uploads using the first account's album
     * list with forced true, so failures skip the retry tiers and the target album is refreshed at
     * the end.
     */
    public class InstantUpload extends TimerTask {
		@Override
		public void run() {
			resetCancel();
    		SmugMug.log("Timer task...  instant upload...");
        	List<Account> accounts = null;
    		try {
    			FileInputStream fstream = SDKHelper.openFileInput(SyncService.this, AccountFile.FILENAME);
    			accounts = AccountFile.read(fstream);
    		} 
    		catch (Throwable t) {
    			SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
    			m_exception = t;
    			return;
    		}
    		
        	try {
    	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (settings.getBoolean("instantuploadWIFI", false)) {
			        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			        NetworkInfo netinfo = manager.getActiveNetworkInfo();
			        if (netinfo == null || netinfo.getType() != ConnectivityManager.TYPE_WIFI) {
			        	log("SyncService - network type is not wifi...  skipping instant upload... ");
			        	m_lastMessage = "Instant upload didn't start since connection is not WIFI";
			        	downloadsChanged();
			        	return;
			        }
				}
				
				if (accounts.size() > 0) {
					SmugMug smugmug = SmugMug.getInstance(SyncService.this, accounts.get(0));
					SmugAlbum[] albums = smugmug.getAlbums(SyncService.this, 0, false);
		 			autoUpload(smugmug, albums, true);
				}
			} 
        	catch (UserException ue) {
        		SmugMug.log("", ue);
			}
		}
    }
    
    /**
     * Timer wrapper for upload(), scheduled by checkUploadData.
     */
    public class UploadSync extends TimerTask {
		@Override
		public void run() {
			upload();
		}
    }
    
    /**
     * Merges a manual upload batch from the intent into m_uploads. With no queue yet, or with
     * reset set, the batch replaces the queue and the persisted failures are deleted. Otherwise
     * items with the same m_url are replaced and new ones appended, so [a, b] plus [b', c] gives
     * [a, b', c]. A new task is scheduled 4 s later only when m_uploadTask is null.
     */
    private void checkUploadData(Intent intent) {
    	// Any new intent re-enables uploads after an earlier cancel.
    	m_cancelUploads = false;
    	
    	ArrayList<UploadData> data = (ArrayList<UploadData>)intent.getSerializableExtra("UploadData");
    	boolean reset = intent.getBooleanExtra("reset", false);
    	if (data != null) {
    		log("SyncService - CheckUploadData found " + data.size() + " new uploads");
    		
    		if (m_uploads == null || reset) {
        		m_uploads = new ArrayList<UploadData>(data);
        		resetManualUploadFailures();
    		}
    		else {
        		Map<String, UploadData> lookup = new HashMap<String, UploadData>();
        		for (UploadData ud : data) {
        			lookup.put(ud.m_url, ud);
        		}
        		
        		synchronized (m_uploads) {
        			List<UploadData> copy = new ArrayList<UploadData>(m_uploads);
        			for (int i = 0; i < copy.size(); i++) {
        				UploadData ud = copy.get(i);
        				UploadData newud = lookup.get(ud.m_url);
        				if (newud != null)
        					m_uploads.remove(ud);
        			}
        			
        			m_uploads.addAll(data);
        		}
    		}
    		log("SyncService - m_uploads is now uploading " + m_uploads.size() + " photos");
    		if (m_uploadServiceListener != null)
    			m_uploadServiceListener.uploadsChanged();
    		
    		if (m_uploadTask == null) {
        		m_uploadTask = new UploadSync();
        		new Timer().schedule(m_uploadTask, 1000 * 4);
    		}
    	}
    }
    
	/**
	 * Writes each failed item as a serialized object into UploadFailures, replacing the file;
	 * readManualUploadFailures restores them on the next onCreate.
	 */
	private void persistManualUploadFailures(List<UploadData> failures) {
		try {
			SmugMug.log("Persisting manual upload failures: " + failures.size());
	        FileOutputStream fstream = SDKHelper.openFileOutput(this, "UploadFailures", Context.MODE_PRIVATE);  
	        ObjectOutputStream ostream = new ObjectOutputStream(fstream);
	        for (UploadData ud : failures) {
	        	ostream.writeObject(ud);
	        }
	        ostream.close(); 
	        fstream.flush();
			ostream.close(); 
	        fstream.close();
		}
		catch (Throwable t) {
            SmugMug.log("Exception saving manual upload failures", t);
		}
	}
	
	/**
	 * Reads objects until end of file, where the EOFException catch ends the loop. A missing or
	 * unreadable file is logged, and whatever was read so far is returned, possibly an empty list.
	 */
	public static List<UploadData> readManualUploadFailures(Context context) {
		List<UploadData> list = new ArrayList<UploadData>();
		FileInputStream fis = null;
		try {
			fis = SDKHelper.openFileInput(context, "UploadFailures");  
			ObjectInputStream istream = new ObjectInputStream(fis);
			while (true) {
				UploadData ud = (UploadData)istream.readObject();
				if (ud == null)
					break;
				list.add(ud);
			}
		}
		catch (EOFException eof) {
		}
		catch (Throwable t) {
            SmugMug.log("Exception reading manual upload failures", t);
		}
		finally {
			try {
				if (fis != null)
					fis.close();
			}
			catch (Throwable t) {
			}
		}
		
		SmugMug.log("read manual upload failures: " + list.size());
		return list;
	}

	/**
	 * Deletes the persisted failures. It is called when a fresh queue starts and when upload()
	 * begins, since at those points the failures live in m_uploads.
	 */
	private void resetManualUploadFailures() {
        SDKHelper.deleteFile(this, "UploadFailures");
	}
    
    /**
     * Drains m_uploads in order, holding its own wake and wifi locks separate from the sync locks.
     * Each item is uploaded unless it was cancelled, and failures are collected. When the end of
     * the list is reached, the failures become the new queue and are persisted for a later
     * process, and the touched albums are refreshed. The list is read by index under its lock on
     * each round, so items appended meanwhile are included.
     */
    private void upload() {
    	SelectAlbumActivity.checkLogging(this);
    	PowerManager.WakeLock wakeLock = null;
    	WifiManager.WifiLock wifiLock = null;
    	try {
        	log("SyncService - starting uploads...");
    		try {
	    		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PicFolioWakeLock2");
	    	    if (!wakeLock.isHeld()) {
	    	    	wakeLock.acquire();
	    			log("acquired wake lock");
	    	    }
			}
	        catch (Throwable t) {
	        	
	        }

	        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo netinfo = manager.getActiveNetworkInfo();
	        if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
		    	try {
					WifiManager wmanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiLock = wmanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PicFolioWifiLock2");
				    if (!wifiLock.isHeld()) {
				    	wifiLock.acquire();
						log("acquired wifi lock");
				    }
		    	}
		        catch (Throwable t) {
		        	
		        }
	        }
	        
	        // onCreate restored the persisted failures into m_uploads, so the file is cleared
	        // before this run produces a new one.
	        resetManualUploadFailures();
	        
        	List<Account> accounts = null;
    		try {
    			FileInputStream fstream = SDKHelper.openFileInput(this, AccountFile.FILENAME);
    			accounts = AccountFile.read(fstream);
    		} 
    		catch (Throwable t) {
    			log("Error opening account file '" + AccountFile.FILENAME + "'");
    			SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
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
    		
    		SmugMug smugMug = SmugMug.getInstance(this, accounts.get(0));
    		
	    	Map<String, Integer> toRefresh = new HashMap<String, Integer>();
	    	List<UploadData> failures = new ArrayList<UploadData>(); 
	    	boolean finished = false;
	    	int counter = 0;
	    	
	    	while (!finished) {
		    	UploadData data = null;
		    	synchronized (m_uploads) {
		    		// After the increment, counter is 1-based, matching the 'Uploading counter of
		    		// size' text in the notification.
		    		if (m_uploads != null && m_uploads.size() > counter) {
		    			data = m_uploads.get(counter++);
		    			updateUploadNotification(counter, m_uploads.size(), failures, true);
		    		}
		    		else {
		    			log("uploads complete, so exiting after " + counter + " with upload size of " + m_uploads.size());
		    			// Passing counter + 1 against counter makes counter exceed size, which
		    			// switches the notification to its completed or failed form; after 3
		    			// items, for example, the call is (4, 3).
		    			updateUploadNotification(counter + 1, counter, failures, true);
		    			finished = true;
		    			// Successful and cancelled items leave the queue; only failures stay for
		    			// the client and the next run.
		    			m_uploads.clear();
		    			m_uploads.addAll(failures);
		    			m_uploadTask = null;
		    		}
		    	}
		    	
		    	if (finished) {
			    	log("uploads finished, refreshing and exiting");
		    		m_uploadListeners = new HashMap<String, UploadListener>();
		    		try {
		    			refresh(smugMug, toRefresh);
		    		}
		    		catch (Throwable t) {
		    			SmugMug.log("", t);
		    		}
		    		
		    		if (m_uploadServiceListener != null)
		    			m_uploadServiceListener.uploadsChanged();
		    		
		    		persistManualUploadFailures(failures);
		    		stopUploadNotification();
		    		return;
		    	}
		    	
		    	// On cancel the queue is left as it is, and the touched albums are refreshed
		    	// before the loop ends.
		    	if (m_cancelUploads) {
		    		log("m_cancelUploads is true, so exiting");
		    		stopUploadNotification();
		    		m_uploadListeners = new HashMap<String, UploadListener>();
		    		refresh(smugMug, toRefresh);
		    		m_uploadTask = null;
		    		break;
		    	}
	    		
				boolean cancelled = false;
				try {
					// Checked under the item lock shared with the binder's cancel(ud): status -3
					// skips the item, and any other status is set to 1 before the upload starts.
					synchronized (data) {
						if (data.m_status == -3L) 
							cancelled = true;
						else
							data.m_status = 1L;
					}
					
					if (!cancelled) {
						if (m_uploadListeners != null) {
							UploadListener listener = m_uploadListeners.get(data.m_url);
							if (listener != null)
								listener.changed(data);
						}
						
						SmugUploadOperations.upload(this, smugMug, data);
					}
				}
				catch (Throwable t) {
					// Any exception marks the item -2, which puts it into failures just below; a
					// skipped -3 item is neither uploaded nor added.
					data.m_status = -2L;
					t.printStackTrace();
				}
				
				if (data.m_status == -2L)
					failures.add(data);
				
				// The listener for this URL hears about both the start and the outcome.
				if (m_uploadListeners != null) {
					UploadListener listener = m_uploadListeners.get(data.m_url);
					if (listener != null)
						listener.changed(data);
				}

				// Collects the ids of albums uploaded to or attempted, so refresh() reloads each
				// once at the end.
				toRefresh.put(data.m_album, 0);
	    	}
    	}
    	catch (Throwable t) {
    		SmugMug.log("", t);
    		m_uploadTask = null;
    		stopUploadNotification();
    	}
    	finally {
    		try {
	    		if (wakeLock != null) {
	    			wakeLock.release();
	    		}
	    		
	    		if (wifiLock != null) {
	    			wifiLock.release();
	    		}
    		}
    		catch (Throwable t) {
    			
    		}
    	}
    }
    
	/**
	 * Fetches the album list once and indexes it by id, then reloads images for each collected id
	 * that is still present. A UserException on one album does not stop the others; one on the
	 * list fetch skips them all.
	 */
	public void refresh(SmugMug smugMug, Map<String, Integer> toRefresh) {
		Iterator<String> i = toRefresh.keySet().iterator();
		try {
			SmugAlbum[] albums = smugMug.getAlbums(this, 0, true, false, true);
			Map<String, SmugAlbum> map = new HashMap<String, SmugAlbum>();
			for (SmugAlbum album : albums) {
				map.put((String)album.get("id"), album);
			}
			while (i.hasNext()) {
				try {
					String id = i.next();
					SmugAlbum album = map.get(id);
					if (album != null)
						smugMug.getImages(this, album, 0, true, (String)album.get("URL"));
				}
				catch (UserException ue) {
					ue.printStackTrace();
				}
			}
		}
		catch (UserException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows progress while counter is at most size, and a completion notice once counter exceeds
	 * it. FINISHED is cancelled first so an old completion notice disappears when new progress
	 * starts. A size of 0 creates no notification and returns. User-initiated uploads link to tab
	 * 1 of the uploader screen, others to the sync statistics screen.
	 */
	private void updateUploadNotification(int counter, int size, List<UploadData> failures, boolean userInitiated) {
		String brand = "pFolio";
		String pname = "Picasa";
        m_notificationManager.cancel(FINISHED);
        Notification notification = null;
		if (size == 1)
			notification = new Notification(R.drawable.ic_menu_upload, "Starting upload of " + size + " photos to " + pname, System.currentTimeMillis());
		else if (size > 1)
			notification = new Notification(R.drawable.ic_menu_upload, "Starting upload of " + size + " photos to " + pname, System.currentTimeMillis());

		if (notification == null)
			return;
		
		Intent intent = new Intent();
		if (userInitiated) {
	        intent.setClass(this, UploaderActivity.class);
	        intent.putExtra("TAB", 1);
	        intent.setAction("TAB");
		}
		else {
	        intent.setClass(this, SyncStatsActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        // On completion with no failures, the notice auto-cancels and opens SelectAlbumActivity.
        // With failures it reports the count, keeps the content intent built above and is flagged
        // high priority.
        if (counter > size) {
        	if (failures.isEmpty()) {
        		Intent i = new Intent();
        		i.setClass(this, SelectAlbumActivity.class);
        		contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        		notification = new Notification(R.drawable.ic_menu_upload, "Completed uploading " + size + " photos to " + pname, System.currentTimeMillis());
	        	notification.setLatestEventInfo(this, brand + " Upload", "Completed uploading " + size + " photos to " + pname, contentIntent);
	            notification.flags = Notification.FLAG_AUTO_CANCEL;
        	}
        	else {
        		notification = new Notification(R.drawable.ic_menu_upload, "Upload failed for " + failures.size() + " photos to " + pname, System.currentTimeMillis());
	        	notification.setLatestEventInfo(this, brand + " Upload Failed", "Upload failed for " + failures.size() + " photos to " + pname, contentIntent);
	            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_HIGH_PRIORITY;
        	}
            m_notificationManager.notify(FINISHED, notification);
        }
        else {
        	notification.setLatestEventInfo(this, brand + " Upload", "Uploading " + counter + " of " + size + " photos to " + pname, contentIntent);
        	// Progress notices also put the service in the foreground, which makes Android less
        	// likely to stop it during an upload.
        	startForegroundCompat(UPLOADING, notification);
        }
	}

	private void stopUploadNotification() {
        stopForegroundCompat(UPLOADING);
	}

	    /**
	     * This is a wrapper around the new startForeground method, using the older
	     * APIs if it is not available.
	     */
	    void startForegroundCompat(int id, Notification notification) {
	        // If we have the new startForeground API, then use it.
	        if (mStartForeground != null) {
	            // The reflected call takes its arguments from the mStartForegroundArgs field,
	            // filled in signature order: id, then notification.
	            mStartForegroundArgs[0] = Integer.valueOf(id);
	            mStartForegroundArgs[1] = notification;
	            try {
	                mStartForeground.invoke(this, mStartForegroundArgs);
	            } catch (InvocationTargetException e) {
	                Log.w("picfolio", "Unable to invoke startForeground", e);
	            } catch (IllegalAccessException e) {
	                Log.w("picfolio", "Unable to invoke startForeground", e);
	            }
	            return;
	        }

	        // Fall back on the old API.
	        try {
	            // Without startForeground, the older setForeground is also looked up by
	            // reflection, and the notification is then posted directly because that call does
	            // not show one.
	            Method method = getClass().getMethod("setForeground", boolean.class);
	            method.invoke(this, Boolean.valueOf(true));
	        }
	        catch (Throwable t) {
	        	t.printStackTrace();
	        }
	        m_notificationManager.notify(id, notification);
	    }

	    /**
	     * This is a wrapper around the new stopForeground method, using the older
	     * APIs if it is not available.
	     */
	    void stopForegroundCompat(int id) {
	        // If we have the new stopForeground API, then use it.
	        if (mStopForeground != null) {
	            // Passing true also removes the foreground notification.
	            mStopForegroundArgs[0] = Boolean.TRUE;
	            try {
	                mStopForeground.invoke(this, mStopForegroundArgs);
	            } catch (InvocationTargetException e) {
	                Log.w("picfolio", "Unable to invoke stopForeground", e);
	            } catch (IllegalAccessException e) {
	                Log.w("picfolio", "Unable to invoke stopForeground", e);
	            }
	            return;
	        }
	        
	    	try {
		        // In the fallback, the notification is cancelled explicitly before leaving the
		        // foreground.
		        m_notificationManager.cancel(id);
	
		        // Fall back on the old API.
	            Method method = getClass().getMethod("setForeground", boolean.class);
	            method.invoke(this, Boolean.valueOf(false));
	        }
	        catch (Throwable t) {
	        	t.printStackTrace();
	        }
	    }

    /**
     * Parameter types onCreate uses to look the methods up by reflection; they match
     * startForeground(int, Notification) and stopForeground(boolean).
     */
    private static final Class<?>[] mStartForegroundSignature = new Class<?>[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class<?>[] {
        boolean.class};

    /**
     * Null when the platform lacks the method, which selects the fallback paths.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

}
