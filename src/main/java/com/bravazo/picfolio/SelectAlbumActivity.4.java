package com.bravazo.picfolio;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import androidx.core.app.ActivityCompat;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.PrefetchAlbumContentAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	public Bravazo m_bravazo = null;


	/**
	 * Sizes the grid from the current display width, less the calibrated margins. Thumbnail mode
	 * uses fixed-width columns chosen by device type, orientation and multi-window mode. List mode
	 * uses a single stretched column.
	 */
	public void configView() {
		SDKHelper.enableOverflowMenu(this);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    disp.getMetrics(metrics);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		GridView gridView = (GridView)findViewById(R.id.grid);

	    gridView.setVisibility(View.VISIBLE);

	    if (LocalTabHelper.isThumbnails(getBaseContext())) {
			// A square screen counts as portrait.
			boolean portrait = metrics.widthPixels <= metrics.heightPixels;

			// usable width after the calibrated margins on both sides
			int width = metrics.widthPixels - (2 * settings.getInt("calibrate", 0));
			int columnWidth = width;

			if (SDKHelper.isTV(this)) {
		        if (Constants.WINDOWS) {
					if (!portrait) {
						columnWidth = (columnWidth - 10)/6;
					}
					else {
						columnWidth = (columnWidth - 6)/4;
					}
		        }
		        else {
					columnWidth = (columnWidth - 8)/5;
		        }
			}

	        else if (SDKHelper.isTablet(this)) {
				if (!portrait) {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())
						columnWidth = (columnWidth - 4)/3;
					else if ((columnWidth - 12)/320 > 7)
						columnWidth = (columnWidth - 10) / 6;
					else
						columnWidth = (columnWidth - 8) / 5;
				}
				else {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())
						columnWidth = (columnWidth - 2)/2;
					else if ((columnWidth - 6)/320 > 4)
						columnWidth = (columnWidth - 6)/4;
					else
						columnWidth = (columnWidth - 4)/3;
				}
			}
	        else {
				if (!portrait) {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())
						columnWidth = (columnWidth - 2)/2;
					else
						columnWidth = (columnWidth - 6)/4;
				}
				else {
					columnWidth = (columnWidth - 2)/2;
				}
			}
	        // Each subtracted constant is the 2 px spacing times the gaps between columns, e.g. 6
	        // for 4 columns. A 1080 px portrait phone gives (1080-2)/2 = 539, and 1080/539 = 2
	        // columns.
	        int numColumns = width/columnWidth;

		    gridView.setHorizontalSpacing(2);
		    gridView.setVerticalSpacing(2);
			gridView.setColumnWidth(columnWidth);
			// Stays -1 until thumbnail mode runs once; list mode leaves the last value in place.
			m_columnWidth = columnWidth;
		    gridView.setNumColumns(numColumns);
		    gridView.setStretchMode(GridView.NO_STRETCH);
	    }
	    else {
		    gridView.setNumColumns(1);
		    gridView.setVerticalSpacing(2);
		    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	    }
	    if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			// The delayed call runs after the current layout pass; the Handler binds to the
			// calling thread's looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SelectAlbumActivity.this.onAttachedToWindow();
				}
			}, 100);
		}
	}

	int m_columnWidth = -1;
	public int getColumnWidth() {
		return m_columnWidth;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the grid for the new width after rotation or resizing.
		configView();
	}

	public AbsListView getListView() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    disp.getMetrics(metrics);
		// Always the R.id.grid view; the settings and metrics read above do not affect the result.
		View listView = findViewById(R.id.grid);
	    return (AbsListView)listView;
	}

	public ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		return adapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
		if (SDKHelper.isTV(this)) {
			// Gives the grid focus so the D-pad works on TV.
			getListView().requestFocus();
		}
	}
	public void startNewAccount() {
		startNewAccount(false);
	}
	public void startNewAccount(boolean add) {
		startNewAccount(add, false, false);
	}
	public void startNewAccount(boolean add, boolean tv, boolean google) {
		Intent intent = new Intent();
		if (add) {
			intent.putExtra("add", true);
		}
		// Google sign-in takes precedence except on Amazon devices.
		if (google && !SharedConstants.AMAZON_DEVICE) {
			intent.setClass(this, AltLoginActivity.class);
			intent.putExtra("google_auth", true);
			if (add)
				startActivityForResult(intent, 201);
			else {
				// Finishing means back does not return to an account-less album list.
				startActivity(intent);
				finish();
			}
		}
		else if (!tv && !SDKHelper.isTV(this)) {
			intent.setClass(this, AltLoginActivity.class);
			if (add)
				startActivityForResult(intent, 201);
			else {
				startActivity(intent);
				finish();
			}
		}
		else {
			// TV login always returns a result, even when not adding an account.
			intent.setClass(this, TVLoginActivity.class);
			startActivityForResult(intent, 201);
		}

	}

	public void displayIntroDialog() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		{
			Editor editor = settings.edit();
			editor.putBoolean("allowHidden", true);
			editor.apply();
		}

		// introDialog defaults to true, so a missing key means first run. It is cleared in the
		// same commit as the defaults.
		if (settings.getBoolean("introDialog", true)) {
			Editor editor = settings.edit();
			editor.putBoolean("introDialog", false);
			editor.putBoolean("swipe", true);
			editor.putBoolean("honorHidden", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("wifi", true);
			editor.putBoolean("albumFilter", true);

			editor.putBoolean("showThumbnailHint", true);
			editor.putBoolean("showImageHint", true);
			editor.putBoolean("showOverlayHint", true);

			editor.putBoolean("nookStart", true);
			editor.putBoolean("nookStart2", true);


			editor.putBoolean("supportsExtraLargeThumbnails", true);
			editor.putBoolean("allowScrollMultiple", false);

			editor.putBoolean("newMounts", true);
			editor.putBoolean("newTransitions", true);

			editor.putBoolean("instantuploadWIFI", true);
			editor.putBoolean("postBan", true);

			editor.putString("slideshowInterval", "10");

			editor.putBoolean("slideshowVideos", Build.VERSION.SDK_INT > 21);

			editor.putBoolean("exploreInteresting", false);
			editor.putBoolean("exploreContacts", false);

			editor.putBoolean("pauseVideos", false);
			editor.putBoolean("muteVideos", false);
			editor.putInt("overlay", 0);

			if (System.currentTimeMillis() > 1464879352000L)
				editor.putBoolean("deadPicasa", true);
			editor.putBoolean("targetSDK23", true);
			editor.putBoolean("allowHidden", true);

			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);
			editor.putBoolean("albumThumbnails", true);
			// Either dimension counts, so orientation does not matter.
			if (metrics.widthPixels >= 1180 || metrics.heightPixels >= 1180) {
				editor.putBoolean("largeThumbnails", true);
			}

			editor.putBoolean("supportsHighDensityThumbnails", metrics.densityDpi > 360);
			editor.putBoolean("hugeThumbsFixed", true);

			editor.putBoolean("synchronize", false);

			// These overwrite the true values put earlier in the same editor; the last put wins.
			editor.putBoolean("showOverlayHint", false);
			editor.putBoolean("showImageHint", false);

			if (!IAP.isFree())
				editor.putBoolean("showedKenBurns", true);

			editor.putBoolean("initAutoUpload", true);

			// 722 is the floor, matching the lower bound passed to WhatsNew.show for existing
			// users.
			editor.putInt("whatsnew", Math.max(722, Constants.WHATS_NEW_VERSION));

			editor.putBoolean("migrated2021", true);
			editor.putBoolean("migrated2021July", true);

			editor.putString("theme_photos", "20");
			editor.putString("theme", "0");


			if (SDKHelper.isTV(this)) {
				editor.putString("theme", "20");
				editor.putBoolean("synchronize", false);
			}

			editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
			editor.putString("slideshowAnimation", "normalfade");
			editor.putBoolean("slideshowOverscan", false);
			editor.putBoolean("slideshowClock", false);

			Locale loc = Locale.getDefault();
			// Units are set only for a US locale; other locales keep the default.
			if (loc != null && loc.getCountry() != null && Locale.getDefault().getCountry().equals("US")) {
				if (SDKHelper.isEnglish())
					editor.putString("units", "imperial");
				else
					editor.putString("units", "metric");
			}

			if (Build.VERSION.SDK_INT >= 25) {
				editor.putString("slideBackground", "blur");
				editor.putString("slideshowBackground", "blur");
			} else {
				editor.putString("slideBackground", "black");
				editor.putString("slideshowBackground", "black");
			}

			editor.putBoolean("new_overscan_settings", true);
			editor.putBoolean("new_animation_settings", true);
			editor.putBoolean("newAutoUpdate", true);
			editor.putBoolean("clearedVideoCache", true);
			editor.putString("cropToFill", "never");
			editor.putBoolean("slideshowAutoRefresh", true);
			editor.putBoolean("resetTVReview", true);

			editor.putBoolean("1023_thumbnail_fix", true);

			if (IAP.isFree()) {
				editor.putLong("trialdays", RemoteConfig.number("trial_days"));
			}
			editor.putBoolean("record_trial_actions", true);
			editor.putBoolean("1223_thumbnail_fix", true);
			editor.putBoolean("hide_search_filter", true);
			editor.putBoolean("124_sort_fix", true);

			editor.putBoolean("slideshowDate", false);
			editor.putBoolean("weatherCurrent", false);
			editor.putBoolean("exo_cache", true);
			editor.putBoolean("decoder_fallback", RemoteConfig.bool("force_decoder"));
			editor.putBoolean("videoUsePhotoBackground", true);
			editor.putBoolean("showFilter", false);
			editor.putBoolean("enable_fastscroll", false);
			editor.putBoolean("hide_starting_setting", true);
			editor.putBoolean("init_network_sort", true);
			// Same values as the init_network_sort migration for existing users.
			editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 3);
			editor.putBoolean("enable_local_photos", true);
            editor.putBoolean("legacyDaydream", false);
			editor.putBoolean("force_surfaceview", !SDKHelper.isTV(this));

			editor.putLong("app_first_login", System.currentTimeMillis());

            if (SDKHelper.isTV(this)) {
                SDKHelper.setSessionBoolean(this, "use_keystore", false);
            }
            else {
                SDKHelper.setSessionBoolean(this, "use_keystore", AccountFile.KEYSTORE);
            }

			SDKHelper.commit(editor);
			SnapWeatherOperations.loadDefaultLocation(this);
			Bravazo.log("First Init");
			Analytics.logEvent("first_init");
            // Returns before showStartWizard and before the usecount increment at the end, so a
            // first TV launch is not counted.
            if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this)) {
                CalibrateActivity.startActivity(this);
                return;
            }
            showStartWizard();
		}
		else {
            // Each block below is a one-time migration keyed by a flag. The first-run branch
            // already sets those flags, so fresh installs skip them.
            if (!settings.getBoolean("init_network_sort", false)) {
                Editor editor = settings.edit();
                editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
                editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 3);
                editor.apply();
            }

            if (!settings.getBoolean("exo_cache", false)) {
				Editor editor = settings.edit();
				editor.putBoolean("exo_cache", true);
				editor.apply();
				// The flag is saved before deletion and never reverted, so the cleanup runs at
				// most once even if deleting fails. Only top-level files are removed, off the UI
				// thread.
				final File cache = StorageUtils.getIndividualCacheDirectory(this);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (cache.exists()) {
								File[] files = cache.listFiles();
								if (files != null) {
									for (File f : files) {
										if (f.isFile())
											f.delete();
									}
								}
							}
						} catch (Throwable t) {
							Bravazo.log("", t);
						}
					}
				}).start();
			}
			if (!settings.getBoolean("prefetched_albums2", false) && RemoteConfig.bool("prefetch_albums") && !Constants.enablePicker(this)) {
				String loc = SDKHelper.getSessionString(this, "startingLocation", "root");
				// Set even when no task is started below.
				PrefetchAlbumContentAsyncTask.mLoadNonRecent = !loc.equals("RECENT");
				if (loc.equals("root") || loc.equals("RECENT")) {
					// The RUNNING check keeps a second prefetch task from starting.
					if (!PrefetchAlbumContentAsyncTask.RUNNING)
						new PrefetchAlbumContentAsyncTask(this, m_bravazo).executeOnExecutor(PrefetchAlbumContentAsyncTask.sExecutor);
				}
			}
			if (!settings.getBoolean("resetTVReview", false)) {
				Editor editor = settings.edit();
				editor.putBoolean("resetTVReview", true);
				editor.remove("lastReviewTime");
				editor.apply();
			}

			if (settings.getBoolean("overscan", false)) {
				Editor editor = settings.edit();
				editor.putString("cropToFill", "size");
				editor.remove("overscan");
				editor.apply();
			}
			// A missing key reads as "3", so it is written back as "5".
			String interval = settings.getString("slideshowInterval", "3");
			if ("1".equals(interval) || "2".equals(interval) || "3".equals(interval) || "4".equals(interval)) {
				Editor editor = settings.edit();
				editor.putString("slideshowInterval", "5");
				editor.apply();
			}

			if (!settings.getBoolean("new_overscan_settings", false)) {
				// The flag is set only when both backgrounds and both overscan values match.
				// Otherwise it stays false and this check repeats on every launch.
				if (settings.getString("slideshowBackground", "black").equals(settings.getString("slideBackground", "black")) && settings.getBoolean("slideshowOverscan", false) == settings.getBoolean("overscan", false)) {
					Editor editor = settings.edit();
					editor.putBoolean("new_overscan_settings", true);
					editor.apply();
				}
			}

			if (!settings.getBoolean("new_animation_settings", false)) {
				if (settings.getString("swipeAnimation", "normal").equals("normal") || settings.getString("swipeAnimation", "normal").equals("normalfade")) {
					Editor editor = settings.edit();
					editor.putBoolean("new_animation_settings", true);
					editor.apply();
				}
			}

			if (!settings.getBoolean("newAutoUpdate", false)) {
				Editor editor = settings.edit();
				editor.putBoolean("slideshowAutoRefresh", true);
				editor.putBoolean("newAutoUpdate", true);
				editor.apply();
			}
			if (!settings.getBoolean("migrated2021", false)) {
				Editor editor = settings.edit();

				editor.putBoolean("migrated2021", true);
				editor.putString("theme_photos", "20");
				editor.putString("theme", "20");
				try {
					Map<String, ?> map = settings.getAll();
					Set<String> keys = map.keySet();
					// move per-album "<album>.sort" settings to "sortThumbnails<album>"
					for (String key : keys) {
						// Removals go through the editor, so iterating the getAll key set is not
						// disturbed. A missing or non-Boolean reverse entry throws and ends the
						// loop, but entries already moved are still applied at 483.
						if (key.endsWith(".sort")) {
							String album = key.substring(0, key.lastIndexOf(".sort"));
							int sort = (Integer)map.get(key);
							boolean reverse = (Boolean)map.get(album + ".sort.reverse");
							// Sort 0 or below only drops the old keys. Sort 1 inverts reverse,
							// sort 3 keeps it, and other values move the sort alone.
							// reverseSortThumbnails is one global key, so the last album processed
							// sets it.
							if (sort > 0) {
								editor.putInt("sortThumbnails" + album, sort);
								if (sort == 1)
									editor.putBoolean("reverseSortThumbnails", !reverse);
								else if (sort == 3)
									editor.putBoolean("reverseSortThumbnails", reverse);
							}
							Bravazo.log("Dana - migrating sort in " + key + " for " + album);
							editor.remove(key);
							editor.remove(album + ".sort.reverse");
						}
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				try {
					String sync = settings.getString("syncAlbums", "");
					if (sync.length() > 0) {
						// StringTokenizer skips empty tokens, so ",," produces nothing.
						StringTokenizer tokenizer = new StringTokenizer(sync, ",");
						while (tokenizer.hasMoreTokens()) {
							String photoSet = tokenizer.nextToken();
							editor.putBoolean("sync" + photoSet, false);
							Bravazo.log("Dana - migrating sync to false for " + photoSet);
						}
					}
					// Removed even when the list was empty.
					editor.remove("syncAlbums");
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
				editor.apply();
			}
			if (!settings.getBoolean("migrated2021July", false)) {
				Editor editor = settings.edit();
				if (SDKHelper.isEnglish())
					editor.putString("units", "imperial");
				else
					editor.putString("units", "metric");
				editor.putBoolean("migrated2021July", true);

				if (settings.getBoolean("slideshowAlbumTitle", false))
					editor.putBoolean("slideshowCaptions", false);
				editor.apply();
				if (settings.getString("weatherLocation", null) == null)
					SnapWeatherOperations.loadDefaultLocation(this);
			}
			try {
				// Values are milliseconds; anything below 30 minutes (1,800,000) is raised to it.
				// A non-numeric value throws, is logged and is left unchanged.
				long rs = Long.valueOf(settings.getString("slideshowRefresh", "90000000"));
				if (rs < 30 * 60 * 1000L) {
					Editor editor = settings.edit();
					editor.putString("slideshowRefresh", "" + (30 * 60 * 1000));
					editor.apply();
				}
			}
			catch (Throwable t) {
				Bravazo.log("", t);
			}

			WhatsNew.show(this, 722, Constants.WHATS_NEW_VERSION);
		}

		// Counts every call except the early return on a first TV launch.
		int uses = settings.getInt("usecount", 0);
		Editor editor = settings.edit();
		uses++;
		editor.putInt("usecount", uses);
		SDKHelper.commit(editor);
	}


	public void showStartWizard() {
		showStartWizard(false);
	}
}
