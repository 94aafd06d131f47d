/*
 * Shows the contents of one album as a grid of thumbnails or as a one-column list, and handles
 * sorting, rating, tag and text filtering, search, multi-select actions, slideshow, video playback
 * and a per-year view of recent photos. Each change to sort or filter state is written to a field
 * or to shared preferences and then triggers a new GetImagesAsyncTask; populate receives the
 * resulting image list and rebuilds the adapter and the empty-state text. A Timer shows a progress
 * dialog only when loading takes longer than 500 ms, and mProgressTimer together with
 * mProgressLock lets populate and stopProgress cancel it first. Multi-select keeps a
 * position-to-boolean map that the share, move and delete actions read through getSelection.
 * Bottom sheets, the options and context menus, permission results and activity results all route
 * into handleOptionSelected, refresh and the background tasks.
 */
package com.bravazo.picfolio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.picfolio.adapters.ListItemAdapter;
import com.bravazo.picfolio.adapters.RatingListAdapter;
import com.bravazo.picfolio.adapters.SharedImageAdapter;
import com.bravazo.picfolio.adapters.ThumbnailListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.RatingFile;
import com.bravazo.picfolio.tasks.ClearCacheTask;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetImagesAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.PreloadVideoTask;
import com.bravazo.picfolio.tasks.RemoveImportAsyncTask;
import com.bravazo.picfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.picfolio.tasks.SendLogsAsyncTask;
import com.bravazo.picfolio.tasks.StartImportGooglePhotosAsyncTask;
import com.bravazo.picfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * scan, setTagFilter and getTagFilter override interface methods. onRequestPermissionsResult
 * handles the request codes 1, 2 and 3 that the save, wallpaper and save-album paths pass to
 * ActivityCompat.requestPermissions.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Built in onCreate from the account extra. When reading the extras throws, onCreate finishes
	 * the activity before any other field is used.
	 */
	private Bravazo m_bravazo = null;
	/**
	 * The album being shown. fillYearHeader and the year buttons replace it with a per-year album,
	 * so its id changes while the activity lives.
	 */
	private SnapAlbum m_snapAlbum = null;
	/**
	 * Assigned only in populate, so it stays null until the first image list arrives; handlers
	 * that touch it check for null first.
	 */
	private GridView m_gridView = null;
	/**
	 * Whichever progress dialog is current, whether shown here or returned by a helper.
	 * stopProgress dismisses it and clears it.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * Adapter position used by the single-image context actions and by the save and wallpaper
	 * permission paths to pick their image.
	 */
	private int m_position = -1;
	/**
	 * Maps image id to star rating as read by RatingFile. It stays null until a rating file is
	 * read successfully.
	 */
	private HashMap<String, Integer> m_ratings = null;
	/**
	 * 0 means no rating filter. Otherwise it holds the value picked in the filter dialog, which
	 * onCreateDialog computes as 5 minus the list position.
	 */
	private int m_ratingFilter = 0;
	/**
	 * Comma-separated tag names. The empty string means no tag filter is active.
	 */
	private String m_tagFilter = "";
	/**
	 * Number of ratings recorded before opening the gallery. onResume compares it with the current
	 * count to decide whether the list must reload.
	 */
	private int m_oldRatingsSize = 0;
	/**
	 * Connection of the most recent media scan, so onPause and onDestroy can close it.
	 */
	private MediaScannerConnection m_scanner = null;
	private boolean m_multipleSelect = false;
	/**
	 * A TreeMap, so getSelection walks the selected positions in ascending order. It is replaced
	 * by a fresh map each time multi-select starts or ends.
	 */
	private Map<Integer, Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
	/**
	 * Held as Object and cast to the appcompat ActionMode where it is finished.
	 */
	private Object m_actionMode = null;
	private boolean m_largeThumbnails = false;
	/**
	 * True means the next select-all action selects every item; handleOptionSelected flips it on
	 * each use so the same menu entry also deselects.
	 */
	private boolean m_selectAll = true;
	private EditText m_searchField = null;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Guards mProgressTimer, which is touched by the timer's posted runnable, populate and
	 * stopProgress.
	 */
	private Object mProgressLock = new Object();
	/**
	 * Non-null only while the delayed progress dialog is still pending; each path that shows or
	 * cancels the dialog sets it back to null.
	 */
	private Timer mProgressTimer;
	/**
	 * Time of the last pause. onResume asks RefreshUtils whether the album was refreshed after
	 * this moment.
	 */
	private long mOnPauseTime = 0;

	/**
	 * Starts from the active tab and turns the service tab into the imported type for imported
	 * albums. In picker mode every service album counts as imported.
	 */
	public int getType() {
		int type = LocalTabHelper.activeTab(this);
		if (type == LocalTabHelper.TYPE_SERVICE) {
			if (!Constants.isPicker()) {
				if (m_snapAlbum != null && m_snapAlbum.isImported()) {
					type = LocalTabHelper.TYPE_IMPORTED;
				}
			} else
				type = LocalTabHelper.TYPE_IMPORTED;
		}
		return type;
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void sortSelected(final int which, boolean force) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = pref.edit();
		// force applies the current choice to every album: all stored sort keys that share the
		// global prefix are removed, and the global sort and reverse values are written in their
		// place.
		if (force) {
			// The reverse flag is read before the removals below, so this album's direction
			// survives as the new global direction.
			boolean save = pref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), false);
			List<String> keys = new ArrayList<>();
			// Keys are collected into a list first, then removed through the editor, rather than
			// removed while iterating over getAll.
			for (String key : pref.getAll().keySet()) {
				if (key.startsWith(LocalTabHelper.sortThumbnailsVariable(this, getType())))
					keys.add(key);
			}
			for (String key : keys)
				editor.remove(key);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, getType()), which);
			editor.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()), save);
		} else {
			// Picking the sort that is already stored toggles the direction, and picking a
			// different sort resets it to not reversed. Example: stored sort 3 not reversed, tap
			// 3, reverse becomes true; tap 1 next, sort becomes 1 with reverse false.
			boolean save = pref.getInt(LocalTabHelper.sortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), SnapAlbum.defaultSort(this)) == which ? !pref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), false) : false;
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), which);
			editor.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), save);
		}
		// apply writes asynchronously, but the in-memory values are updated at once, so
		// fillSortHeader and the reload task below already see the new sort.
		editor.apply();
		fillSortHeader();
		// The cached image list is cleared so the new task sorts afresh instead of reusing the old
		// order.
		m_bravazo.clearImageListCache();
		new GetImagesAsyncTask(this, false, true).execute();
	}

	/**
	 * Sets the arrow on one bottom sheet row: only the row whose sort equals the active sort gets
	 * an icon, and the rest get resource 0, which clears it.
	 */
	public void applySortIndicator(BottomSheetItem item, int which) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// -1 is a sentinel for no per-album choice; the lookup then falls back to the global key
		// and finally to SnapAlbum.defaultSort.
		int sort = pref.getInt(LocalTabHelper.sortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), -1);
		boolean save = pref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), false);
		if (sort == -1) {
			sort = pref.getInt(LocalTabHelper.sortThumbnailsVariable(this, getType()), SnapAlbum.defaultSort(this));
			save = pref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()), false);
		}
		// Sorts 12, 3 and 6 show an up arrow when not reversed; every other sort shows a down
		// arrow when not reversed. Example: sort 1 not reversed shows down, sort 3 reversed shows
		// down.
		if (sort == which) {
			int icon = R.drawable.ic_arrowup;
			if (save)
				icon = reverseIndicator(which) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			else
				icon = reverseIndicator(which) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown;
			item.setImageResource(icon);
		}
		else
			item.setImageResource(0);
	}

	/**
	 * Resolves the active sort the same way as applySortIndicator and writes its label and arrow
	 * into the header.
	 */
	public void fillSortHeader() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = pref.getInt(LocalTabHelper.sortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), -1);
		boolean save = pref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()) + m_snapAlbum.get("id"), false);
		if (sort == -1) {
			sort = pref.getInt(LocalTabHelper.sortThumbnailsVariable(this, getType()), SnapAlbum.defaultSort(this));
			save = pref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, getType()), false);
		}
		ImageView iv = (ImageView) findViewById(R.id.sort_direction);
		TextView tv = (TextView)findViewById(R.id.sort_title);
		tv.setTypeface(null, Typeface.NORMAL);
		// Only sorts 12, 5, 6, 1 and 3 have labels; any other value keeps the text that was
		// already there.
		switch (sort) {
			case 12:
			case 5:
				if (LocalTabHelper.isServicePhotos(this))
					tv.setText(com.bravazo.photos2.R.string.sort_default);
				else
					tv.setText(R.string.date_updated);
				break;
			case 6:
				tv.setText(R.string.type);
				break;
			case 1:
				tv.setText(R.string.date_taken);
				break;
			case 3:
				tv.setText(R.string.name);
				break;
		}
		// The fast-scroll index reads mCurrentSort to build the letter or date label for the top
		// visible item.
		mCurrentSort = sort;
		int icon = R.drawable.ic_arrowup;
		if (save)
			icon = reverseIndicator(sort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
		else
			icon = reverseIndicator(sort) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown;
		iv.setImageResource(icon);
	}

	/**
	 * Wires the header's sort and layout buttons and fills the sort header once from the stored
	 * preferences.
	 */
	public void initHeader() {
		View sortButton = findViewById(R.id.sort_button);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.logEvent("sort_button");
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);
				// On TV the sheet is inset by the calibrate preference plus 2 pixels, and the
				// inner layout gets 8 dp side padding.
				if (SDKHelper.isTV(ThumbnailActivity.this)) {
					int c = 2 + pref.getInt("calibrate", 0);
					bottomLayout.setPadding(c, c, c, c);
					View v = bottomLayout.findViewById(R.id.nested_layout);
					if (v != null)
						v.setPadding(SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0, SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0);
				}
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);
				// Each row calls sortSelected without force, so a tap only changes this album;
				// tapping the active row reverses its direction.
				bottomLayout.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(SnapAlbum.defaultSort(ThumbnailActivity.this), false);
						dialog.dismiss();
					}
				});
				// Imported albums hide the default row; other albums relabel it to date updated
				// when the active tab is not the service photos tab.
				if (m_snapAlbum.isImported())
					bottomLayout.findViewById(R.id.sort_default).setVisibility(View.GONE);
				else {
					if (!LocalTabHelper.isServicePhotos(ThumbnailActivity.this))
						((BottomSheetItem)bottomLayout.findViewById(R.id.sort_default)).setText(getResources().getString(R.string.date_updated));
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_default), SnapAlbum.defaultSort(ThumbnailActivity.this));
				}
				bottomLayout.findViewById(R.id.sort_datetaken).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(1, false);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datetaken), 1);
				bottomLayout.findViewById(R.id.sort_filename).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(3, false);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filename), 3);
				// The file size row is always hidden in this sheet.
				bottomLayout.findViewById(R.id.sort_filesize).setVisibility(View.GONE);
				bottomLayout.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(6, false);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filetype), 6);
				// The apply row reads this album's current sort, falling back to the global sort
				// and then to the default, and passes it with force so it becomes the sort for
				// every album.
				bottomLayout.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int sort = pref.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, getType()) + m_snapAlbum.get("id"), -1);
						if (sort == -1)
							sort = pref.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, getType()), SnapAlbum.defaultSort(ThumbnailActivity.this));
						sortSelected(sort, true);
						dialog.dismiss();
					}
				});
				dialog.setContentView(bottomLayout);
				((BottomSheetBehavior)dialog.getBehavior()).setState(BottomSheetBehavior.STATE_EXPANDED);
				// Focus moves to the first row once the sheet is shown, which gives D-pad users a
				// starting point.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						bottomLayout.findViewById(R.id.sort_default).requestFocus();
					}});
				dialog.show();
			}
		});
		// Switches between the thumbnail grid and the list layout and reloads so populate can
		// build the matching adapter.
		final ImageButton layoutButton = (ImageButton)findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Analytics.logEvent("layout_button");
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean set = LocalTabHelper.isThumbnails(getBaseContext());
				LocalTabHelper.setThumbnails(getBaseContext(), !set);
				new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
				// The icon shows the layout a tap will switch to: the list icon while thumbnails
				// are shown.
				if (LocalTabHelper.isThumbnails(getBaseContext()))
					layoutButton.setImageResource(R.drawable.ic_lists);
				else
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
			}
		});
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if (LocalTabHelper.isThumbnails(getBaseContext()))
			layoutButton.setImageResource(R.drawable.ic_lists);
		else
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		fillSortHeader();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate so that any failure can finish the activity
		// straight after super returns, before the layout is touched.
		boolean finish = false;
		try {
			Intent intent = getIntent();
			Account account = (Account) intent.getSerializableExtra("account");
			m_snapAlbum = (SnapAlbum)intent.getSerializableExtra("album");
			m_bravazo = Bravazo.getInstance(this, account);
		} catch (Throwable t) {
			Bravazo.log("", t);
			finish = true;
		}
		super.onCreate(savedInstanceState);
		if (finish) {
			finish();
			return;
		}

		final String loading = getResources().getString(R.string.app_name);
		final String loadphotos = getResources().getString(R.string.loading);

		// mProgressTimer is a new field at this point; a timer named progresstimer is then
		// scheduled to show the loading dialog after 500 ms.
		if (mProgressTimer != null)
			mProgressTimer.cancel();
		mProgressTimer = new Timer("progresstimer");
		mProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Timer.cancel does not stop a run that has already started, and the
						// posted runnable may still arrive after populate or stopProgress
						// cancelled the timer. The null check under the lock keeps the dialog from
						// showing once loading has ended.
						synchronized (mProgressLock) {
							if (mProgressTimer != null) {
								m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, loading, loadphotos, true, false);
								mProgressTimer.cancel();
								mProgressTimer = null;
							}
						}
					}
				});
			}
		}, 500);

		// Contact albums are titled with the user name, search albums with a fixed word, and all
		// others with the album title.
		if (m_snapAlbum.isContact()) {
			String userName = (String)m_snapAlbum.get("name");
			if (userName != null)
				setTitle(userName);
		}
		else if (m_snapAlbum.isSearch())
			setTitle("Search");
		else
			setTitle((String)m_snapAlbum.get("title"));

		SDKHelper.setPrivateWindow(this);

		setContentView(R.layout.thumbnails);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		SDKHelper.homeUp(this);

		SDKHelper.enableOverflowMenu(this);

		// initHeader calls fillSortHeader, which reads getType and m_snapAlbum, so it must run
		// after m_snapAlbum is set and the layout is inflated.
		initHeader();

		Toolbar toolbar = (Toolbar)findViewById(R.id.actionbar);
		if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this)) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(4);
			toolbar.setContentInsetsAbsolute(4, 4);
			toolbar.setTitleTextAppearance(this, R.style.SmallTitleTextAppearance);
		}

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Picker and migrated service albums cannot be refreshed this way, so the pull
				// gesture only clears its spinner.
				if (PhotoUtils.isService(m_snapAlbum.m_data) && (Constants.isPicker() || m_bravazo.getAccount().isMigratedToPicker())) {
					mSwipeLayout.setRefreshing(false);
					return;
				}
				// The image cache is cleared before refresh so that the reloaded list does not
				// reuse stale entries.
				m_bravazo.getImageCache().clear();
				refresh();
			}
		});
		final GridView grid = (GridView) findViewById(R.id.grid);
		enableFastScroll(grid);
		// On TV the grid moves by D-pad selection rather than scrolling, so selection changes
		// drive both the index label and prefetching.
		if (SDKHelper.isTV(this)) {
			grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					if (RemoteConfig.bool("show_index_on_scroll"))
						showFastScrollPosition();
					// Prefetching starts from the last visible position; prefetch itself decides
					// whether enough has changed to queue more.
					prefetch(grid, grid.getLastVisiblePosition());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (RemoteConfig.bool("show_index_on_scroll"))
						showFastScrollPosition();
				}
			});
		}

		ImageButton b = (ImageButton)findViewById(R.id.uploadbutton);
		b.setImageResource(R.drawable.ic_add_black_24dp);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An open multi-select action mode is closed first so that upload does not start
				// with a selection still showing.
				if (isMultiselect()) {
					((ActionMode)m_actionMode).finish();
					disableMultiselect();
				}
				Analytics.logTrialAction(ThumbnailActivity.this, "upload");
				SharedPreferences.Editor edit = pref.edit();
				String admin = pref.getString("currentUser", null);
				// The target album id is stored under a key suffixed with the current user, or
				// with nothing when no user is set, for the uploader to read.
				edit.putString("UploadGallery" + (admin == null ? "" : admin), (String)m_snapAlbum.get("id"));
				edit.apply();
				Intent intent = new Intent(ThumbnailActivity.this, UploaderActivity.class);
				intent.putExtra("pickPhotos", true);
				startActivityForResult(intent, 202);
			}
		});

		// A missing isWriteable value counts as not writeable.
		boolean isWriteable = m_snapAlbum.get("isWriteable") == null ? false : ((Boolean)m_snapAlbum.get("isWriteable")).booleanValue();
		// The upload button is hidden for network or local tabs, on TV, for other albums,
		// read-only albums, the readonly preference and picker or migrated accounts.
		if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || !isWriteable || pref.getBoolean("readonly", false) || Constants.isPicker() || m_bravazo.getAccount().isMigratedToPicker())
			b.setVisibility(View.GONE);

		// For picker or migrated accounts the same button starts an import instead, and it is
		// shown again unless a network or local tab is active, overriding the hiding above.
		if (!SDKHelper.isTV(this) && m_bravazo != null && m_bravazo.getAccount() != null) {
			Account account = m_bravazo.getAccount();
			if (Constants.isPicker() || (account != null && account.isMigratedToPicker())) {
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startGooglePhotosImport();
					}
				});
				if (!PhotoUtils.isNetworkOrLocalActive(this))
					b.setVisibility(View.VISIBLE);
			}
		}

		// Ratings are read before the first load so that rating filters and stars can use them.
		readRatings();

		// Rating and tag filters survive a configuration change through the object returned by
		// onRetainCustomNonConfigurationInstance.
		final LastConfiguration last = (LastConfiguration) getLastCustomNonConfigurationInstance();

		if (last != null) {
			m_ratingFilter = last.m_ratingFilter;
			m_tagFilter = last.m_tagFilter;
		}

		// A search opens a new instance of this activity over a synthetic album whose id and path
		// are SEARCH followed by the URL-encoded query.
		final Button searchButton = (Button)findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				String search = m_searchField.getText().toString();
				SnapAlbum a = new SnapAlbum();
				a.put("search", true);
				a.put("id", "SEARCH" + Uri.encode(search));
				a.put("path", "SEARCH" + Uri.encode(search));
				final Intent intent = new Intent();
				intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("album", a);
				startActivityForResult(intent, 202);
			}
		});
		m_searchField = (EditText)findViewById(R.id.searchField);
		// Filters the current adapter while the user types. Only ListItemAdapter and
		// SharedImageAdapter support filtering; a ThumbnailListAdapter is left unchanged.
		m_searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void afterTextChanged(Editable editable) {
				String filter = editable.toString();
				if (m_gridView != null) {
					if (m_gridView.getAdapter() instanceof ListItemAdapter)
						((ListItemAdapter)m_gridView.getAdapter()).filter(filter);
					else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
						((SharedImageAdapter)m_gridView.getAdapter()).filter(filter);
				}
			}
		});
		m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String search = m_searchField.getText().toString().trim();
				// Blank input and actions other than the IME search key return false, so the
				// keyboard keeps its default handling.
				if (!search.equals("")) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						searchButton.callOnClick();
						// onSearch toggles the search bar; here it is open, so the call closes it
						// and resets the rating filter before the field and filter are cleared.
						onSearch();
						if (m_gridView != null) {
							m_searchField.setText("");
							if (m_gridView.getAdapter() instanceof ListItemAdapter)
								((ListItemAdapter)m_gridView.getAdapter()).filter("");
							else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
								((SharedImageAdapter)m_gridView.getAdapter()).filter("");
						}
						return true;
					}
				}
				return false;
			}
		});
		// The clear button empties the field and the adapter filter but leaves the search bar
		// open.
		final ImageButton cb = (ImageButton)findViewById(R.id.clearsearch);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (m_gridView != null) {
					m_searchField.setText("");
					if (m_gridView.getAdapter() instanceof ListItemAdapter)
						((ListItemAdapter)m_gridView.getAdapter()).filter("");
					else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
						((SharedImageAdapter)m_gridView.getAdapter()).filter("");
				}
			}
		});
		// When focus moves to the clear button the soft keyboard is hidden.
		cb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		// The star button opens the same rating dialog as the filter menu item.
		final ImageButton fb = (ImageButton)findViewById(R.id.ratingFilter);
		fb.setVisibility(View.VISIBLE);
		fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				handleOptionSelected(R.id.filter);
			}
		});

		if (!SDKHelper.isTV(this))
			cb.setBackgroundDrawable(null);

		// The keyboard stays hidden on entry even though the search field exists in the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Recent albums with the year view enabled start in per-year mode, unless the session flag
		// recents_override is set; all other albums load directly.
		if (RemoteConfig.bool("recent_by_year") && m_snapAlbum != null && m_snapAlbum.isRecent() && !SDKHelper.getSessionBoolean(this, "recents_override", false))
			fillYearHeader();
		else
			new GetImagesAsyncTask(this, false, false).execute();
	}

	/**
	 * Builds the year buttons, switches m_snapAlbum to the newest year's album and loads it.
	 * Tapping a year repeats this for that year.
	 */
	public void fillYearHeader() {
		m_snapAlbum = SnapAlbumOperations.getRecentYear(ThumbnailActivity.this, addYears(this, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each year button carries its year as its tag; the click listener turns it into
				// that year's album.
				int year = (Integer)view.getTag();
				m_snapAlbum = SnapAlbumOperations.getRecentYear(ThumbnailActivity.this, year);
				Intent inte = getIntent();
				// The stored selection is reset to 0 so the new year's grid starts at the top
				// instead of the old scroll position.
				if (inte != null)
					inte.putExtra("selection", 0);
				findViewById(R.id.emptyfolder).setVisibility(View.GONE);
				fillSortHeader();
				String loadphotos = getResources().getString(R.string.loading);
				// The dialog is shown straight away here rather than through the delayed timer
				// that onCreate uses.
				m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, null, loadphotos, true, false);
				new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
			}
		}));
		findViewById(R.id.emptyfolder).setVisibility(View.GONE);
		fillSortHeader();
		new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
	}

	/**
	 * Computes the square cell size from the screen width and device type, applies it to the grid
	 * and returns it for the thumbnail adapter.
	 */
	private int applyThumbnailSize() {
		// In multi-window mode onAttachedToWindow is called again 100 ms later, on a new Handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		final int PADDING = 2;
	    // The width excludes the calibrate inset, which onResume applies as padding on both sides.
	    int width = metrics.widthPixels - (pref.getInt("calibrate", 0)*2);
		final int DENSITY = 120;
		// Each multiN is the width left for N columns after N-1 gaps of PADDING pixels. Example:
		// width 1080 gives multi3 = 1076 and multi5 = 1072.
		final int multi3 = width - (PADDING * 2);
		final int multi4 = width - (PADDING * 3);
		final int multi5 = width - (PADDING * 4);
		final int multi7 = width - (PADDING * 6);
		int SIZE = 100;
		// TV uses 7 columns, or 4 in portrait when the WINDOWS constant is set; with that constant
		// in landscape the 7-column size is computed inline.
		if (SDKHelper.isTV(this)) {
			if (Constants.WINDOWS) {
				if (metrics.widthPixels > metrics.heightPixels)
					SIZE = (width - PADDING * 6) / 7;
				else
					SIZE = multi4 / 4;
			}
			else
				SIZE = multi7 / 7;
		}
		else if (SDKHelper.isTablet(this)){
			// Landscape tablets use 7 columns when each would be wider than DENSITY pixels, else
			// 6. Example: width 2560 gives multi7 2548, and 2548 / 120 = 21 > 7, so SIZE = 364.
			if (metrics.widthPixels > metrics.heightPixels) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
					SIZE = multi4 / 4;
				else {
					if (multi7 / DENSITY > 7)
						SIZE = multi7 / 7;
					else
						SIZE = (width - (PADDING * 5)) / 6;
				}
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
					SIZE = multi3/3;
				else {
					// Portrait tablets use 5 columns when cells stay wider than DENSITY pixels,
					// else 4; multi-window uses 3.
					if (multi5 / DENSITY > 5)
						SIZE = multi5 / 5;
					else
						SIZE = multi4 / 4;
				}
			}
		}
		else  {
			// Phones use 5 columns in landscape, and 3 in portrait or multi-window. Example: width
			// 1080 portrait gives SIZE 1076 / 3 = 358.
			if (metrics.widthPixels > metrics.heightPixels) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
					SIZE = multi3/3;
				else
					SIZE = multi5 / 5;
			}
			else
				SIZE = multi3/3;
		}
		// Columns are width divided by SIZE with no allowance for the spacing. Example: 1080 / 358
		// = 3, and 3 cells plus 2 gaps take 1078 pixels.
		final int columns = width / SIZE;
		m_gridView.setHorizontalSpacing(PADDING);
		m_gridView.setVerticalSpacing(PADDING);
		m_gridView.setColumnWidth(SIZE);
		m_gridView.setNumColumns(columns);
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		return SIZE;
	}

	/**
	 * Rebuilds the grid from an image list: it cancels the pending progress timer, sizes cells,
	 * picks the adapter, sets the empty text, may start a background refresh and wires item
	 * clicks.
	 */
	public void populate(List<SnapImage> images) {

		// Data has arrived, so the delayed progress dialog is no longer needed; the timer is
		// cancelled under the same lock its runnable checks.
		synchronized (mProgressLock) {
			try {
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			} catch (Throwable t) {};
		}

		m_gridView  = (GridView)findViewById(R.id.grid);
		// applyThumbnailSize always runs so the thumbnail adapter gets a cell size; list mode then
		// overrides the columns below.
		int SIZE = applyThumbnailSize();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean thumbnails = LocalTabHelper.isThumbnails(this);
		// List mode uses one stretched column with 2-pixel row spacing.
		if (!thumbnails) {
			m_gridView.setVerticalSpacing(2);
			m_gridView.setNumColumns(1);
			m_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}

		// ListItemAdapter takes an array copy of the list, while ThumbnailListAdapter takes the
		// list itself together with the cell size.
		if (!thumbnails) {
			SnapImage arrayImages[] = new SnapImage[images.size()];
			images.toArray(arrayImages);
			m_gridView.setAdapter(new ListItemAdapter(this, m_bravazo, m_snapAlbum, arrayImages));
		}
		else {
			m_gridView.setAdapter(new ThumbnailListAdapter(this, images, SIZE));
		}
		
		// With no images the empty view shows a message picked by album kind; imported albums get
		// a tappable link that starts an import.
		if (images.size() == 0) {
			findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
			String message = getResources().getString(R.string.photosempty);
			if (getSmugAlbum() != null && getSmugAlbum().isImported()) {
				String prefix = getResources().getString(com.bravazo.photos2.R.string.no_photos_imported) + "\n\n";
				String link = getResources().getString(com.bravazo.photos2.R.string.import_google_photos);
				// The ClickableSpan covers only the link text after the prefix; LinkMovementMethod
				// is what makes the span respond to taps.
				SpannableString content = new SpannableString(prefix + link);
				content.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						startGooglePhotosImport();
					}
				}, prefix.length(), prefix.length() + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView)findViewById(R.id.emptyfolder)).setText(content);
				((TextView)findViewById(R.id.emptyfolder)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				// The RECENT album and per-year albums replace the generic empty message with
				// their own.
				if(getSmugAlbum() != null && "RECENT".equals(getSmugAlbum().get("id")))
					message = getResources().getString(R.string.empty_starting_folder_root);
				if (getSmugAlbum() != null && getSmugAlbum().isYear()) {
					String year = getResources().getString(com.bravazo.photos2.R.string.year_no_photos) + "\n\n" + getResources().getString(com.bravazo.photos2.R.string.google_slow_refresh);
					message = year;
				}
				((TextView) findViewById(R.id.emptyfolder)).setText(message);
			}
		}
		else
			findViewById(R.id.emptyfolder).setVisibility(View.GONE);
		// A background refresh runs only for imported or local albums, or while connected, and
		// only when RefreshUtils allows it for this album and item count.
		if ((m_snapAlbum.isImported() || PhotoUtils.isLocalType(m_snapAlbum.m_data) || SDKHelper.isConnected(this)) && RefreshUtils.shouldBackgroundRefresh(this, (String)m_snapAlbum.get("id"), images.size())) {
			// The refresh is recorded before the task starts, so RefreshUtils can take it into
			// account on the next call.
			RefreshUtils.doingBackgroundRefresh(this, (String)m_snapAlbum.get("id"));
			new GetImagesAsyncTask(this, images).execute();
		}
		// Registering the grid for a context menu lets a long press reach onCreateContextMenu,
		// which starts multi-select.
		registerForContextMenu(m_gridView);
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// In multi-select a tap toggles the item, redraws only that cell and refreshes the
				// action mode title and items.
				if (isMultiselect()) {
					setSelected(position, !isSelected(position));
					updateView(position);
					SDKHelper.invalidateActionMode(m_actionMode);
				}
				else {
					// Pending thumbnail loads are restarted before leaving this screen for a
					// folder or the gallery.
					ThumbBaseAsyncTask.restart();
					SMBThumbBaseAsyncTask.restart();
					SnapImage image = (SnapImage)m_gridView.getAdapter().getItem(position);
					// Folder items open another instance of this activity for the sub-album, with
					// a clip-reveal animation on API 23 and later and a scale-up animation before
					// that.
					if (image != null && "folder".equals(image.get("type"))) {
						SnapAlbum album = image.toAlbum();
						Intent intent = new Intent();
						intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
						intent.putExtra("album", album);
						intent.putExtra("account", m_bravazo.getAccount());
						ActivityOptions options = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							options = ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight());
							Bundle bundle = options.toBundle();
							startActivityFromChild(ThumbnailActivity.this, intent, 202, bundle);
						}
						else {
							options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
							Bundle bundle = options.toBundle();
							startActivityFromChild(ThumbnailActivity.this, intent, 202, bundle);
						}
					}
					else {
						// With video autoplay on, a video tap plays directly instead of opening
						// the gallery.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ThumbnailActivity.this);
						boolean autoRun = pref.getBoolean("videoAutoPlay", false);
						if (autoRun) {
							final GridView grid = (GridView) findViewById(R.id.grid);
							if (image != null && "video".equals((String) image.get("type"))) {
								if (PhotoUtils.isLocal(image.m_data)) {
									playVideo("local", image);
								} else {
									String basePath = SDKHelper.getDataDirectoryProperty(ThumbnailActivity.this);
									String path = (String) getSmugAlbum().get("id");
									// The offline copy lives at data dir + storage location + "."
									// + album id + "/." + image id + "/" + conformed file name +
									// ".offline.mp4".
									File localDir = new File(basePath + SDKHelper.getStorageLocation(ThumbnailActivity.this, getSmugAlbum().isImported()) + "." + path + File.separator + "." + image.get("id") + File.separator);
									File localFile = null;
									String fileName = PhotoUtils.conformFilename(image.getFileName("image"), image.m_data, false);
									String localName = fileName + ".offline.mp4";
									localFile = new File(localDir, localName);

									// check to see if downloaded image exists...use it if it does
									final String localFilePath = localFile.getAbsolutePath();
									// Imported videos play from that path whether or not the file
									// exists; other videos use it only when it exists and nothing
									// is casting, otherwise PlayVideoTask fetches the video behind
									// a progress dialog.
									if (image.isImported()) {
										playVideo(localFilePath, image);
									}
									else if (!isCasting() && new File(localFilePath).exists()) {
										Bravazo.log("Alex - playing local video: " + localFilePath);
										playVideo(localFilePath, image);
									} else {
										setProgress(MyProgressDialog.show(ThumbnailActivity.this, "Playing", "Playing video...", true, false));
										new PlayVideoTask(ThumbnailActivity.this, image).execute();
									}
								}
								// Returning here skips the gallery launch below for every video
								// handled by autoplay.
								return;
							}
						}

						m_bravazo.cleanup();
						// The ratings count is remembered so that onResume can reload when ratings
						// changed in the gallery.
						if (m_ratings != null)
							m_oldRatingsSize = m_ratings.size();
						else
							m_oldRatingsSize = 0;

						// When enabled remotely, a tapped video starts preloading before the
						// gallery opens, on WiFi or, if allowed, on any connection, and never
						// while casting; any error is ignored.
						if (RemoteConfig.bool("video_preload_on_tap")) {
							try {
								if ((RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(ThumbnailActivity.this)) || SDKHelper.isWIFI(ThumbnailActivity.this)) {
									if (!CastActivity.isCasting()) {
										final GridView grid = (GridView) findViewById(R.id.grid);
										if (grid != null && image != null && "video".equals((String) image.get("type"))) {
											Bravazo.log("Thumbnail running PreloadVideoTask");
											new PreloadVideoTask(ThumbnailActivity.this, image).execute();
										}
									}
								}
							} catch (Throwable t) {}
						}

						// The gallery receives the tapped position together with the rating, tag
						// and text filters, so it can show the same filtered list.
						Intent intent = new Intent();
						intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
						intent.putExtra("account", getBravazo().getAccount());
						intent.putExtra("album", getSmugAlbum());
						intent.putExtra("selection", position);
						intent.putExtra("filter", getRatingFilter());
						intent.putExtra("tagFilter", getTagFilter());
						ListAdapter adapter = m_gridView.getAdapter();
						if (adapter instanceof ListItemAdapter)
							intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
						else if (adapter instanceof SharedImageAdapter) {
							intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
						}
						startActivityFromChild(ThumbnailActivity.this, intent, 202);
					}
				}
			}
		});
		
		// Restores the scroll position that onPause stored; 0 and positions outside the new list
		// are ignored.
		int selection = getIntent().getIntExtra("selection", 0);
		if (selection > 0 && selection < m_gridView.getCount())
			m_gridView.setSelection(selection);

		checkDialog();
	}

	/**
	 * Redraws one cell's checkmark without rebuilding the adapter. Cells that are off screen
	 * return null from getChildAt and are skipped, since they redraw from the map when bound.
	 */
	private void updateView(int position) {
		GridView grid = (GridView) findViewById(R.id.grid);
		View v = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// Each cell's tag is an ImageView whose own tag is the ViewHolder holding the check box.
		if (v != null && v.getTag() != null) {
			if (isSelected(position)) {
				((ViewHolder)((ImageView)v.getTag()).getTag()).m_checkBox.setImageResource(R.drawable.ic_checkmark);
				((ViewHolder)((ImageView)v.getTag()).getTag()).m_checkBox.setVisibility(View.VISIBLE);
			}
			else {
				((ViewHolder)((ImageView)v.getTag()).getTag()).m_checkBox.setImageDrawable(null);
				((ViewHolder)((ImageView)v.getTag()).getTag()).m_checkBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * After a load, empty contact and search albums show a dialog that can close the screen; an
	 * empty album of any other kind shows nothing. When the grid is missing or not empty the
	 * review prompt helper runs instead.
	 */
	public void checkDialog() {
		checkTrial();
		try {
			if (m_gridView != null && m_gridView.getCount() == 0) {
				if (m_snapAlbum.isContact()) {
					MaterialDialog dialog = new MaterialDialog.Builder(this)
							.title(R.string.app_name)
							.content("This contact does not have any public photos.")
							.positiveText(R.string.dialog_ok).positiveFocus(true)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									finish();
								}
							})
							.negativeText(R.string.menu_refresh)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									refresh();
								}
							}).build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();

				} else if (m_snapAlbum.isSearch()) {
					MaterialDialog dialog = new MaterialDialog.Builder(this)
							.title(R.string.app_name)
							.content(R.string.search_empty)
							.positiveText(R.string.dialog_ok).positiveFocus(true)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									finish();
								}
							}).build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();
				}
			} else
				ReviewUtils.listThumbnails(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
		}
		catch(Throwable t) {
			Bravazo.log("", t);
		}
	}

	/**
	 * Migrated accounts import into the current album by passing its id and title; other accounts
	 * pass null for both.
	 */
	public void startGooglePhotosImport() {
		m_progressDialog = MyProgressDialog.show(this, null, getString(com.bravazo.photos2.R.string.starting_import), true, false);
		String id = (String)m_snapAlbum.get("id");
		String title = (String)m_snapAlbum.get("title");
		if (m_bravazo.getAccount().isMigratedToPicker())
			new StartImportGooglePhotosAsyncTask(ThumbnailActivity.this, m_bravazo, id, title).execute();
		else
			new StartImportGooglePhotosAsyncTask(ThumbnailActivity.this, m_bravazo, null, null).execute();
	}

	/**
	 * Shows a banner with the remaining trial days, a trial-expired banner when there is no
	 * entitlement, or hides the banner. After any visibility change the header sizes are
	 * recalculated once layout completes.
	 */
	public void checkTrial() {
		final View layout = (View)findViewById(R.id.trial_layout);
		if (IAP.isTrial(this)) {
			String trialDays = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.trialdays_tv) : getResources().getString(com.bravazo.photos2.R.string.trialdays_phone);
			long time = IAP.trialRemaining(this);
			// One day is added so a partial day still counts. Example: 36 hours left gives 1 + 1 =
			// 2 days, and 0 ms left gives 1.
			long days = TimeUnit.MILLISECONDS.toDays(time) + 1;
			TextView tv = (TextView)findViewById(R.id.trial_text);
			tv.setText(String.format(trialDays, days));

			// Listeners are attached only when the banner changes from hidden to shown, so
			// repeated calls from onResume do not stack them.
			if (layout.getVisibility() != View.VISIBLE) {
				layout.setVisibility(View.VISIBLE);
				if (m_gridView != null)
					m_gridView.setNextFocusUpId(R.id.trial_layout);
				// Tapping the banner opens the purchase screen.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IAP.show(ThumbnailActivity.this);
					}
				});

				// The global layout listener removes itself on its first call, so it recalculates
				// the header sizes only once.
				ViewTreeObserver observer = layout.getViewTreeObserver();
				if (observer.isAlive()) {
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver observer = layout.getViewTreeObserver();
							observer.removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}

			}
		} else if (!IAP.isEntitled(this)) {
			TextView tv = (TextView)findViewById(R.id.trial_text);
			tv.setText(SDKHelper.isTV(this) ? com.bravazo.photos2.R.string.trialexpired_tv : com.bravazo.photos2.R.string.trialexpired_phone);

			if (layout.getVisibility() != View.VISIBLE) {
				layout.setVisibility(View.VISIBLE);
				if (m_gridView != null)
					m_gridView.setNextFocusUpId(R.id.trial_layout);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IAP.show(ThumbnailActivity.this);
					}
				});
				ViewTreeObserver observer = layout.getViewTreeObserver();
				if (observer.isAlive()) {
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver observer = layout.getViewTreeObserver();
							observer.removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		} else {
			// With an entitlement the banner is hidden, and the header is recalculated once after
			// the next layout.
			if (layout.getVisibility() != View.GONE) {
				layout.setVisibility(View.GONE);
				ViewTreeObserver observer = layout.getViewTreeObserver();
				if (observer.isAlive()) {
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver observer = layout.getViewTreeObserver();
							observer.removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
	}

	public GridView getGridView() {
		return m_gridView;
	}

	public Bravazo getBravazo() {
		return m_bravazo;
	}

	public SnapAlbum getSmugAlbum() {
		return m_snapAlbum;
	}

	@Override
	public void onBackPressed() {
		final GridView grid = getGridView();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// On TV with scrollToTop set, a back press made more than a remotely configured time after
		// resume while the selection is at index 21 or later jumps to the top instead of leaving.
		if (SDKHelper.isTV(this) && pref.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && (grid != null && grid.getSelectedItemPosition() >= 21)) {
			grid.setSelection(0);
			return;
		}
		// An open search bar is closed first; only the next back press cancels pending thumbnail
		// work and leaves.
		final View searchLayout = (View)findViewById(R.id.search_layout);
		if (searchLayout.getVisibility() == View.VISIBLE)
			onSearch(true);
		else {
			cancelTasks();
			super.onBackPressed();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	/**
	 * Opens the search bar when it is hidden and closes it when it is shown.
	 */
	private void onSearch() {
		onSearch(false);
	}

	/**
	 * When forceClose is true a hidden search bar stays hidden, so the back key can only close it.
	 */
	private void onSearch(boolean forceClose) {
		final View searchLayout = (View)findViewById(R.id.search_layout);
		final View sortLayout = (View)findViewById(R.id.sort_layout);
		// Closing resets the rating filter, empties the field and its filter, hides the keyboard
		// and shows the sort header again.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
			if (m_gridView != null) {
				resetRatingFilter();
				m_searchField.setText("");
				if (m_gridView.getAdapter() instanceof ListItemAdapter)
					((ListItemAdapter)m_gridView.getAdapter()).filter("");
				else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
					((SharedImageAdapter)m_gridView.getAdapter()).filter("");
			}
			hideKeyboard();
			sortLayout.setVisibility(View.VISIBLE);
			// The header changes height, so its sizes are recalculated once after the next layout.
			ViewTreeObserver observer = sortLayout.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver observer = sortLayout.getViewTreeObserver();
						observer.removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
		else if (!forceClose) {
			// Opening swaps the sort header for the search bar, focuses the field and shows the
			// keyboard.
			sortLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.searchField).requestFocus();
			showKeyboard(m_searchField);
			ViewTreeObserver observer = searchLayout.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver observer = searchLayout.getViewTreeObserver();
						observer.removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}

	}

	/**
	 * Cancels a pending delayed dialog, then dismisses the current one and stops the swipe
	 * spinner.
	 */
	public void stopProgress() {
		synchronized (mProgressLock) {
			try {
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			} catch (Throwable t) {};
		}
		// The spinner is only stopped when a dialog was present; dismiss errors are printed, and
		// the field is cleared either way.
		if (m_progressDialog != null) {
			try {
				mSwipeLayout.setRefreshing(false);
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	/**
	 * Lets tasks and helpers register the dialog they opened so that stopProgress can dismiss it.
	 */
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause() {
		Bravazo.log("ThumbnailActivity onPause");

		// Dialogs are dismissed on pause so none is left attached to a hidden window.
		stopProgress();

		GridView grid = (GridView) findViewById(R.id.grid);
		if (grid != null) {
			int index = grid.getFirstVisiblePosition();
			// The first visible position is stored in the intent so that populate can restore it
			// after a reload or a recreate.
			getIntent().putExtra("selection", index);
		}
		// The last scan connection is closed on pause.
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}

		// Pending prefetch work is restarted through Prefetcher on every pause.
		Prefetcher.restartThumbnails(this);
		mOnPauseTime = System.currentTimeMillis();

		super.onPause();
	}

	/**
	 * Stops the adapter's own loads and restarts the shared thumbnail task queues.
	 */
	public void cancelTasks() {
		GridView grid = (GridView) findViewById(R.id.grid);
		if (grid != null && grid.getAdapter() != null) {
			// Any adapter that is not a ListItemAdapter is cast to ThumbnailListAdapter.
			if (grid.getAdapter() instanceof ListItemAdapter)
				((ListItemAdapter) grid.getAdapter()).cancel();
			else
				((ThumbnailListAdapter) grid.getAdapter()).cancel();
		}
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the adapter from its current images so that column count and cell size match
		// the new screen size.
		if (m_gridView != null) {
			List<SnapImage> images = null;
			if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
				images = ((ThumbnailListAdapter)m_gridView.getAdapter()).getImages();
			else if (m_gridView.getAdapter() instanceof ListItemAdapter)
				images = Arrays.asList(((ListItemAdapter)m_gridView.getAdapter()).getImages());
			if (images != null)
				populate(images);
		}
	}

	@Override
	protected void onResume() {
		Bravazo.log("ThumbnailActivity onResume");

		// Ratings are re-read because the gallery or editor may have changed them.
		readRatings();
		// Static video state is cleared so that a stale player or gallery reference does not carry
		// over to this screen.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
		ExoUtils.clearPreloads();

		// onBackPressed compares against this timestamp.
		mLastResume = System.currentTimeMillis();

		checkTrial();

		boolean refreshed = false;
		if (m_snapAlbum != null && mOnPauseTime > 0)
			refreshed = RefreshUtils.hasRefreshedSince(this, mOnPauseTime, (String)m_snapAlbum.get("id"));

		// The list reloads when the album refreshed during the pause or when the number of ratings
		// changed while an adapter exists.
		if (refreshed || (m_ratings != null && m_ratings.size() != m_oldRatingsSize && (m_gridView != null && m_gridView.getAdapter() != null))) {
			new GetImagesAsyncTask(this, false, true).execute();
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean doSwipe = pref.getBoolean("swipeToRefresh", true);
		mSwipeLayout.setEnabled(doSwipe);
		// Padding follows the calibrate preference, with 8 dp extra at the top on TV.
		View v = findViewById(R.id.mainLayout);
		if (v != null) {
			int padding = pref.getInt("calibrate", 0);
			int extraTop = 0;
			if (SDKHelper.isTV(this))
				extraTop = SDKHelper.scaleToDPI(this, 8);
			v.setPadding(padding, padding+ extraTop, padding, padding);
		}

		super.onResume();
		invalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		// Adapter loads and task queues are cancelled before the activity goes away, and the last
		// scan connection is closed.
		cancelTasks();
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Filter state is retained only when a filter is active; otherwise the superclass result
		// is returned.
		if (m_ratingFilter > 0 || m_tagFilter.length() > 0) {
			LastConfiguration last = new LastConfiguration();
			last.m_ratingFilter = m_ratingFilter;
			last.m_tagFilter = m_tagFilter;
			return last;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Carries the rating and tag filters across a configuration change.
	 */
	public class LastConfiguration {
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A long press starts multi-select instead of showing a menu; it does nothing on TV or
		// when multi-select is already on.
		if (isMultiselect() || SDKHelper.isTV(this))
			return;
		enableMultiselect();
		m_actionMode = SDKHelper.startActionMode(this);
		// The pressed item is selected straight away, so the action mode opens with one item
		// checked.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			if (position >= 0) {
				setSelected(position, true);						
				updateView(position);
				SDKHelper.invalidateActionMode(m_actionMode);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		SnapImage image = null;
		GridView view = null;
		// Each single-image action reads the image at m_position from the grid adapter and hands
		// it to a helper; helpers that return a dialog have it stored as the current progress
		// dialog.
		switch (item.getItemId()) {
			case R.id.wallpaper:
			{
				onSetWallpaper();
				return true;
			}
			// Deletion goes through the shared helper, which receives the image id and the image
			// object.
			case R.id.delete:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				ImageContextMenu.delete(this, m_bravazo, m_snapAlbum, (String)image.get("id"), image);
				return true;
			}
			case R.id.save:
			{
				onSave();
				return true;
			}
			// Move uses the same list-based helper as multi-select, with a one-item list.
			case R.id.move:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				List<SnapImage> images = new ArrayList<SnapImage>(1);
				images.add(image);
				ImageContextMenu.move(this, m_bravazo, m_snapAlbum, images);
				return true;
			}
			case R.id.details:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, image);
				return true;
			}
			case R.id.comments:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, m_snapAlbum, image);
				return true;
			}
			case R.id.send:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
				return true;
			}
			case R.id.sendurl:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
				return true;
			}
			// Caption edits return with request code 204, which onActivityResult answers with a
			// refresh.
			case R.id.editcaption:
			{
				view = (GridView)findViewById(R.id.grid);
				image = (SnapImage)view.getAdapter().getItem(m_position);
				Intent editor = new Intent();
				editor.setClass(this, EditActivity.class);
				editor.putExtra("account", m_bravazo.getAccount());
				editor.putExtra("album", m_snapAlbum);
				editor.putExtra("image", image);
				startActivityForResult(editor, 204);
				return true;
			}
			// The map screen takes an array of images, here with one element.
			case R.id.showmap:
			{
				SnapImage[] images = new SnapImage[1];
				images[0] = (SnapImage)((GridView)findViewById(R.id.grid)).getAdapter().getItem(m_position);
				Intent intent = new Intent(this, GoogleMapActivity.class);
				intent.putExtra("image", images);
				intent.putExtra("album", m_snapAlbum);
				intent.putExtra("account", m_bravazo.getAccount());
				startActivity(intent);
				return true;
			}
			// Opens the owner's stream: the user id is the text between "/user/" and "/albumid/"
			// in the image's User value. Example: ".../user/abc/albumid/9" gives "abc".
			case R.id.viewstream:
			{
				Intent intent = new Intent();
				intent.setClass(this, SelectAlbumActivity.class);
				SnapAlbum album = new SnapAlbum();
				album.put("contact", true);
				SnapImage imageH = (SnapImage)((GridView)findViewById(R.id.grid)).getAdapter().getItem(m_position);
				album.put("name", imageH.get("username"));
				String url = (String)imageH.get("User");
				int left = url.indexOf("/user/");
				int right = url.indexOf("/albumid/", left);
				// When either marker is missing, nothing is launched but the item still counts as
				// handled.
				if (left != -1 && right != -1) {
					album.put("id", url.substring(left + "/user/".length(), right));
					intent.putExtra("contactAlbum", album);
					startActivity(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted first result continues the action; a denial does nothing.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onSavePermission();
		}
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onSetWallpaperPermission();
		}
		if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onSaveAlbumPermission();
		}
	}

	/**
	 * Sets the wallpaper at once when the permission is held, otherwise asks for it with code 2.
	 */
	public void onSetWallpaper() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
			onSetWallpaperPermission();
		}
		else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
		}
	}

	/**
	 * Reached directly or from the permission result; uses the image at m_position.
	 */
	public void onSetWallpaperPermission() {
		SnapImage image = (SnapImage)((GridView)findViewById(R.id.grid)).getAdapter().getItem(m_position);
		m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
	}

	public void onSave() {
		// Storage permission is requested only below API 29, with code 1; on later versions saving
		// goes ahead directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			return;
		}
		else {
			onSavePermission();
			return;
		}
	}

	/**
	 * Reached directly or from the permission result with code 1.
	 */
	public void onSavePermission() {
		SnapImage image = (SnapImage)((GridView)findViewById(R.id.grid)).getAdapter().getItem(m_position);
		m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		try {
			// The cast menu is used only where Play services are available and the device is not
			// an alternate-store device or a TV; any error while building it falls back to the
			// plain menu.
			if (Constants.AMAZON_DEVICE || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS || SDKHelper.isTV(this))
				inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
			else {
				inflater.inflate(R.menu.thumbnailsmenu, menu);
				createCastButton(menu);
			}
		} catch (Throwable t) {
			Bravazo.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
		}

		// Large screens show search, slideshow, refresh and settings in the bar as text, each
		// title prefixed with a space.
		if (Constants.AMAZON_DEVICE || SDKHelper.isTV(this) || SDKHelper.isTablet(this)) {
			MenuItem item = menu.findItem(R.id.search);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.findItem(R.id.slideshow);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.findItem(R.id.refresh);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.findItem(R.id.settings);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// visible and enabled carry over from item to item: items before the first selectAll or
		// moveMultiple stay hidden, and later items take the values last set, so menu order
		// decides each item's state.
		boolean visible = false;
		boolean enabled = true;
		final int size = menu.size();
		for (int i=0; i < size; i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.selectAll) {
				visible = isMultiselect();
				enabled = true;
				if (m_selectAll)
					item.setTitle(R.string.menu_selectall);
				else
					item.setTitle(R.string.menu_deselectall);
			}
			else if (item.getItemId() == R.id.moveMultiple) {
				// Move is enabled only when at least one item is selected.
				visible = isMultiselect();
				enabled = getSelection().size() <= 0 ? false : true;
			}
			item.setVisible(visible);
			// The cancel item is never disabled, so multi-select can always be left.
			if (item.getItemId() != R.id.cancel)
				item.setEnabled(enabled);
		}
		// Imported albums show the delete item during multi-select; it removes the import of the
		// selected items.
		if (isMultiselect() && m_snapAlbum.isImported()) {
			MenuItem item = menu.findItem(R.id.deleteMultiple);
			item.setEnabled(true);
			item.setVisible(true);
		}
		// Outside multi-select the main actions are forced visible; settings shows only on TV or
		// on a landscape tablet.
		if (!isMultiselect()) {
			MenuItem overflow = menu.findItem(R.id.overflow);
			overflow.setVisible(true);
			MenuItem searchItem = menu.findItem(R.id.search);
			searchItem.setVisible(true);
			MenuItem slideshowItem = menu.findItem(R.id.slideshow);
			slideshowItem.setVisible(true);
			MenuItem refreshItem = menu.findItem(R.id.refresh);
			refreshItem.setVisible(true);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			MenuItem settingsItem = menu.findItem(R.id.settings);
			settingsItem.setVisible(SDKHelper.isTV(this) || (SDKHelper.isTablet(this) && metrics.widthPixels > metrics.heightPixels));
		}
		prepareCastButton(menu);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The showFilter preference can hide search entirely.
		if (!pref.getBoolean("showFilter", true))
			menu.findItem(R.id.search).setVisible(false);

		// Refresh is hidden for picker and migrated service albums, matching the disabled swipe
		// refresh.
		if (PhotoUtils.isService(m_snapAlbum.m_data) && (Constants.isPicker() || m_bravazo.getAccount().isMigratedToPicker()))
			menu.findItem(R.id.refresh).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (m_gridView == null)
			return true;
		// Menu items and in-screen buttons share handleOptionSelected. Before the first populate,
		// onOptionsItemSelected reports every item as handled without acting.
		return handleOptionSelected(item.getItemId());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN ? true : false;

		// The menu key is sent straight to onKeyDown or onKeyUp so that it opens the overflow
		// sheet.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			handleOptionSelected(R.id.overflow);
			return true;
		}
		// Media play keys start a slideshow from the selected item, with the current filters.
		if (m_gridView != null && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.putExtra("account", getBravazo().getAccount());
			intent.putExtra("album", getSmugAlbum());
			intent.putExtra("slideshow", true);
			intent.putExtra("filter", getRatingFilter());
			intent.putExtra("tagFilter", getTagFilter());
			intent.putExtra("selection", m_gridView.getSelectedItemPosition());
			ListAdapter adapter = m_gridView.getAdapter();
			if (adapter instanceof ListItemAdapter)
				intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
			else if (adapter instanceof SharedImageAdapter) {
				intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
			}
			startActivityForResult(intent, 202);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs a menu or sheet action by id and returns true when it is handled; an unknown id returns
	 * false.
	 */
	public boolean handleOptionSelected(int itemId) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Starts as RECENT so that per-year albums read and write the hidden flag of the recent
		// album rather than a year album.
		String album = "RECENT";
		String tempAlbum = null;

		BaseAdapter adapter = null;
		switch (itemId) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.cancel:
				disableMultiselect();
				return true;
			// Each multi-select action leaves multi-select right after starting, which also clears
			// the selection map.
			case R.id.deleteMultiple:
				deleteMultiple();
				disableMultiselect();
				return true;
			case R.id.shareMultiple:
				shareMultiple();
				disableMultiselect();
				return true;
			case R.id.moveMultiple:
				moveMultiple();
				disableMultiselect();
				return true;
			// The first use selects every item and the next clears them all.
			case R.id.selectAll:
				if (m_selectAll) {
					m_selectAll = false;
					ThumbnailActivity.this.selectAll(true);
				} else {
					m_selectAll = true;
					ThumbnailActivity.this.selectAll(false);
				}
				return true;
			case R.id.selectMultiple:
				enableMultiselect();
				m_actionMode = SDKHelper.startActionMode(ThumbnailActivity.this);
				return true;
			case R.id.sort:
				showSort();
				return true;
			case R.id.filter:
				showRatingFilter();
				return true;
			// The tag filter item is consumed without opening anything.
			case R.id.tagfilter:
				return true;
			case R.id.settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				startActivityForResult(intent, 202);
				return true;
			// The hidden flag for an album is stored under "a" plus its id. The caller is told to
			// lightly refresh so its album list can update.
			case R.id.unhide:
				tempAlbum = album;
				if (!m_snapAlbum.isYear()) {
					album = (String) m_snapAlbum.get("id");
					tempAlbum = album;
				}
				SharedPreferences.Editor et = pref.edit();
				et.putBoolean("a" + tempAlbum, false);
				SDKHelper.commit(et);
				setResult(Constants.RESULT_LIGHT_REFRESH);
				return true;
			// Hiding also sets hideAlbums so the caller knows at least one album is hidden.
			case R.id.hide:
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				tempAlbum = album;
				if (!m_snapAlbum.isYear()) {
					album = (String) m_snapAlbum.get("id");
					tempAlbum = album;
				}
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("a" + tempAlbum, true);
				edit.putBoolean("hideAlbums", true);
				SDKHelper.commit(edit);
				setResult(Constants.RESULT_LIGHT_REFRESH);
				return true;
			case R.id.slideshow:
				Analytics.logEvent("action_slideshow");
				IAP.incrementSlideshow(this);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// In per-year mode the slideshow covers all years instead of the one shown.
				if (RemoteConfig.bool("recent_by_year") && m_snapAlbum.isYear() && !SDKHelper.getSessionBoolean(this, "recents_override", false)) {
					slideshowAllYears(this, getBravazo().getAccount());
					return true;
				}

				adapter = (BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter();
				int count = adapter.getCount();
				// An empty album shows a dialog whose message depends on the album kind, with
				// options to close or refresh.
				if (count == 0) {
					String photos = getResources().getString(R.string.photosempty);
					if (getSmugAlbum() != null && getSmugAlbum().isImported())
						photos = getResources().getString(com.bravazo.photos2.R.string.no_photos_imported);
					else if(getSmugAlbum() != null && "RECENT".equals(getSmugAlbum().get("id")))
						photos = getResources().getString(R.string.empty_starting_folder_root);
					MaterialDialog dialog = new MaterialDialog.Builder(this)
					 .title(R.string.app_name)
			         .content(photos)
			         .positiveText(R.string.dialog_ok).positiveFocus(true)
			         .onPositive(new MaterialDialog.SingleButtonCallback() {
						 @Override
						 public void onClick(MaterialDialog dialog, DialogAction which) {
							 finish();
						 }
					 })
			         .negativeText(R.string.menu_refresh)
			         .onNegative(new MaterialDialog.SingleButtonCallback() {
						 @Override
						 public void onClick(MaterialDialog dialog, DialogAction which) {
							 refresh();
						 }
					 }).build();
					SharedConstants.roundCorners(dialog);
					dialog.show();
				}
				else {
					// When any item is a folder, StartSlideshowTask gathers the photos of the
					// whole album tree; otherwise the gallery runs the slideshow over the current
					// list.
					boolean hasAlbum = false;
					for (int i=0; i < count; i++) {
						SnapImage image = (SnapImage)adapter.getItem(i);
						if ("folder".equals(image.get("type"))) {
							m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, getString(R.string.app_name), getString(com.bravazo.photos2.R.string.loading_photo_data), true, true);
							List<SnapAlbum> a1 = new ArrayList<SnapAlbum>();
							a1.add(getSmugAlbum());
							new StartSlideshowTask(ThumbnailActivity.this, ThumbnailActivity.this.getBravazo(), a1, true).execute();
							hasAlbum = true;
							break;
						}
					}
					
					if (!hasAlbum) {
						Intent intent1 = new Intent();
						intent1.setClass(this, GalleryActivity.class);
						intent1.putExtra("account", getBravazo().getAccount());
						intent1.putExtra("album", getSmugAlbum());
						intent1.putExtra("slideshow", true);
						intent1.putExtra("filter", getRatingFilter());
						intent1.putExtra("tagFilter", getTagFilter());
						ListAdapter adapter1 = m_gridView.getAdapter();
						if (adapter1 instanceof ListItemAdapter)
							intent1.putExtra("search", ((ListItemAdapter)m_gridView.getAdapter()).getFilter());
						else if (adapter1 instanceof SharedImageAdapter) {
							intent1.putExtra("search", ((SharedImageAdapter)m_gridView.getAdapter()).getFilter());
						}
						startActivityForResult(intent1, 202);
					}

				}
				return true;
			case R.id.search:
				Analytics.logEvent("action_search");
				onSearch();
				return true;
			case R.id.overflow:
				Analytics.logEvent("action_overflow");
				final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnails_bottomsheet, null);
				// The overflow sheet shows each action only where it applies and gives focus to a
				// starting row once shown.
				if (SDKHelper.isTV(this)) {
					int c1 = 2 + pref.getInt("calibrate", 0);
					bottomLayout.setPadding(c1, c1, c1, c1);
					View v = bottomLayout.findViewById(R.id.nested_layout);
					if (v != null)
						v.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
				}
				// Per-year albums show the recent album's title; without a title the sheet header
				// is hidden.
				String title = (String)m_snapAlbum.get("title");
				if (m_snapAlbum.isYear())
					title = (String)SnapAlbumOperations.getRecent(this).get("title");
				if (title != null) {
					bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
					((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(title);
					ImageView iconImage = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
					iconImage.setImageBitmap(null);
					try {
						// The header icon loads asynchronously into the cleared image view, and
						// errors are only logged.
						new GetAlbumImageAsyncTask(this, m_bravazo, iconImage, m_snapAlbum, true).execute();
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
				else
					bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);

				bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handleOptionSelected(R.id.sendLogs);
						dialog.dismiss();
					}
				});

				// Send logs appears only when the DEBUG_EMAIL constant is set.
				if (!Constants.DEBUG_EMAIL)
					bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);

				bottomLayout.findViewById(R.id.action_multiselect).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_multiselect");
						handleOptionSelected(R.id.selectMultiple);
						dialog.dismiss();
					}
				});

				// Multi-select is unavailable on TV and for other, contact and search albums.
				if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch())
					bottomLayout.findViewById(R.id.action_multiselect).setVisibility(View.GONE);

				// Sorting reuses the header sort button's click so that both paths open the same
				// sheet.
				bottomLayout.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_sort");
						View v = findViewById(R.id.sort_button);
						if (v != null)
							v.callOnClick();
						dialog.dismiss();
					}
				});

				bottomLayout.findViewById(R.id.action_importgooglephotos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_importgooglephotos");
						dialog.dismiss();
						startGooglePhotosImport();
					}
				});

				// Import appears only for picker mode or migrated accounts.
				if (!Constants.isPicker() && (m_bravazo == null || m_bravazo.getAccount() == null || !m_bravazo.getAccount().isMigratedToPicker()))
					bottomLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.GONE);
				else
					bottomLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.VISIBLE);

				bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

				// Export asks for confirmation, then runs onSaveAlbum, which requests storage
				// permission where needed.
				bottomLayout.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_export");
						dialog.dismiss();
						String album = (String) m_snapAlbum.get("title");
						if (album == null)
							album = "Pixfolio";
						album = album.replace("/", " ");
						final File destDir = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), album);
						String sure = getString(com.bravazo.photos2.R.string.download_folder_sure);

						MaterialDialog dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
								.title(R.string.menu_savelocally)
								.content(sure)
								.positiveText(R.string.dialog_yes)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										onSaveAlbum();
									}
								})
								.negativeText(R.string.dialog_no).positiveFocus(true)
								.build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}
				});

				// Export is hidden for network or local tabs, on TV unless local photos are
				// enabled, and for other albums.
				if (PhotoUtils.isNetworkOrLocalActive(this) || (!pref.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this)) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
					bottomLayout.findViewById(R.id.action_export).setVisibility(View.GONE);

				final ImageButton menuButton = (ImageButton)findViewById(R.id.uploadbutton);
				bottomLayout.findViewById(R.id.action_upload).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_upload");
						Analytics.logTrialAction(ThumbnailActivity.this, "upload");
						menuButton.callOnClick();
						dialog.dismiss();
					}
				});

				// Upload appears only while the upload button is visible and import is not
				// offered.
				if (menuButton == null || menuButton.getVisibility() != View.VISIBLE || bottomLayout.findViewById(R.id.action_importgooglephotos).getVisibility() == View.VISIBLE)
					bottomLayout.findViewById(R.id.action_upload).setVisibility(View.GONE);

				// The hide/show row reads the current hidden flag and runs the opposite action;
				// per-year albums use RECENT as the key.
				bottomLayout.findViewById(R.id.action_hideshow).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_hideshow");
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						String album = (String)m_snapAlbum.get("id");
						if (m_snapAlbum.isYear())
							album = "RECENT";
						boolean indexedBy = pref.getBoolean("a" + album, false);
						if (indexedBy)
							handleOptionSelected(R.id.unhide);
						else
							handleOptionSelected(R.id.hide);
						dialog.dismiss();
					}
				});
				// The switch starts from the stored flag; changing it performs the row's click.
				if (!m_snapAlbum.isYear())
					album = (String)m_snapAlbum.get("id");
				boolean indexedBy = pref.getBoolean("a" + album, false);
				((BottomSheetItem)bottomLayout.findViewById(R.id.action_hideshow)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						bottomLayout.findViewById(R.id.action_hideshow).callOnClick();
					}
				}, indexedBy);

				// The offline flag lives under "sync" plus the album id and defaults to true, so a
				// tap turns it off first.
				bottomLayout.findViewById(R.id.action_offline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_offline");
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						String album = (String)m_snapAlbum.get("id");
						if (m_snapAlbum.isYear())
							album = "RECENT";
						boolean synced = pref.getBoolean("sync" + album, true);
						SharedPreferences.Editor edit = pref.edit();
						edit.putBoolean("sync" + album, !synced);
						edit.apply();
						dialog.dismiss();
					}
				});
				boolean offline = pref.getBoolean("sync" + album, true);
				((BottomSheetItem)bottomLayout.findViewById(R.id.action_offline)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						bottomLayout.findViewById(R.id.action_offline).callOnClick();
					}
				}, offline);
				// Offline is hidden for network or local tabs, on TV, for hidden albums and when
				// synchronize is off.
				if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || indexedBy || !pref.getBoolean("synchronize", true))
					bottomLayout.findViewById(R.id.action_offline).setVisibility(View.GONE);

				// Imported albums turn the delete row into remove import, behind a confirmation.
				if (m_snapAlbum.isImported()) {
					((BottomSheetItem) bottomLayout.findViewById(R.id.action_delete)).setText(getResources().getString(com.bravazo.photos2.R.string.remove_import));
					bottomLayout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							MaterialDialog dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
									.title(R.string.areyousure)
									.content(getResources().getString(com.bravazo.photos2.R.string.remove_are_you_sure))
									.positiveText(R.string.dialog_yes).positiveFocus(true)
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(MaterialDialog dialog, DialogAction which) {
											new RemoveImportAsyncTask(ThumbnailActivity.this, m_bravazo, m_snapAlbum).execute();
										}
									})
									.negativeText(R.string.dialog_no)
									.build();
							SharedConstants.roundCorners(dialog);
							dialog.show();
						}
					});
				}
				else {
					// Other albums get a delete handler, but the row is hidden.
					bottomLayout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Analytics.logEvent("action_delete");
							ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, m_snapAlbum, (String) m_snapAlbum.get("id"), null);
							dialog.dismiss();
						}
					});
					bottomLayout.findViewById(R.id.action_delete).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});

				// Reload clears the cached data for the images in the current adapter behind a
				// progress dialog.
				bottomLayout.findViewById(R.id.action_reload).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.logEvent("action_reload");
						dialog.dismiss();
						setProgress(MyProgressDialog.show(ThumbnailActivity.this, "Clearing", "Clearing album data...", true, false));
						// Any adapter that is not a ThumbnailListAdapter is treated as a
						// ListItemAdapter.
						List<SnapImage> images;
						if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
							images = ((ThumbnailListAdapter)m_gridView.getAdapter()).getImages();
						else
							images = Arrays.asList(((ListItemAdapter)m_gridView.getAdapter()).getImages());
						new ClearCacheTask(ThumbnailActivity.this, m_bravazo, images).execute();
					}
				});
				bottomLayout.findViewById(R.id.action_reload).setVisibility(View.VISIBLE);

				// Picker and migrated service albums lose export, offline and reload, so focus
				// goes to settings instead of reload.
				if (PhotoUtils.isService(m_snapAlbum.m_data) && (Constants.isPicker() || m_bravazo.getAccount().isMigratedToPicker())) {
					bottomLayout.findViewById(R.id.action_export).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.action_offline).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.action_reload).setVisibility(View.GONE);
				}

				dialog.setContentView(bottomLayout);
				((BottomSheetBehavior)dialog.getBehavior()).setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						if (PhotoUtils.isService(m_snapAlbum.m_data) && (Constants.isPicker() || m_bravazo.getAccount().isMigratedToPicker()))
							bottomLayout.findViewById(R.id.action_settings).requestFocus();
						else
							bottomLayout.findViewById(R.id.action_reload).requestFocus();
					}});
				dialog.show();
				return true;
			case R.id.refresh:
				Analytics.logEvent("action_refresh");
				adapter = (BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter();
				int c = adapter.getCount();
				// A foreground refresh runs only when RefreshUtils allows it for this album and
				// item count; otherwise a toast says one is already in progress.
				boolean doRefresh = RefreshUtils.shouldForegroundRefresh(this, (String)m_snapAlbum.get("id"), c);
				if (doRefresh)
					refresh();
				else
					Toast.makeText(this, R.string.refresh_in_progress, Toast.LENGTH_SHORT).show();
				return true;
			case R.id.sendLogs:
				m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
				new SendLogsAsyncTask(this).execute();
				return true;
		}
		return false;
	}

	public void onSaveAlbum() {
		// Storage permission is requested only below API 29, with code 3.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		}
		else {
			onSaveAlbumPermission();
		}
	}

	public void onSaveAlbumPermission() {
		String album = (String)m_snapAlbum.get("title");
		if (album == null)
			album = "Pixfolio";
		// Slashes in the title become spaces so the title stays one folder name under the download
		// directory.
		album = album.replace("/", " ");
		final File destDir = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), album);

		// The progress dialog is cancelable, and cancelling it cancels the save task through the
		// listener below.
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), m_snapAlbum, destDir, m_progressDialog);
		task.execute();
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface p1)
			{
				task.cancel(true);
			}
		});
	}

	/**
	 * Unknown ids, and albums with no ratings loaded, rate 0.
	 */
	public int getRating(String image) {
		if (m_ratings != null) {
			Integer rating = m_ratings.get(image);
			if (rating != null)
				return rating;
		}
		return 0;
	}

	public void readRatings() {
		try {
			// Ratings live in a file named ALBUM_R_ plus the album id; service albums open it
			// through SDKHelper, others from app-private storage.
			m_ratings = RatingFile.read(PhotoUtils.isService(m_snapAlbum.m_data)
					? SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id"))
					: openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
		} catch (FileNotFoundException e) {
			// no ratings stored for this album yet
		} catch (Throwable t) {
			// On any failure m_ratings keeps its previous value, which may be null.
			Bravazo.log("Error opening rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
		}
	}

	/**
	 * Uses the activity-managed dialog, which is built once in onCreateDialog and reused on later
	 * calls.
	 */
	public void showRatingFilter() {
		showDialog(R.id.filter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Use the Builder class for convenient dialog construction
		switch(id) {
			case R.id.filter:
		        final MaterialDialog dialog = new MaterialDialog.Builder(this)
			         .title(R.string.menu_filter)
			         .customView(R.layout.ratingfilter, false)
			         .build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				
				((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
				((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Row 0 clears the filter and row p selects 5 - p. Example: row 1 gives 4,
						// row 4 gives 1.
						if (position == 0)
							filterRating(0);
						else
							filterRating(5 - position);
						dialog.dismiss();
					}
				});
				return dialog;
			default:
				break;
		}
		return null;
	}

	/**
	 * Counts the comma-separated Keywords of every adapter item and offers them as a multi-choice
	 * list labelled "tag (count)". OK adds the chosen tags to the current filter, and the negative
	 * button clears it.
	 */
	public static void showTagFilter(final ITagFilterActivity context, SharedImageAdapter adapter) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// A null adapter returns without showing anything.
		if (adapter != null) {
			final int count = adapter.getCount();
			for (int i=0; i < count; i++) {
				String image = (String)((SnapImage)adapter.getItem(i)).get("Keywords");
				if (image != null) {
					StringTokenizer tokens = new StringTokenizer(image, ",");
					while (tokens.hasMoreTokens()) {
						String token = tokens.nextToken();
						// Tags are trimmed and lower-cased, so "Beach" and " beach" share one
						// count. Example: "Beach, sun" and "beach" give beach (2) and sun (1).
						if (token != null)
							token = token.trim().toLowerCase();
						Integer c = map.get(token);
						if (c == null)
							map.put(token, 1);
						else
							map.put(token, c+1);
					}
				}
			}
		}
		else
			return;
			// With no tags at all an OK dialog reports that there are none.
			if (0 == map.size()) {
				Constants.showOKDialog((Context)context, R.string.menu_tagfilter, R.string.error_notags);
				return;
			}
			List<String> sortedKeys = new ArrayList<String>();
			for( String key : map.keySet() )
				sortedKeys.add(key + " (" + map.get(key) + ")");
			
			// Labels are sorted ignoring case, so the choice indexes below refer to this sorted
			// order.
			Collections.sort(sortedKeys,  new Comparator<String>() {
			    public int compare(String s1, String s2) {
			    	return s1.compareToIgnoreCase(s2);
			    }
			});
			
			final int nameCount = map.size();
			final CharSequence[] tags = new CharSequence[nameCount];
			for (int j=0; j < sortedKeys.size(); j++)
				tags[j] = sortedKeys.get(j);
			final boolean[] selections = new boolean[nameCount];
			MaterialDialog dialog = new MaterialDialog.Builder((Context)context)
					.title(R.string.menu_tagfilter)
					.items(tags)
					.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
							// Because every change triggers this callback, selections always
							// mirrors the current checks.
							Arrays.fill(selections, false);
							for (int i : which)
								selections[i] = true;
							return true;
						}
					})
					.alwaysCallMultiChoiceCallback()
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							String filter = "";
							for (int i=0; i < selections.length; i++) {
								if (selections[i]) {
									if (filter.length() > 0)
										filter += ",";
									String tag = tags[i].toString();
									// The " (count)" suffix is cut at its last occurrence to
									// recover the tag name.
									tag = tag.substring(0, tag.lastIndexOf(" ("));
									filter += tag;
								}
							}
							// New tags are appended to an existing filter. Example: "beach" plus a
							// new pick "sun" gives "beach,sun".
							if (context.getTagFilter() != null && !context.getTagFilter().trim().equals(""))
								filter = context.getTagFilter() + "," + filter;
							context.setTagFilter(filter);
							dialog.dismiss();
						}
						@Override
						public void onNegative(MaterialDialog dialog) {
							context.setTagFilter("");
							dialog.dismiss();
						}
					})
					.positiveText(R.string.dialog_ok).positiveFocus(true)
					.negativeText(R.string.menu_clearfilter).build();

			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			
				// Left and right D-pad keys move focus between the positive and negative buttons.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
				    @Override
				    public boolean onKey (DialogInterface dialog2, int keyCode, KeyEvent event) {
				        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {

				        	if (((MaterialDialog)dialog).getActionButton(DialogAction.NEGATIVE).hasFocus())
				        		((MaterialDialog)dialog).getActionButton(DialogAction.POSITIVE).requestFocus();
				        	else
				        		((MaterialDialog)dialog).getActionButton(DialogAction.NEGATIVE).requestFocus();		        	
				            return true;
				        }
				        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {

				        	if (((MaterialDialog)dialog).getActionButton(DialogAction.POSITIVE).hasFocus())
				        		((MaterialDialog)dialog).getActionButton(DialogAction.NEGATIVE).requestFocus();
				        	
				        	else {
				        		((MaterialDialog)dialog).getActionButton(DialogAction.POSITIVE).requestFocus();		        	
				        	}
				            return true;
				        }
				        return false;
				    }
				});
			dialog.show();
			return;
	}

	/**
	 * Changing the tag filter reloads with it applied.
	 */
	@Override
	public void setTagFilter(String name) {
		m_tagFilter = name;
		new GetImagesAsyncTask(this, false, true).execute();
	}

	@Override
	public String getTagFilter() {
		return m_tagFilter;
	}

	/**
	 * The star icon is filled whenever a rating filter is active.
	 */
	public void updateRating() {
		if (m_ratingFilter == 0)
			((ImageButton)findViewById(R.id.ratingFilter)).setImageResource(R.drawable.ic_star);
		else
			((ImageButton)findViewById(R.id.ratingFilter)).setImageResource(R.drawable.ic_star_filled);
	}

	/**
	 * Updates the icon, then reloads so that the new rating filter takes effect.
	 */
	public void filterRating(int rating) {
		m_ratingFilter = rating;
		updateRating();
		new GetImagesAsyncTask(this, false, true).execute();
	}

	public int getRatingFilter() {
		return m_ratingFilter;
	}

	/**
	 * Clears the filter and the icon without reloading; the caller decides whether to load again.
	 */
	public int resetRatingFilter() {
		m_ratingFilter = 0;
		updateRating();
		return 0;
	}

	/**
	 * Selects the first adapter item whose id matches; errors are only logged.
	 */
	public void selectItem(String id) {
		try {
			if (m_gridView != null) {
				BaseAdapter adapter = (BaseAdapter) m_gridView.getAdapter();
				if (adapter != null) {
					int count = adapter.getCount();
					for (int i = 0; i < count; i++) {
						Object image = adapter.getItem(i);
						if (image instanceof SnapImage) {
							if (id.equals(((SnapImage) image).get("id"))) {
								m_gridView.setSelection(i);
								return;
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// An invalid_grant preference ends the screen straight away.
		if (pref.getBoolean("invalid_grant", false)) {
			finish();
			return;
		}

		// Fast scroll is set up again on return, which installs a fresh scroll listener.
		GridView grid = getGridView();
		if (grid != null)
			enableFastScroll(grid);

		// A per-year album rebuilds its year buttons when oldest_year has changed in this session.
		if (m_snapAlbum != null && m_snapAlbum.isYear()) {
			Long newYear = (Long)m_snapAlbum.get("oldest_year");
			if (newYear != null && newYear.longValue() != SDKHelper.getSessionLong(this, "oldest_year"))
				fillYearHeader();
		}

		// On TV, returning from the gallery can select the item it last showed, when enabled
		// remotely; the static value is then cleared in every case.
		if (SDKHelper.isTV(this) && requestCode == 202 && GalleryActivity.sRestoreOnBack != null) {
			if (RemoteConfig.bool("select_on_back"))
				selectItem(GalleryActivity.sRestoreOnBack);
		}
		GalleryActivity.sRestoreOnBack = null;
		// Result codes are checked before request codes, so any request returning a light or
		// cascading refresh reloads and then reaches super.
		if (requestCode == 715 && resultCode == Activity.RESULT_OK) {
			refresh();
		}
		else if (resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH) {
			// A cascading refresh is passed on as this screen's own result.
			if (resultCode == Constants.RESULT_CASCADING_REFRESH)
				setResult(resultCode);
			new GetImagesAsyncTask(this, false, true).execute();
		}
		else if (requestCode == 201) {
			if (resultCode == Activity.RESULT_OK) {
				refresh();
			}
		}
		else if (requestCode == 204) {
			// Request codes 204 and 781 always refresh and return without calling super.
			refresh();
			return;
		}
		else if (requestCode == 781) {
			refresh();
			return;
		}
		else {
			// Other results only redraw the cells, for example so that changed ratings show.
			if (getGridView() != null)
				getGridView().invalidateViews();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a refresh dialog and starts a GetImagesAsyncTask whose first argument is true, unlike
	 * the reload calls elsewhere.
	 */
	public void refresh() {
		if (RemoteConfig.bool("recent_by_year") && m_snapAlbum != null && m_snapAlbum.isYear() && !SDKHelper.getSessionBoolean(this, "recents_override", false)) {
			// For per-year albums a second refresh within 60000 ms shows a warning; the refresh
			// still runs.
			if (System.currentTimeMillis() - mLastRefresh < 60000)
				Constants.showError(this, com.bravazo.photos2.R.string.google_slow_refresh, Toast.LENGTH_LONG);
			mLastRefresh = System.currentTimeMillis();
		}
		String loadphotos = getResources().getString(R.string.menu_refresh);
		String message = getResources().getString(R.string.message_refreshing);
		m_progressDialog = MyProgressDialog.show(this, loadphotos, message, true, false);
		new GetImagesAsyncTask(this, true, false).execute();
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("account", m_bravazo.getAccount());
		startActivity(i);
		return true;
	}
	
	/**
	 * Each scan uses its own connection, which closes itself when the scan completes. onPause and
	 * onDestroy also close the most recent one.
	 */
	@Override
	public void scan(final String filename) {
		// The one-element array lets the client callbacks reach the connection created in the same
		// statement.
		final MediaScannerConnection[] connection = new MediaScannerConnection[1];
		connection[0] = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			
			@Override
			public void onMediaScannerConnected() {
				try {
					connection[0].scanFile(filename, null);
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// Only this scan's own connection is closed; a newer one stays open.
				connection[0].disconnect();
				if (m_scanner == connection[0])
					m_scanner = null;
			}
		});
		m_scanner = connection[0];
		m_scanner.connect();
	}
	
	public boolean isSelectAll() {
		return m_selectAll;
	}

	/**
	 * Marks every position from 0 to count-1 with check and redraws the adapter and action mode.
	 */
	public void selectAll(boolean check) {
		GridView grid = (GridView) findViewById(R.id.grid);
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			if (adapter != null) {
				final int size = adapter.getCount();
				for (int i=0; i < size; i++)
					m_selectMap.put(i, check);
				((BaseAdapter)((GridView) findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
				SDKHelper.invalidateActionMode(m_actionMode);
			}
		}
	}

	public boolean isMultiselect() {
		return m_multipleSelect;
	}
	
	/**
	 * Positions never touched count as not selected.
	 */
	public boolean isSelected(int position) {
		Boolean seek = m_selectMap.get(position);
		if (seek == null)
			return false;
		else
			return seek.booleanValue();
	}
	
	public void setSelected(int position, boolean selected) {
		m_selectMap.put(position, selected);
	}

	/**
	 * Recalculates the header sizes once, after the next layout pass of the header view.
	 */
	public void delayHeaderUpdate() {
		final View header = findViewById(R.id.header);
		ViewTreeObserver observer = header.getViewTreeObserver();
		if (observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver observer = header.getViewTreeObserver();
					observer.removeOnGlobalLayoutListener(this);
					recalculateHeaderSizes();
				}
			});
		}
	}

	/**
	 * Each session starts with an empty map; the upload button, header and swipe refresh are
	 * switched off while selecting.
	 */
	public void enableMultiselect() {
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = true;
		((BaseAdapter)((GridView) findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.GONE);
		findViewById(R.id.header).setVisibility(View.GONE);
		mSwipeLayout.setEnabled(false);
		delayHeaderUpdate();
	}
	
	/**
	 * Restores the header and swipe refresh, then hides the upload button again under the
	 * conditions listed below.
	 */
	public void disableMultiselect() {
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = false;
		((BaseAdapter)((GridView) findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.VISIBLE);
		findViewById(R.id.header).setVisibility(View.VISIBLE);
		mSwipeLayout.setEnabled(true);
		delayHeaderUpdate();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || pref.getBoolean("readonly", false) || Constants.isPicker() || m_bravazo.getAccount().isMigratedToPicker())
			findViewById(R.id.uploadbutton).setVisibility(View.GONE);
	}

	/**
	 * Deselected entries stay in the map with false, so they are skipped here; the result follows
	 * ascending position.
	 */
	public List<SnapImage> getSelection() {
		BaseAdapter adapter = (BaseAdapter)((GridView) findViewById(R.id.grid)).getAdapter();
		List<SnapImage> images = new ArrayList<SnapImage>();
		Set<Integer> selection = m_selectMap.keySet();
		for (int key : selection) {
			if (isSelected(key)) {
				images.add((SnapImage)adapter.getItem(key));
			}
		}
		return images;
	}
	
    public void moveMultiple() {
		List<SnapImage> images = getSelection();
        ImageContextMenu.move(this, m_bravazo, m_snapAlbum, images);
    }
    
    /**
     * Imported albums confirm, then remove the selected items from the import; other albums use
     * the shared delete helper.
     */
    public void deleteMultiple() {
		final List<SnapImage> images = getSelection();
		if (m_snapAlbum.isImported()) {
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.areyousure)
					.content(getResources().getString(com.bravazo.photos2.R.string.remove_are_you_sure_multiple))
					.positiveText(R.string.dialog_yes).positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							new RemoveImportAsyncTask(ThumbnailActivity.this, m_bravazo, (String) m_snapAlbum.get("id"), images).execute();
						}
					})
					.negativeText(R.string.dialog_no)
					.build();
			SharedConstants.roundCorners(dialog);
			dialog.show();
		}
		else
			ImageContextMenu.deleteMultiple(this, m_bravazo, m_snapAlbum, images);
    }

    public void shareMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = ImageContextMenu.sendImages(this, m_bravazo, m_snapAlbum, images);
    }
    
    /**
     * True as soon as one image has a longitude value; a null list gives false.
     */
    public static boolean hasGeo(List<SnapImage> images) {
    	if (images != null) {
			for (SnapImage image : images) {
	    		Double lon = (Double)image.get("longitude");
	    		if (lon != null)
	    			return true;
	    	}
    	}
    	return false;
    }
    
    /**
     * One row of the custom sort spinner. toString supplies the label the ArrayAdapter shows.
     */
    class SortValue
    {
        int mType;
        String mLabel;
        /**
         * The direction the radio buttons switch to when this row is chosen; showSort overwrites
         * it on the stored row to match the saved direction.
         */
        boolean mDefaultAscending;
        public SortValue(int type, String label, boolean defaultAscending) { mType = type; mLabel = label; mDefaultAscending = defaultAscending; }
        
        @Override 
        public String toString() { return mLabel; }
	}

  	@Override
  	public void castStarted() {
  		castLogo();
  	}

    /**
     * Custom sort dialog that stores its choice under albumId + ".sort" and albumId +
     * ".sort.reverse", separate keys from the header sort.
     */
    public void showSort() {

        if (m_snapAlbum == null)
            return;

        final String albumId = (String)m_snapAlbum.get("id");

        MaterialDialog dialog = new MaterialDialog.Builder(this)
		         .title(R.string.customsort)
		         .customView(R.layout.sort, true)
				.positiveText(R.string.dialog_ok).positiveFocus(true)
				.neutralText(R.string.menu_reset)
				.negativeText(R.string.dialog_cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						View v = dialog.getCustomView();
						final SortValue type = (SortValue)((Spinner)v.findViewById(R.id.sort_types)).getSelectedItem();
						RadioButton radio = (RadioButton)v.findViewById(R.id.ascending);
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor edit = pref.edit();
						// Reverse is true when the descending button is checked.
						edit.putInt(albumId + ".sort", type.mType);
						edit.putBoolean(albumId + ".sort.reverse", !radio.isChecked());
						edit.apply();
						dialog.dismiss();
						final GridView grid = (GridView)findViewById(R.id.grid);
						int count = ((BaseAdapter)grid.getAdapter()).getCount();
						// With items present, a first item lacking date_taken triggers a full
						// refresh, presumably to fetch that field; otherwise the cached list is
						// dropped and reloaded. An empty grid reloads nothing.
						if (count > 0) {
							m_bravazo.clearImageListCache();
							SnapImage image = null;
							if (m_gridView.getAdapter() instanceof ThumbnailListAdapter) {
								List<SnapImage> images = ((ThumbnailListAdapter) m_gridView.getAdapter()).getImages();
								image = images.get(0);
							} else {
								List<SnapImage> temp = Arrays.asList(((ListItemAdapter) m_gridView.getAdapter()).getImages());
								image = temp.get(0);
							}
							if (image.get("date_taken") == null)
								refresh();
							else
								new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
						}
					}
					@Override
					public void onNeutral(MaterialDialog dialog) {
						// Reset stores sort 0 and not reversed, then reloads.
						m_bravazo.clearImageListCache();
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor edit = pref.edit();
						edit.putInt(albumId + ".sort", 0);
						edit.putBoolean(albumId + ".sort.reverse", false);
						edit.apply();
						dialog.dismiss();
						new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
					}
				})
		         .build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		View v = dialog.getCustomView();
		final RadioGroup radioGroup = (RadioGroup)v.findViewById(R.id.radio_layout);

		final Spinner spinner = (Spinner)v.findViewById(R.id.sort_types);
		final List<SortValue> types = new ArrayList<SortValue>();
		types.add(new SortValue(0, getString(R.string.default_sort), true));
		types.add(new SortValue(12, getString(com.bravazo.photos2.R.string.sort_default), false));
		types.add(new SortValue(1, getString(R.string.date_taken), false));
		types.add(new SortValue(3, getString(R.string.filename), true));

		ArrayAdapter<SortValue> adapter = new ArrayAdapter<SortValue>(this, R.layout.textview, types);

		spinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = pref.getInt(albumId + ".sort", 0);
		boolean reverse = pref.getBoolean(albumId + ".sort.reverse", false);
        // position counts rows up to the stored sort; when no row matches it equals the list size
        // and the spinner keeps row 0.
        int position = 0;
        SortValue selected = null;
        for (SortValue value : types) {
			if (value.mType == sort) {
				selected = value;
				break;
			}
        	position++;
		}
        if (position < types.size())
        	spinner.setSelection(position);
		RadioButton ascending = (RadioButton)v.findViewById(R.id.ascending);
		RadioButton descending = (RadioButton)v.findViewById(R.id.descending);
        // The saved direction is checked and copied into the matching row so that reselecting it
        // restores the same direction.
        if (reverse) {
        	descending.setChecked(true);
        	if (selected != null)
        		selected.mDefaultAscending = false;
        }
        else {
        	ascending.setChecked(true);
        	if (selected != null)
        		selected.mDefaultAscending = true;
        }
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Row 0 has no direction, so the radio group is hidden; other rows check their
				// default or remembered direction.
				if (pos == 0)
					radioGroup.setVisibility(View.GONE);
				else {
					radioGroup.setVisibility(View.VISIBLE);
					if (types.get(pos).mDefaultAscending) {
						ascending.setChecked(true);
					}
					else
						descending.setChecked(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				radioGroup.setVisibility(View.GONE);
			}
        });
        dialog.show();
    }

	/**
	 * Plays a video on the cast session, in an external player for local files that call for it,
	 * or in VideoActivity.
	 */
	public void playVideo(final String filename, final SnapImage image) {
		stopProgress();
		// While casting the video goes to the receiver instead of a local player.
		if (CastActivity.isCasting()) {
			castVideo(null, CastActivity.cleanURL(filename), getSmugAlbum(), image, 0);
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Local videos that VideoUtils.isVLC routes to an external player get a URL from the local
		// web server, which is started on demand.
		if (PhotoUtils.isLocal(image.m_data) && VideoUtils.isVLC(this, (String)image.get("name"))) {
	        try {
	        	String videoPath = filename;
	        	Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
	        	if (PhotoUtils.isLocal(image.m_data)) {
	        		if (CastActivity.mSimpleWebServer == null)
	        			CastActivity.startWebServer();
	        		String url = getVideoURL(m_snapAlbum, image, filename);
	        		videoIntent.setDataAndType(Uri.parse(url), "video/*");
	        	}
	        	else if (!videoPath.startsWith("http"))
		        	videoIntent.setDataAndType(SnapFileProvider.getUriForFile(this, "com.bravazo.photos2.fileprovider", new File(videoPath)), "video/*");
	        	else if (videoPath.startsWith("file://")) {
	        		Uri uri = SnapFileProvider.getUriForFile(this, "com.bravazo.photos2.fileprovider", new File(videoPath.replace("file://", "")));
	        		Bravazo.log("Alex - using content resolver... " + uri.toString());
	        		videoIntent.setDataAndType(uri, "video/*");
		        }
	        	else
	        		videoIntent.setDataAndType(Uri.parse(videoPath), "video/*");	
	        	// The read grant lets the external player open content URIs.
	        	videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	Bravazo.log("Alex - launching vlc on " + videoIntent.getData());
	        	// From API 33 the intent names the player package; before that it names the player
	        	// activity directly.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	        		videoIntent.setPackage("org.videolan.vlc");
	        	else
	        		videoIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
	        	startActivity(videoIntent);
	        }
	        catch (ActivityNotFoundException e) {
	        	// When the player is not installed, promptedVLC is recorded and a dialog offers a
	        	// store link chosen by the store flags.
	        	String str;
	        	if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)	
	        		str = "amzn://apps/android?p=org.videolan.vlc&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00U65KQMQ&linkCode=as2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID";
	        	else
	        		str = "market://details?id=org.videolan.vlc";
				final String storeLink = str;
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("promptedVLC", true);
				edit.apply();
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.app_name)
	        			.content(R.string.vlc_required)
	        			.positiveText(R.string.vlc_get)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} catch (Throwable t) {
									Bravazo.log("", t);
								}
							}
						})
	        			.negativeText(R.string.dialog_no)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
							}
						})
						.build();
				SharedConstants.roundCorners(dialog);
				dialog.show();
	        }
		}
		else {
			String videoPath = null;
			// VideoActivity gets "network" for network items, the item URI for local items, a
			// file-provider URI for downloaded files, or the http URL as is.
			if (PhotoUtils.isNetwork(image.m_data))
				videoPath = "network";
			else if (PhotoUtils.isLocal(image.m_data))
				videoPath = PhotoUtils.uri(image.m_data);
			else {
				if (!filename.startsWith("http"))
					videoPath = SnapFileProvider.getUriForFile(ThumbnailActivity.this, "com.bravazo.photos2.fileprovider", new File(filename)).toString();
				else
					videoPath = filename;
			}
			try {
				VideoActivity.startActivity(this, videoPath, false, false, image);
			} catch (Throwable e) {
				Bravazo.log("", e);
			}
		}
	}

	/**
	 * Set by fillSortHeader and read by the fast-scroll index to format the label.
	 */
	int mCurrentSort = -1;
	/**
	 * Set in onResume and used by onBackPressed.
	 */
	long mLastResume = 0;
	/**
	 * Time of the last per-year refresh, used for the 60-second warning.
	 */
	public long mLastRefresh = 0;
	/**
	 * Position the last prefetch started from.
	 */
	public int mLastPrefetchStart = 0;
	
	/**
	 * Queues thumbnails just past the visible range once scrolling has moved more than a third of
	 * the prefetch count beyond the last start.
	 */
	public void prefetch(AbsListView grid, int lastVisible) {
		final long prefetchCount = RemoteConfig.number("prefetch_thumbnails_count");
		// Example: prefetch count 30 and last start 0; lastVisible 11 passes 0 + 30 / 3 = 10, so
		// items 11 to 40 are queued, cut at the list size.
		if (lastVisible != mLastPrefetchStart  && lastVisible > (mLastPrefetchStart + (prefetchCount / 3))) {
			// The start is updated before the enable and API checks, so disabled prefetching still
			// tracks the position.
			mLastPrefetchStart = lastVisible;
			Bravazo.log("Alex - prefetch from " + lastVisible);
			// Prefetching needs the remote flag and an API level above 25.
			if (!RemoteConfig.bool("prefetch_thumbnails") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
				return;

				List<SnapImage> images = null;
				if (grid.getAdapter() instanceof ThumbnailListAdapter)
					images = ((ThumbnailListAdapter)grid.getAdapter()).getImages();
				else if (grid.getAdapter() instanceof ListItemAdapter)
					images = Arrays.asList(((ListItemAdapter)grid.getAdapter()).getImages());
				if (images != null) {
					int index = lastVisible;
					if (lastVisible < images.size()) {
						// count is the exclusive end index, capped at the list size.
						long count = (lastVisible + prefetchCount) > images.size() ? images.size() : lastVisible + prefetchCount;
						List<SnapImage> toLoad = new ArrayList<>();
						for (int i = index; i < count; i++)
							toLoad.add(images.get(i));
						Prefetcher.enqueueThumbnails(this, m_bravazo, m_snapAlbum, toLoad);
					}
				}
		}
		else
			if (lastVisible < mLastPrefetchStart)
				mLastPrefetchStart = lastVisible;
	}

	/**
	 * Installs a scroll listener that shows the fast scroller and an index label while the user
	 * flings through long lists, and asks for prefetching on every scroll event.
	 */
	public void enableFastScroll(final AbsListView grid) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Fast scroll never runs on TV and can be turned off by preference; the scroller starts
		// disabled.
		final boolean fastScroll = !SDKHelper.isTV(this) && prefs.getBoolean("enable_fastscroll", true);
		grid.setFastScrollEnabled(false);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean track = false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (fastScroll) {
					// Tracking starts only while scrolling lists longer than 20 items with
					// alwaysList, or 30 items otherwise. Going idle restores the sort header.
					int min = prefs.getBoolean("alwaysList", false) ? 20 : 30;
					if (scrollState != SCROLL_STATE_IDLE && grid.getCount() > min)
						track = true;
					else {
						track = false;
						fillSortHeader();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (fastScroll && track) {
					// At the first item, with swipe-to-refresh on, the scroller is hidden and the
					// header shows the sort again.
					if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
						grid.setFastScrollEnabled(false);
						fillSortHeader();
					} else {
						grid.setFastScrollEnabled(true);
						Object item = grid.getItemAtPosition(firstVisibleItem);
						if (item instanceof SnapImage) {
							// The label comes from the top visible item's value for the current
							// sort, such as its name or date.
							String index = ((SnapImage) item).getStringForSort(mCurrentSort);
							if (index != null) {
								updateScrollIndexLayout(index);
							}
						} else
							fillSortHeader();
					}
				}
				// Prefetching starts from the item just past the visible range.
				prefetch(view, firstVisibleItem + visibleItemCount);
			}
		});
	}

	/**
	 * TV version of the index label: it follows the D-pad selection while the grid has focus, and
	 * shows the sort header otherwise.
	 */
	public void showFastScrollPosition() {
		final GridView grid = getGridView();
		if (grid != null) {
			int position = grid.getSelectedItemPosition();
			if (position >= 0 && grid.hasFocus()) {
				Object item = grid.getItemAtPosition(position);
				if (item instanceof SnapImage) {
					String index = ((SnapImage)item).getStringForSort(mCurrentSort);
					if (index != null) {
						updateScrollIndexLayout(index);
					}
				}
				else
					fillSortHeader();
			}
			else
				fillSortHeader();
		}
	}

	public static void hideYears(Activity activity) {
		activity.findViewById(R.id.year_layout_scroll).setVisibility(View.GONE);
	}

	/**
	 * Adds one button per year from the current year down to the oldest, highlights the newest
	 * year, and returns the newest year.
	 */
	public static int addYears(final Activity activity, final View.OnClickListener listener) {
		activity.findViewById(R.id.year_layout_scroll).setVisibility(View.VISIBLE);
		final ViewGroup yearLayout = (ViewGroup)activity.findViewById(R.id.year_layout);
		yearLayout.removeAllViews();
		final TextView sort_title = (TextView)activity.findViewById(R.id.sort_title);
		// A newest year of 0 means unknown and falls back to the current year.
		long newest = SDKHelper.getSessionLong(activity, "newest_year");
		int current = Calendar.getInstance(Locale.US).get(Calendar.YEAR);
		if (newest == 0)
			newest = current;
		long oldest = SDKHelper.getSessionLong(activity, "oldest_year");
		// An oldest year before current minus the remote limit, including 0, is replaced by the
		// remote oldest_year value.
		if (oldest < (current - RemoteConfig.number("oldest_year_limit")))
			oldest = RemoteConfig.number("oldest_year");
		if (current >= oldest) {
			// i and current fall together, so each button shows and stores its own year. Example:
			// current Y and oldest Y-2 give buttons Y, Y-1 and Y-2.
			for (int i = current; i >= oldest; i--) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				final Button button = new Button(activity);
				button.setLayoutParams(params);
				button.setBackgroundResource(R.drawable.focused);
				button.setAlpha(0.8f);
				button.setTag(current);
				if (i == newest) {
					button.setTextColor(activity.getResources().getColor(R.color.accent));
					button.setText(Html.fromHtml("<u><b>" + current + "</b></u>"));
				}
				else {
					button.setTextColor(sort_title.getCurrentTextColor());
					button.setText(String.valueOf(current));
				}
				// A tap highlights its button, then runs the caller's listener, which loads that
				// year.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int hold = (Integer) button.getTag();
						selectYearButton(activity, hold);
						listener.onClick(view);
					}
				});
				yearLayout.addView(button);
				current--;
			}
		}
		// The header changes height, so sizes are recalculated once after layout, on whichever
		// activity type hosts it.
		final View header = activity.findViewById(R.id.headerLayout);
		ViewTreeObserver observer = header.getViewTreeObserver();
		if (observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver observer = header.getViewTreeObserver();
					observer.removeOnGlobalLayoutListener(this);
					if (activity instanceof ThumbnailActivity)
						((ThumbnailActivity)activity).recalculateHeaderSizes();
					else if (activity instanceof SelectAlbumActivity)
						((SelectAlbumActivity)activity).recalculateHeaderSizes();
				}
			});
		}
		return (int)newest;
	}

	/**
	 * Highlights the button whose tag matches the selected year and resets the others to the
	 * header text colour.
	 */
	public static void selectYearButton(Activity activity, int selected) {
		final ViewGroup yearLayout = (ViewGroup)activity.findViewById(R.id.year_layout);
		final TextView sort_title = (TextView)activity.findViewById(R.id.sort_title);
		int childCount = yearLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			Button button = (Button)yearLayout.getChildAt(i);
			int year = (Integer)button.getTag();
			if (year == selected) {
				button.setTextColor(activity.getResources().getColor(R.color.accent));
				button.setText(Html.fromHtml("<u><b>" + year + "</b></u>"));
			}
			else {
				button.setTextColor(sort_title.getCurrentTextColor());
				button.setText(String.valueOf(year));
			}
		}
	}

	/**
	 * Starts a gallery slideshow that spans all years, through a synthetic album with id slideshow
	 * and the RECENT album named as its multi-slideshow source.
	 */
	public static void slideshowAllYears(Activity activity, Account account) {
		final Intent intent = new Intent();
		intent.setClass(activity, GalleryActivity.class);
		intent.putExtra("account", account);
		final SnapAlbum album = new SnapAlbum();
		album.put("id", "slideshow");
		intent.putExtra("album", album);
		intent.putExtra("multiSlideshowAlbum", "RECENT");
		intent.putExtra("slideshow", true);
		intent.putExtra("multiSlideshow", true);
		activity.startActivityForResult(intent, 202);
	}

	public void recalculateHeaderSizes() {
	}

	/**
	 * Sorts 12, 3 and 6 flip the arrow relative to the others, so one direction shows the same
	 * arrow for every sort type.
	 */
	public boolean reverseIndicator(int which) {
		return (which == 12 ||
				which == 3 ||
				which == 6
		);
	}
}
