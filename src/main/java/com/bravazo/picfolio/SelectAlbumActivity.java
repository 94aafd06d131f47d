package com.bravazo.picfolio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.picfolio.tasks.DeleteImportSessionAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.PrefetchAlbumContentAsyncTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.picfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.picfolio.tasks.SendAlbumUrlTask;
import com.bravazo.picfolio.tasks.SendLogsAsyncTask;
import com.bravazo.picfolio.tasks.StartImportGooglePhotosAsyncTask;
import com.bravazo.picfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Amazon;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.utils.StorageUtils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Lists albums for the active source and drives the onboarding wizard through the static
 * WizardActivity.sHandler. mProgressLock guards mProgressTimer, which is touched both from the UI
 * thread and from a Timer thread.
 *
 * Album grid screen. Results from login, the wizard, calibration, account files and the album and
 * gallery screens (request 202) all come back through onActivityResult.
 *
 * Album list screen. Search, sort, menu, media keys and the overflow bottom sheet all end in
 * handleOptionSelected, so each action has one place where its checks are made.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Accounts read from the account file. populateList loads only when this holds at least one
	 * entry and always uses the first one. onCreate sets it back to null when postBan is unset,
	 * which sends postCreate to the login wizard.
	 */
	public List<Account> m_accounts = null;
	/**
	 * Session object for the first account. populateList creates it through Bravazo.getInstance,
	 * and the login, account-switch and migration results in onActivityResult replace it. Several
	 * menus and sheets check it for null before reading the account.
	 */
	public Bravazo m_bravazo = null;
	/**
	 * Exists only while the enable_local_photos preference is on. supportLocalPhotos creates it
	 * and removes it, and its callbacks switch the screen between the local, network and service
	 * sources.
	 */
	private LocalTabHelper mLocalTabHelper = null;
	/**
	 * The progress dialog that stopProgress dismisses and clears. Paths that show a dialog store
	 * it here, or hand it over through setProgress, so that the next stopProgress closes it.
	 */
	private MaterialDialog m_progressDialog = null;
	private MaterialDialog m_upgradeDialog = null;
	/**
	 * Adapter position of the album whose context menu was opened last. onContextItemSelected,
	 * onSavePermission and SaveAlbumAsyncTask read the album back from this position later.
	 */
	private int m_position = 0;
	/**
	 * Mirrors the categories preference. onCreate loads it and toggleCategories flips it and
	 * writes it back.
	 */
	private boolean m_categories = false;
	/**
	 * True once the album list came from supplied albums (intent extra, AlbumContext file or
	 * m_albums) rather than from a loader task. getAlbums returns m_albums only while this is set.
	 */
	private boolean m_albumLaunch = false;
	/**
	 * Copy of the supplied album array, sorted by populateList. lightRefresh and populateList fall
	 * back to it when the intent asks for internal albums and no other source is found.
	 */
	private SnapImage[] m_albums = null;
	/**
	 * Loaded from the honorHidden preference in onCreate.
	 */
	private boolean m_isHidden = true;
	private boolean m_nagged = false;
	/**
	 * Search box. Each text change filters the current AlbumListAdapter, and
	 * onRetainCustomNonConfigurationInstance returns its text.
	 */
	private EditText m_searchField = null;
	/**
	 * Album passed in the contactAlbum extra. Its name, when present, is added to the window
	 * title.
	 */
	private SnapAlbum m_contactAlbum = null;
	/**
	 * Starting location this screen last loaded. checkDialog and the request-202 result compare it
	 * with the stored location, and a mismatch triggers a fresh populateList.
	 */
	public String m_startingFolder = null;
	/**
	 * Sort id picked up by the last fillSortHeader call, or -1 before the first call. Fast-scroll
	 * labels pass it to getStringForSort.
	 */
	int mCurrentSort = -1;
	/**
	 * The account bottom-sheet listener built in onCreate. The toolbar navigation icon, the
	 * account toolbar view from supportLocalPhotos and the overflow sheet's accounts item all
	 * reuse this one instance.
	 */
	private View.OnClickListener mAccountsListener = null;
	/**
	 * Oldest year reported by the recent-years album in fillYearHeader, or 0 when none. A nonzero
	 * value that differs from the session value oldest_year forces a reload after request 202.
	 */
	public long oldest_year = 0L;
	/**
	 * Column width in pixels chosen by configView for the thumbnail grid. It stays -1 until the
	 * first thumbnail layout.
	 */
	int m_columnWidth = -1;
	/**
	 * When true, the wizard's limitIsLoaded reports -1 (nothing found) without looking at the
	 * adapter.
	 */
	public boolean foundNothing = false;
	private Object mProgressLock = new Object();
	/**
	 * Timer that delays the loading dialog in populateList. populateList replaces it on each empty
	 * load, and stopProgress cancels it and sets it to null.
	 */
	Timer mProgressTimer = new Timer();
	/**
	 * Time of the last onResume. onBackPressed uses it so that a back press just after returning
	 * leaves the screen instead of scrolling to the top.
	 */
	long mLastResume = 0L;
	/**
	 * Set while the add-account flow from the account sheet is running. A cancelled login result
	 * then skips the must-allow dialog, and onActivityResult clears the flag.
	 */
	boolean mAdding = false;
	/**
	 * Time of the last refresh of the by-year recent view. refresh warns when another one comes
	 * within 60 seconds.
	 */
	public long mLastRefresh = 0;
	/**
	 * Null only when onCreate fell back to the empty layout, because the method returns before
	 * assigning it. onResume uses that to skip its setup.
	 */
	private SwipeRefreshLayout mSwipeLayout = null;

	/**
	 * Tab type used for sort preference keys and album loads. A service tab reports TYPE_IMPORTED
	 * in picker mode or for an account already moved to the picker, so every caller that builds
	 * keys or starts a load with getType() uses the imported type there.
	 */
	public int getType() {
        int type = LocalTabHelper.activeTab(this);
        
        // PICKER: If this is a SERVICE tab but migrated to PICKER, return IMPORTED
        if (type == LocalTabHelper.TYPE_SERVICE && (Constants.isPicker() || (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null && Bravazo.INSTANCE.getAccount().isMigratedToPicker()))) {
            return LocalTabHelper.TYPE_IMPORTED;
        }

        return type;
    }

	/**
	 * Only forwards to the superclass. configView posts a call to it 100 ms after a layout change
	 * in multi-window mode.
	 */
	@Override
	public void onAttachedToWindow () {
	    super.onAttachedToWindow();
    }

    /**
     * Maps the theme preference to a night mode: "0" follows the system, "10" forces light and any
     * other value forces dark. Users who already dismissed the intro but lack migrated2021 get
     * "20", which falls into the dark branch.
     */
    public static void assignTheme(Activity activity) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String theme = sharedPref.getString("theme","0");
		boolean showIntro = sharedPref.getBoolean("introDialog",true);
		// migrated2021 is written by displayIntroDialog, both on first run and in its later
		// migration step, so this override holds only until that step has run once.
		if (!showIntro && !sharedPref.getBoolean("migrated2021",false))
            theme = "20";
		if (theme.equals("0"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		else if (theme.equals("10"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}
	/**
	 * Stores a new album-list sort for the current tab. Choosing the sort that is already active
	 * flips its reverse flag. Choosing another one stores it ascending. Example: stored 5 (not
	 * reversed); tapping 5 stores reverse true, tapping 0 stores 0 with reverse false.
	 */
	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem item, int id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// 5 is the album sort used when the tab has none stored, and fillSortHeader labels it as
		// date updated.
		int selectedSort = sharedPref.getInt(LocalTabHelper.sortAlbumsVariable(this,getType()), 5);
		boolean reverse = false;
		if (selectedSort == id) {
			reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this,getType()), false);
			reverse = !reverse;
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(LocalTabHelper.sortAlbumsVariable(this,getType()), id);
		editor.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this,getType()), reverse);
		editor.apply();

		// The header is redrawn before the reload, so the label and arrow change at once and do
		// not wait for the albums.
		fillSortHeader();

		// Reloads the album list through GetAlbumsAsyncTask so the new order takes effect.
		GetAlbumsAsyncTask loader = new GetAlbumsAsyncTask(this, false, true, getType());
		loader.execute();
	}

	/**
	 * Stores a thumbnail sort. With thumbnail false, the id is saved for the current folder only,
	 * and picking the folder's current sort flips its reverse flag. With thumbnail true (the
	 * sheet's apply button), every key starting with the thumbnail sort prefix is removed and the
	 * id becomes the tab-wide default.
	 */
	public void sortSelected(int id, boolean thumbnail) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Service tabs keep the starting location in the session, while local and network tabs
		// keep it in LocalTabHelper. Every sort method here reads it the same way so the
		// per-folder key suffix matches.
		String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this))
			startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");

        SharedPreferences.Editor editor = sharedPref.edit();
		if (thumbnail) {
			// The apply path keeps the current folder's direction and copies it to the tab-wide
			// reverse key.
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + startingFolder, false);
            List<String> toRemove = new ArrayList<String>();
			Map<String, ?> map = sharedPref.getAll();
			Set<String> keys = map.keySet();
			// Per-folder keys are the prefix plus a folder id, so this prefix match catches all of
			// them as well as the tab-wide key. The putInt that follows writes the tab-wide value
			// again.
			for (String key : keys) {
				if (key.startsWith(LocalTabHelper.sortThumbnailsVariable(this,getType())))
					toRemove.add(key);
            }
            for (String key : toRemove)
                editor.remove(key);
            editor.putInt(LocalTabHelper.sortThumbnailsVariable(this,getType()), id);
            editor.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()), reverse);
        } else {
			// Per-folder lookup with SnapAlbum.defaultSort as the fallback. Toggling compares
			// against the folder's own stored value, not the tab-wide one.
			int selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()) + startingFolder, SnapAlbum.defaultSort(this));
			boolean reverse = false;
			if (selectedSort == id) {
				reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + startingFolder, false);
				reverse = !reverse;
			}
            editor.putInt(LocalTabHelper.sortThumbnailsVariable(this,getType()) + startingFolder, id);
            editor.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + startingFolder, reverse);
        }
		editor.apply();

		fillSortHeader();
		// Cached image lists were built in the old order, so they are dropped before the reload.
		m_bravazo.clearImageListCache();
		GetAlbumsAsyncTask loader = new GetAlbumsAsyncTask(this, false, true, getType());
		loader.execute();
	}

	/**
	 * Sets the arrow shown beside one sort entry in a sort sheet. Entries other than the active
	 * sort get resource 0, which clears the icon. For the active entry, reverseIndicator decides
	 * which arrow means the stored direction: sort 3 not reversed shows ic_arrowup, and sort 1 not
	 * reversed shows ic_arrowdown.
	 */
	public void applySortIndicator(BottomSheetItem item, int id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this))
			startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");

		int direction = R.drawable.ic_arrowup;
		// A starting location of "root", or one containing "_root", lists albums. Any other
		// location is a folder of photos, so the thumbnail sort keys apply. A null location also
		// counts as albums.
		boolean thumbnails = (startingFolder != null && !startingFolder.equals("root") && !startingFolder.contains("_root"));
		if (thumbnails) {
			int selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()) + startingFolder, -1);
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + startingFolder, false);

			// -1 means this folder has no sort of its own, so the tab-wide thumbnail sort and
			// direction are used.
			if (selectedSort == -1) {
				selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()), SnapAlbum.defaultSort(this));
				reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()), false);
			}
			if (selectedSort == id) {
				if (reverse)
					direction = reverseIndicator(id) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
				else
					direction = !reverseIndicator(id) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			} else {
				direction = 0;
			}
		} else {
			// The album sort is tab-wide, with no per-folder suffix, and 5 is its default.
			int selectedSort = sharedPref.getInt(LocalTabHelper.sortAlbumsVariable(this,getType()), 5);
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this,getType()), false);
			if (selectedSort == id) {
				if (reverse)
					direction = reverseIndicator(id) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
				else
					direction = !reverseIndicator(id) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			} else {
				direction = 0;
			}
		}
		item.setImageResource(direction);
	}

	/**
	 * Updates the sort header label and arrow from the stored preferences, using the same folder
	 * test and fallbacks as applySortIndicator. It also records the active sort in mCurrentSort
	 * for fast-scroll labels.
	 */
	public void fillSortHeader() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String folder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this))
			folder = LocalTabHelper.getLocalStartingLocation(this, "root");

		int direction = R.drawable.ic_arrowup;
		// Same album-or-folder test as applySortIndicator. The two must agree or the header and
		// the sheet show different sorts.
		boolean thumbnails = (folder != null && !folder.equals("root") && !folder.contains("_root"));
		if (thumbnails) {
			int sort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()) + folder, -1);
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + folder, false);
			// No per-folder sort stored, so the tab-wide thumbnail sort and its reverse flag are
			// used.
			if (sort == -1) {
				sort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()), SnapAlbum.defaultSort(this));
				reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()), false);
			}
			ImageView imageView = (ImageView)this.findViewById(R.id.sort_direction);
			TextView text = (TextView)this.findViewById(R.id.sort_title);
			// The style is set back to normal before the label is written.
			text.setTypeface(null, Typeface.NORMAL);
			switch (sort) {
				case 1:
					text.setText(R.string.date_taken);
					break;
				// Ids 5 and 12 share one label: the default-sort text on service tabs and date
				// updated elsewhere. Unknown ids fall through to the name label.
				case 5:
				case 12:
					if (LocalTabHelper.isServicePhotos(this))
						text.setText(com.bravazo.photos2.R.string.sort_default);
					else
						text.setText(R.string.date_updated);
					break;
				case 3:
					text.setText(R.string.name);
					break;
				case 6:
					text.setText(R.string.type);
					break;
				default:
					text.setText(R.string.name);
			}
			// Fast-scroll callbacks use this id to ask each item for its sort key.
			mCurrentSort = sort;
			if (reverse)
				direction = reverseIndicator(mCurrentSort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			else
				direction = !reverseIndicator(mCurrentSort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			imageView.setImageResource(direction);
		} else {
			int sort = sharedPref.getInt(LocalTabHelper.sortAlbumsVariable(this,getType()), 5);
			ImageView imageView = (ImageView)this.findViewById(R.id.sort_direction);
			TextView text = (TextView)this.findViewById(R.id.sort_title);
			// Only ids 0 and 5 are offered for albums. Any other stored id leaves the previous
			// label text unchanged.
			switch (sort) {
				case 0:
					text.setText(R.string.name);
					break;
				case 5:
					text.setText(R.string.date_updated);
					break;
			}
			mCurrentSort = sort;
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this,getType()), false);
			if (reverse)
				direction = reverseIndicator(mCurrentSort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			else
				direction = !reverseIndicator(mCurrentSort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			imageView.setImageResource(direction);
		}
	}

	/**
	 * Wires the sort button and the grid/list toggle, sets the toggle icon for the current mode,
	 * then fills the sort header once.
	 */
	public void initHeader() {
		View sortButton = this.findViewById(R.id.sort_button);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("sort_button");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				String startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
				if (!LocalTabHelper.isServicePhotos(SelectAlbumActivity.this))
					startingLocation = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
				// Folder locations get the thumbnail sort sheet, and album locations get the album
				// sort sheet. The test matches the one in fillSortHeader.
				if (startingLocation != null && !startingLocation.equals("root") && !startingLocation.contains("_root")) {
					View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);

					if (SDKHelper.isTV(SelectAlbumActivity.this)) {
						// On TV the sheet is padded by the calibration inset plus 2 px. Example:
						// calibrate 10 gives 12 px on every side.
						int calibrate = sharedPref.getInt("calibrate", 0) + 2;
						bottomLayout.setPadding(calibrate,calibrate,calibrate,calibrate);
						View nested = bottomLayout.findViewById(R.id.nested_layout);
						if (nested != null)
							nested.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8),0,SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8),0);
					}

					bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
					TextView tv = (TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title);
					tv.setText(R.string.menu_sort);
					ImageView iv = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
					iv.setImageResource(R.drawable.ic_sort);

					// The default entry passes thumbnail false, so it sets this folder's sort.
					// Tapping it again flips direction.
					bottomLayout.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sortSelected(SnapAlbum.defaultSort(SelectAlbumActivity.this), false);
							dialog.dismiss();
						}
					});
					// Outside service tabs the default order is shown as date updated, matching
					// the header label for ids 5 and 12.
					if (!LocalTabHelper.isServicePhotos(SelectAlbumActivity.this))
						((BottomSheetItem)bottomLayout.findViewById(R.id.sort_default)).setText(getResources().getString(R.string.date_updated));
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_default), SnapAlbum.defaultSort(SelectAlbumActivity.this));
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
					// File size is not offered for folders, and the remaining entries are default,
					// date taken, file name (3) and file type (6).
					bottomLayout.findViewById(R.id.sort_filesize).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sortSelected(6, false);
							dialog.dismiss();
						}
					});
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filetype), 6);

					final String finalStartingLocation = startingLocation;
					// Apply takes this folder's effective sort and makes it the tab-wide default
					// through the thumbnail true path, clearing all per-folder choices.
					bottomLayout.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(SelectAlbumActivity.this,getType()) + finalStartingLocation, -1);
							if (selectedSort == -1)
								selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(SelectAlbumActivity.this,getType()), SnapAlbum.defaultSort(SelectAlbumActivity.this));
							sortSelected(selectedSort, true);
							dialog.dismiss();
						}
					});
					dialog.setContentView(bottomLayout);
					// The sheet opens fully expanded, so every entry is visible without dragging.
					dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
					// Gives a remote or keyboard a starting focus: the default entry on service
					// tabs, date taken elsewhere.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog1) {
							if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this))
								bottomLayout.findViewById(R.id.sort_default).requestFocus();
							else
								bottomLayout.findViewById(R.id.sort_datetaken).requestFocus();
						}
					});
					dialog.show();
				} else {
					View bottomLayout = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);

					if (SDKHelper.isTV(SelectAlbumActivity.this)) {
						int calibrate = sharedPref.getInt("calibrate", 0) + 2;
						bottomLayout.setPadding(calibrate,calibrate,calibrate,calibrate);
						View nested = bottomLayout.findViewById(R.id.nested_layout);
						if (nested != null)
							nested.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8),0,SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8),0);
					}

					bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
					TextView tv = (TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title);
					tv.setText(R.string.menu_sort);
					ImageView iv = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
					iv.setImageResource(R.drawable.ic_sort);

					bottomLayout.findViewById(R.id.sort_name).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Album sorting goes through the dialog overload, which toggles
							// direction on a repeat tap.
							sortSelected(dialog, (BottomSheetItem)view, 0);
							dialog.dismiss();
						}
					});
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_name), 0);
					// Albums can be sorted by name (0) or date modified (5) only. The date-created
					// entry is hidden.
					bottomLayout.findViewById(R.id.sort_datecreated).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sortSelected(dialog, (BottomSheetItem)view, 5);
							dialog.dismiss();
						}
					});
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified), 5);

					dialog.setContentView(bottomLayout);
					dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog1) {
							bottomLayout.findViewById(R.id.sort_name).requestFocus();
						}
					});
					dialog.show();
				}
			}
		});

		final ImageButton layoutButton = (ImageButton) this.findViewById(R.id.layout_button);
		// Flips between thumbnail grid and one-column list, then lets configView rebuild the grid.
		// The icon then shows the layout a second tap would switch to.
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("layout_button");
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
				LocalTabHelper.setThumbnails(getBaseContext(), !thumbnails);
				configView();
				if (thumbnails)
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				else
					layoutButton.setImageResource(R.drawable.ic_lists);
			}
		});
		// Initial icon: ic_lists while the grid is shown and ic_thumbnails while the list is
		// shown, the same rule the click handler uses.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
		if (thumbnails)
			layoutButton.setImageResource(R.drawable.ic_lists);
		else
			layoutButton.setImageResource(R.drawable.ic_thumbnails);

		fillSortHeader();
	}

	/**
	 * Builds the screen, reads stored state and accounts, then runs postCreate either at once or
	 * after a blocking dialog is dismissed. Steps that need the main layout are skipped when it
	 * cannot be inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkLogging(this);
		Analytics.initMixpanel(this);
		// Each task class's getMaxThreads is called once before any loads start. Any Throwable is
		// swallowed so the screen still opens.
		try {
			ThumbBaseAsyncTask.getMaxThreads();
			SMBThumbBaseAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();
			GetAlbumImagesAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
			SMBGetImageAsyncTask.getMaxThreads();
			GalleryBaseAsyncTask.getMaxThreads();
		}
		catch(Throwable th) {
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Copied into a static read elsewhere. It defaults to true when the preference was never
		// written.
		Constants.LIMIT_DOWNLOADS = prefs.getBoolean("limit_downloads", true);

		Intent intent = getIntent();
		m_contactAlbum = (SnapAlbum)intent.getSerializableExtra("contactAlbum");
		if (m_contactAlbum != null) {
			String name = (String)m_contactAlbum.get("name");
			if (name != null) {
				// Only a contact album with a name changes the title here, and the plain title set
				// after the toolbar is created later replaces it.
				setTitle("pixFolio - " + name);
			}
		}

		SDKHelper.setPrivateWindow(this);

		// Records the location the list will first load. checkDialog later compares against this
		// to detect a change made on another screen.
		m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this)) {
			m_startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
		}
		// A missing main layout leaves an empty screen with a dialog that finishes the activity
		// when dismissed. The early return skips all later setup, so mSwipeLayout stays null.
		try {
			setContentView(R.layout.main);
		}
		catch(Exception e) {
			Bravazo.log("", e);
			setContentView(R.layout.empty);
			MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this)
				.title(R.string.app_name)
				.content("Unable to find necessary resources within the app package.\n\nIf this app was side loaded, the APK file likely lacks the correct packaged resources for this device.")
				.positiveText(R.string.dialog_ok)
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SelectAlbumActivity.this.finish();
					}
				})
				.autoDismiss(true)
				.build();
			SharedConstants.roundCorners(dialog);
			dialog.show();
			return;
		}
		Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		setTitle("pixfolio");
		toolbar.setTitle("pixfolio");
		toolbar.setTitleTextAppearance(this, R.style.TitleTextAppearance);
		// With local photos enabled, or on phones, the title and navigation insets are zeroed so
		// the account toolbar can sit flush left.
		if (prefs.getBoolean("enable_local_photos", false) || (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this))) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}

		toolbar.setNavigationIcon(R.drawable.ic_person_settings);
		// The listener is kept in mAccountsListener so other entry points open the same account
		// sheet.
		toolbar.setNavigationOnClickListener(mAccountsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("action_accounts");
				AccountsActivity.ADDING = false;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);

				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					// TV padding is the calibration inset plus 2 px, as in the sort sheets.
					int calibrate = prefs.getInt("calibrate", 0);
					bottomLayout.setPadding(2 + calibrate, 2 + calibrate, 2 + calibrate, 2 + calibrate);
					View nestedLayout = bottomLayout.findViewById(R.id.nested_layout);
					if (nestedLayout != null) {
						nestedLayout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
					}
				}
				View header = bottomLayout.findViewById(R.id.bottom_sheet_header);
				header.setVisibility(View.VISIBLE);
				// The first entry is the base account, prefixed "Default: ". Others come from
				// userAccounts. StringTokenizer treats each of the characters '<', '&' and '>' as
				// a delimiter, so "a<&&>b" yields "a" and "b".
				List<String> accounts = new ArrayList<String>();
				accounts.add("Default: " + prefs.getString("baseUser", ""));
				String saccounts = prefs.getString("userAccounts", null);
				String local = null;
				SMBConnection activeNetwork = null;
				if (saccounts != null) {
					StringTokenizer st = new StringTokenizer(saccounts, "<&&>");
					while (st.hasMoreElements()) {
						accounts.add((String)st.nextElement());
					}
				}
				final String currentuser = prefs.getString("currentUser", null);
				String accountTitle = currentuser;
				if (accountTitle == null)
					accountTitle = prefs.getString("baseUser", "");
				// With several accounts, or no name at all, the header shows the generic
				// account-settings title instead of a user name.
				if (accounts.size() > 1 || accountTitle == null || accountTitle.trim().isEmpty())
					accountTitle = getResources().getString(R.string.settings_account);

				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(accountTitle);
				ImageView accountIcon = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
				accountIcon.setImageResource(R.drawable.ic_person_settings);
				// With local photos enabled, the header names the active source: the user or the
				// imported label for service, the share for network, the storage volume for local.
				if (prefs.getBoolean("enable_local_photos", false)) {
					if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
						String user = currentuser;
						if (user == null)
							user = prefs.getString("baseUser", getResources().getString(com.bravazo.photos2.R.string.account_default));
						accountTitle = user;
						if (Constants.isPicker() || (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker()))
							accountTitle = getResources().getString(com.bravazo.photos2.R.string.imported_google_photos);
						((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(accountTitle);
						accountIcon.setImageResource(R.drawable.ic_person);
						if (Constants.isPicker() || (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker())) {
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(getResources().getString(com.bravazo.photos2.R.string.imported_google_photos));
						}
					}
					else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
						accountIcon.setImageResource(com.bravazo.photos2.R.drawable.ic_folder_share);
						activeNetwork = PhotoUtils.activeNetwork(SelectAlbumActivity.this);
						if (activeNetwork == null)
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.photos2.R.string.tab_network);
						else
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(activeNetwork.getShare());
					}
					else {
						// A null storage name falls back to the generic local tab label.
						local = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
						if (local == null)
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.photos2.R.string.tab_local);
						else
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, local));
						accountIcon.setImageResource(com.bravazo.photos2.R.drawable.folder_open);
					}
				}

				// The active share is copied to a final local so the edit and logout listeners can
				// use it.
				final SMBConnection finalActiveNetworkShare = activeNetwork;
				bottomLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adding needs a connection. Network tabs show the no-network message and
						// other tabs the no-internet one.
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.no_network_connection);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.error_no_internet_available);
						}
						else {
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
								// On network tabs, adding opens the share setup with no existing
								// connection, so a new share is created.
								SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
								dialog.dismiss();
							}
							else {
								// Marks the add flow so a cancelled login does not show the
								// must-allow dialog. onActivityResult clears the flag.
								mAdding = true;
								Analytics.logEvent("action_add_account");
								String user = prefs.getString("currentUser", null);
								boolean setupAutoUpload = prefs.getBoolean("autoupload", false);

								// When the base account is active and auto-upload is on, a notice
								// appears first, and the login starts only from its positive
								// button.
								if (user == null && setupAutoUpload) {
									MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this)
										.content(R.string.default_auto_uploads)
										.positiveText(R.string.dialog_ok)
										.positiveFocus(true)
										.onPositive(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
												AccountsActivity.ADDING = true;
												startNewAccount(true);
											}
										})
										.build();
									dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
									dialog.show();

								}
								else {
									AccountsActivity.ADDING = true;
									startNewAccount(true);
								}
								// The sheet closes right away, even while the notice dialog is
								// still open.
								dialog.dismiss();
							}
						}
					}
				});
				// Local tabs cannot add accounts, network tabs relabel the entry as adding a
				// share, and picker or migrated accounts hide it.
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.photos2.R.string.network_share_add));
				}
				else if (Constants.isPicker() || (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker())) {
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				}

				// Editing exists only for network shares and reopens the share setup with the
				// active connection filled in. On other tabs the tap only closes the sheet.
				bottomLayout.findViewById(R.id.action_editaccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.no_network_connection);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.error_no_internet_available);
						}
						else {
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
								SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, finalActiveNetworkShare);
								dialog.dismiss();
							}
							else {
								dialog.dismiss();
							}
						}
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_editaccount)).setVisibility(View.VISIBLE);
				}
				else {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_editaccount)).setVisibility(View.GONE);
				}

				// The tree switch appears only on local tabs with an active storage volume. Its
				// value comes from LoadLocalAlbums.useTree for that volume.
				final String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					if (activeStorage != null) {
						final boolean showTree = LoadLocalAlbums.useTree(SelectAlbumActivity.this, activeStorage);
						bottomLayout.findViewById(R.id.action_showtree).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Analytics.logEvent("action_showtree");
								SharedPreferences.Editor editor = prefs.edit();
								// Both keys use the encoded volume name. The override flag records
								// that the user chose explicitly, and the tree flag stores the
								// inverted setting.
								editor.putBoolean("use_tree_override"+Uri.encode(activeStorage), true);
								editor.putBoolean("use_tree_"+Uri.encode(activeStorage), !showTree);
								editor.apply();
								// Reloads with fromRefresh true so the new folder layout is built.
								populateList(true, LocalTabHelper.TYPE_LOCAL);
								dialog.dismiss();
							}
						});
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_showtree)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								bottomLayout.findViewById(R.id.action_showtree).callOnClick();
							}
						}, showTree);
						bottomLayout.findViewById(R.id.action_showtree).setVisibility(View.VISIBLE);
					}
					else {
						bottomLayout.findViewById(R.id.action_showtree).setVisibility(View.GONE);
					}
				}
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					LinearLayout layout = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					List<String> storageVolumes = LoadLocalAlbums.sStorageVolumes;
					// A volume list is offered only when there are at least two volumes. Otherwise
					// the section is hidden and a separator is shown.
					if (storageVolumes.size() > 1) {
						for (final String storageVolume : storageVolumes) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
							// The active volume gets a check mark. Resource 0 clears the icon on
							// the others.
							if (storageVolume.equals(activeStorage)) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String title = getResources().getString(R.string.app_name);
									String prompt = getResources().getString(R.string.loading);
									// A loading dialog is registered through setProgress so the
									// next stopProgress closes it.
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, prompt, true, false));
									LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, storageVolume);
									((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
									((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).requestLayout();
									// The stored starting location is tied to the volume, so it is
									// reread before the reload.
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList(true, LocalTabHelper.TYPE_LOCAL);
								}
							});
							layout.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					LinearLayout layout = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					List<SMBConnection> sConnections = LoadSMBPhotos.loadSMBConnections(SelectAlbumActivity.this);
					// Shares are listed only when more than one is saved, mirroring the storage
					// volume list.
					if (sConnections.size() > 1) {
						for (final SMBConnection sconnection : sConnections) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(sconnection.toString());
							if (sconnection.equals(finalActiveNetworkShare)) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String title = getResources().getString(R.string.app_name);
									String prompt = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, prompt, true, false));
									LoadSMBPhotos.makeActiveConnection(SelectAlbumActivity.this, sconnection);
									((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).setText(sconnection.getShare());
									((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).requestLayout();
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									// Unlike the volume switch, this reload uses populateList()
									// without forcing a refresh.
									populateList();
								}
							});
							layout.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
					LinearLayout layout = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					// The account list always holds the base account, so more than one entry means
					// at least one extra account.
					if (accounts.size() > 1) {
						for (final String account : accounts) {
							String accountName = account;
							if (account == null) {
								accountName = "Default: " + prefs.getString("baseUser", "");
							}
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(accountName);
							// The check mark goes on the current user's entry, or on the Default
							// entry when no current user is stored.
							if (account.equals(currentuser) || (currentuser == null && account.startsWith("Default"))) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String title = getResources().getString(R.string.app_name);
									String prompt = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, prompt, true, false));
									// The work is posted to the UI thread's queue so the loading
									// dialog can appear before the account file is reread on the
									// UI thread.
									new Handler().post(new Runnable() {
										@Override
										public void run() {
											try {
												Intent syncService = new Intent();
												syncService.setClass(SelectAlbumActivity.this, SyncService.class);
												// Asks SyncService to stop before the account
												// changes. A failure to start the service is
												// ignored.
												syncService.putExtra("forceoff", true);
												startService(syncService);
											}
											catch (Throwable th) {
											}
											SharedPreferences.Editor editor = prefs.edit();
											// The Default entry is stored as no current user, so
											// the base account is used.
											if (!account.startsWith("Default")) {
												editor.putString("currentUser", account);
											}
											else
												editor.remove("currentUser");

											SDKHelper.commit(editor);

											// Session data and memory caches belong to the old
											// account, so they are cleared before the new
											// account's instance is built.
											SDKHelper.deleteSessionTime(SelectAlbumActivity.this);
											Bravazo.clearMemoryCaches();
											try {
												FileInputStream fis = SDKHelper.openFileInput(SelectAlbumActivity.this, AccountFile.FILENAME);
												m_accounts = AccountFile.read(SelectAlbumActivity.this, prefs, fis);
												// Builds the session for the first account in the
												// reread file. A missing or unreadable file is only
												// logged.
												Bravazo.getInstance(SelectAlbumActivity.this, m_accounts.get(0));
											} catch (FileNotFoundException e) {
												Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
											} catch (Throwable th) {
												Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", th);
											}
											// Restarts this screen with CLEAR_TOP so it is rebuilt
											// for the new account.
											Intent intent = new Intent(SelectAlbumActivity.this, SelectAlbumActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									});

								}
							});
							layout.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else {
					bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
				}


				bottomLayout.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_logout");
						// Stops any album prefetch before the confirmation dialog opens.
						PrefetchAlbumContentAsyncTask.mCancel = true;
						String dialogText = getResources().getString(com.bravazo.photos2.R.string.are_you_sure_logout);
						// Network tabs ask to disconnect the named share. A sheet with no account
						// list, on a setup that still has local photo access or a saved share,
						// warns that only the online account is removed.
						if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
							dialogText = getResources().getString(com.bravazo.photos2.R.string.disconnect_are_you_sure, finalActiveNetworkShare.toString());
						}
						else if (prefs.getBoolean("enable_local_photos", false) && bottomLayout.findViewById(R.id.action_noaccounts_seperator).getVisibility() == View.VISIBLE && (LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this) || LoadSMBPhotos.activeConnection(SelectAlbumActivity.this) != null)) {
							dialogText = getResources().getString(com.bravazo.photos2.R.string.online_logout_warning);
						}
						MaterialDialog confirmDialog = new MaterialDialog.Builder(SelectAlbumActivity.this)
							.content(dialogText)
							.positiveText(R.string.dialog_yes)
							.positiveFocus(true)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
										// The list is emptied first so the old share's folders are
										// not shown while the next connection loads.
										if (getListAdapter() instanceof AlbumListAdapter) {
											((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
											((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
										}
										LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
										SMBConnection a = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
										m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
										// With no share left, the label is reset, the empty list
										// is shown and share setup opens. Otherwise the next share
										// is loaded with a refresh.
										if (a == null) {
											((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).setText(com.bravazo.photos2.R.string.tab_network);
											((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).requestLayout();
											populateList();
											SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
										}
										else {
											((TextView) findViewById(com.bravazo.photos2.R.id.account_location)).setText(a.getShare());
											((TextView) findViewById(com.bravazo.photos2.R.id.account_location)).requestLayout();
											populateList(true, getType());
										}
									}
									else {
										String title = getResources().getString(R.string.app_name);
										String prompt = getResources().getString(R.string.deleting);
										MaterialDialog pw = MyProgressDialog.show(SelectAlbumActivity.this, title, prompt, true, false);
										setProgress(pw);
										// Other tabs remove the current account in the background.
										// currentuser is null when the base account is active.
										new DeleteAccountAsyncTask(SelectAlbumActivity.this, currentuser).execute();
									}
								}
							})
							.negativeText(R.string.dialog_no)
							.build();
						SharedConstants.roundCorners(confirmDialog);
						confirmDialog.show();
						dialog.dismiss();
					}
				});
				// Logout is hidden for network tabs with no share, for local tabs and for picker
				// accounts. On network tabs it is relabeled to name the share.
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (activeNetwork == null)
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
					else
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setText(getResources().getString(com.bravazo.photos2.R.string.network_share_disconnect, activeNetwork.getShare()));
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
				}
				else if (Constants.isPicker() || (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker())) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.action_migrateaccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						startMigration();
					}
				});
				// Migration is offered only when the picker is enabled and the current account has
				// not moved yet.
				if (Constants.enablePicker(SelectAlbumActivity.this) && m_bravazo != null && m_bravazo.getAccount() != null && !m_bravazo.getAccount().isMigratedToPicker()) {
					bottomLayout.findViewById(R.id.action_migrateaccount).setVisibility(View.VISIBLE);
				}
				else {
					bottomLayout.findViewById(R.id.action_migrateaccount).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_importgooglephotos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_importgooglephotos");
						dialog.dismiss();
						startGooglePhotosImport();
					}
				});
				// Import is shown only in picker mode or for a migrated account, the inverse of
				// the migration entry's condition.
				if (!Constants.isPicker() && (m_bravazo == null || m_bravazo.getAccount() == null || !m_bravazo.getAccount().isMigratedToPicker())) {
					bottomLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.GONE);
				}
				else {
					bottomLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.VISIBLE);
				}
				bottomLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
						intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
						// Request 202 returns through onActivityResult, which reloads when the
						// chosen starting folder differs from m_startingFolder.
						startActivityForResult(intent, 202);
					}
				});
				// Changing location needs a connected share on network tabs and photo permission
				// on local tabs. Service tabs always show it.
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (activeNetwork == null)
						bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					if (!LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this))
						bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.action_selectfolders).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(SelectAlbumActivity.this, SlideshowAlbumsActivity.class);
						startActivity(intent);
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (activeNetwork == null)
						bottomLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					if (!LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this))
						bottomLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Settings goes through handleOptionSelected, which checks m_bravazo
						// before opening.
						SelectAlbumActivity.this.handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});

				dialog.setContentView(bottomLayout);
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						// Picker mode focuses import, because the add entry is hidden there.
						if (Constants.isPicker())
							bottomLayout.findViewById(R.id.action_importgooglephotos).requestFocus();
						else
							bottomLayout.findViewById(R.id.action_addaccount).requestFocus();
					}
				});
				dialog.show();
				ReviewUtils.accountSheet(SelectAlbumActivity.this, SDKHelper.isTV(SelectAlbumActivity.this), Constants.AMAZON_STORE);
			}
		});

		// Set up the refresh layout
		mSwipeLayout = findViewById(R.id.swipeRefresh);
		// Pull-to-refresh is ignored on classic service accounts (not picker, not migrated), where
		// the spinner is only stopped.
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh the item list
				if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this) && !Constants.isPicker() && (Bravazo.INSTANCE == null || Bravazo.INSTANCE.getAccount() == null || !Bravazo.INSTANCE.getAccount().isMigratedToPicker())) {
					mSwipeLayout.setRefreshing(false);
					return;
				}
				refresh();
			}
		});

		// The upload button, header and grid layout are set up before any albums load, so the
		// first result lands in a configured grid.
		addUploadButton();

		initHeader();

		configView();

		SharedPreferences.Editor editor = prefs.edit();
		// hideAlbums is set back to true on every launch, so albums shown through the overflow
		// sheet are hidden again next time.
		editor.putLong("lastUsed", System.currentTimeMillis());
		editor.putBoolean("hideAlbums", true);

		SDKHelper.commit(editor);

		// With DEBUG_NEWACCOUNT set, accounts are not read and stay null, which sends postCreate
		// to the wizard.
		if (!Constants.DEBUG_NEWACCOUNT) {
			try {
				FileInputStream fis = SDKHelper.openFileInput(this, AccountFile.FILENAME);
				m_accounts = AccountFile.read(this, prefs, fis);
			} catch (FileNotFoundException e) {
				Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
			}
			catch (Throwable th) {
				Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", th);
			}
		}

		// The account toolbar and tab helper must exist before postCreate loads a tab.
		supportLocalPhotos();

		String lastsession = prefs.getString("lastSession", null);
		// A leftover import session is cleaned up in the background, but only when an account
		// exists to run it.
		if (lastsession != null) {
			if (m_accounts != null && m_accounts.size() > 0) {
				new DeleteImportSessionAsyncTask(this, Bravazo.getInstance(this, m_accounts.get(0)), lastsession).execute();
			}
		}

		// honorHidden is copied into honorHiddenPhotos once. Later launches see the new key and
		// skip this.
		if (prefs.contains("honorHidden") && !prefs.contains("honorHiddenPhotos")) {
			boolean hidden = prefs.getBoolean("honorHidden", true);
			SharedPreferences.Editor editshx = prefs.edit();
			editshx.putBoolean("honorHiddenPhotos", hidden);
			SDKHelper.commit(editshx);
		}

		m_isHidden = prefs.getBoolean("honorHidden", true);

		m_categories = prefs.getBoolean("categories", false);

		AbsListView list = findViewById(R.id.grid);
		list.setOnItemClickListener(this);
		// Fast scroll is configured before items arrive. enableFastScroll only sets a listener.
		enableFastScroll(list);
		// On TV, with the remote flag on, moving the selection or focus shows the selected item's
		// sort key in the header.
		if (SDKHelper.isTV(this) && RemoteConfig.bool("show_index_on_scroll")) {
			list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					showFastScrollPosition();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					showFastScrollPosition();
				}
			});
		}

		// Long presses on grid items open the album context menu.
		registerForContextMenu(list);

		Button searchButton = findViewById(R.id.searchButton);
		// The search button starts hidden. When pressed, it opens a ThumbnailActivity for a SEARCH
		// album whose id and path are "SEARCH" plus the encoded text, for example
		// "SEARCHbeach%20trip".
		searchButton.setVisibility(View.GONE);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String search = m_searchField.getText().toString();

				SnapAlbum album = new SnapAlbum();
				album.put("search", true);
				album.put("id", "SEARCH" + Uri.encode(search));
				album.put("path", "SEARCH" + Uri.encode(search));

				Intent intent = new Intent();
				intent.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("album", album);
				startActivityForResult(intent, 202);
			}
		});

		m_searchField = findViewById(R.id.searchField);
		m_searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				// Each keystroke filters the current adapter. This assumes the adapter is an
				// AlbumListAdapter whenever one is set.
				if (getListView() != null && getListAdapter() != null) {
					((AlbumListAdapter)getListAdapter()).filter(text);
				}
			}
		});
		ImageButton clearSearch = findViewById(R.id.clearsearch);
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListAdapter() != null) {
					m_searchField.setText("");
					((AlbumListAdapter)getListAdapter()).filter("");
				}
			}
		});
		clearSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus reaches the clear button, the soft keyboard is closed.
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		if (!SDKHelper.isTV(this))
			clearSearch.setBackgroundDrawable(null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Until postBan is set, which displayIntroDialog does on first run, stored accounts are
		// discarded and the account file deleted, so the wizard runs. loginAttempts is reset only
		// once, guarded by resetLoginCount.
		if(!prefs.getBoolean("postBan", false)) {
			m_accounts = null;
			SDKHelper.deleteFile(this, AccountFile.FILENAME);
			if (!prefs.getBoolean("resetLoginCount", false)) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("resetLoginCount", true);
				edit.putInt("loginAttempts", 0);
				edit.apply();
			}
		}

		Bravazo.log("Morgan - google photos api: " + prefs.getBoolean("googlephotosapi", false));
		// A remote startup message, or a one-time sideload warning, holds postCreate until the
		// dialog is dismissed. The warning flag is saved before the dialog shows.
		if (RemoteConfig.startupMessage() != null) {
			MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.app_name)
				.content(RemoteConfig.startupMessage())
				.positiveText(R.string.dialog_ok)
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						postCreate(savedInstanceState);
					}
				})
				.autoDismiss(true)
				.build();
			SharedConstants.roundCorners(dialog);
			dialog.show();
		}
		else if (!SharedConstants.DEBUG_BUILD && SharedConstants.SIDELOAD && !prefs.getBoolean("sideload_warning", false)) {
			SharedPreferences.Editor editor3 = prefs.edit();
			editor3.putBoolean("sideload_warning", true);
			editor3.apply();

			MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(com.bravazo.photos2.R.string.warning)
				.content(com.bravazo.photos2.R.string.sideload_warning)
				.positiveText(R.string.dialog_ok)
				.positiveFocus(true)
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						postCreate(savedInstanceState);
					}
				})
				.autoDismiss(true)
				.build();
			SharedConstants.roundCorners(dialog);
			dialog.show();
		}
		else {
			postCreate(savedInstanceState);
		}
	}

	/**
	 * Either loads the album list or starts the login wizard, then may auto-start a slideshow. A
	 * failed license check on store builds stops here and leaves the screen empty.
	 */
	public void postCreate(Bundle savedInstanceState) {
		if (Constants.AMAZON_STORE) {
			if (!Amazon.checkLicense(this)) {
				return;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		Intent intent = this.getIntent();

		// Loads only when accounts exist, the googlephotosapi flag is set and no invalid_grant was
		// recorded. Any other state goes to the wizard.
		if (m_accounts != null && prefs.getBoolean("googlephotosapi", false) && m_accounts.size() != 0 && !prefs.getBoolean("invalid_grant", false)) {
			fillYearHeader();
			// A forceRefresh extra loads with fromRefresh true.
			if (intent != null && intent.getBooleanExtra("forceRefresh", false)) {
				populateList(true, getType());
			} else {
				populateList();
			}
		} else {
			// After an invalid grant, the session login flags are cleared so the wizard starts a
			// fresh sign-in.
			if (prefs.getBoolean("invalid_grant", false)) {
				SDKHelper.setSessionBoolean(this, "googleAuth", false);
				SDKHelper.setSessionBoolean(this, "istv", false);
			}

			// Counts wizard starts. On non-TV devices the second and later starts turn off
			// useGoogleAuth. Example: the first start stores 1 and keeps it, the next stores 2 and
			// clears it.
			int numLogins = prefs.getInt("loginAttempts", 0) + 1;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("loginAttempts", numLogins);
			editor.putBoolean("googlephotosapi", true);
			if (!SDKHelper.isTV(SelectAlbumActivity.this) && numLogins > 1) {
				editor.putBoolean("useGoogleAuth", false);
			}
			SDKHelper.commit(editor);
			SDKHelper.isAndroidTV(this);
			if (prefs.getBoolean("introDialog", true)) {
				Analytics.logEvent("login_prompt");
			}
			// The wizard reaches this screen through this static handler. It must be in place
			// before the wizard starts, and showStartWizard later replaces it.
			WizardActivity.sHandler = new WizardActivity.Handler() {
				@Override
				public void onBack() {
					finish();
				}

				@Override
				public void connect(WizardActivity.METHOD method) {
					Analytics.logEvent("login_start");
					// COMPUTER passes the tv flag and so opens TVLoginActivity. GOOGLE opens
					// AltLoginActivity with google_auth on most devices. Any other method uses the
					// default login path.
					if (method == WizardActivity.METHOD.COMPUTER) {
						Analytics.logEvent("login_start_computer");
						startNewAccount(false, true, false);
					} else if (method == WizardActivity.METHOD.GOOGLE) {
						Analytics.logEvent("login_start_google");
						startNewAccount(false, true, true);
					} else {

						startNewAccount();
					}

				}

				@Override
				public int connectBackground() {
					if (SDKHelper.isTV(SelectAlbumActivity.this)) {
						return com.bravazo.photos2.R.drawable.matsumoto;
					} else {
						return com.bravazo.photos2.R.drawable.eiger1;
					}
				}

				@Override
				public String connectDescription() {

					// A recorded invalid grant always shows the re-login text. Otherwise a remote
					// flag picks the newer or older welcome texts, each with TV, store-build and
					// phone variants.
					if (prefs.getBoolean("invalid_grant",false)) {
						return getResources().getString(com.bravazo.photos2.R.string.relogin);
					} else {
						if (RemoteConfig.bool("new_welcome_text")) {
							if (SDKHelper.isTV(SelectAlbumActivity.this)) {
								return getResources().getString(com.bravazo.photos2.R.string.pixfolio_welcome_tv_desc);
							} else if (Constants.AMAZON_STORE) {
								return getResources().getString(com.bravazo.photos2.R.string.pixfolio_welcome_amazon_desc);
							} else {
								return getResources().getString(com.bravazo.photos2.R.string.pixfolio_welcome_phone_desc);
							}
						} else {
							if (SDKHelper.isTV(SelectAlbumActivity.this)) {
								return getResources().getString(R.string.welcome_tv_desc);
							} else if (Constants.AMAZON_STORE) {
								return getResources().getString(R.string.welcome_amazon_desc);
							} else {
								return getResources().getString(R.string.welcome_phone_desc);
							}
						}
					}
				}

				@Override
				public boolean showTip(final WizardActivity wizard) {
					boolean ret = false;
					// A permission tip with an OK button that starts the connection appears only
					// when the picker is disabled. The return value tells the wizard whether a tip
					// was shown.
					if (!Constants.enablePicker(SelectAlbumActivity.this)) {
						ret = true;

						MaterialDialog dialog = new MaterialDialog.Builder(wizard)
							.title(R.string.title_permission)
							.customView(R.layout.permission, false)
							.positiveText(R.string.dialog_ok)
							.positiveFocus(true)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									wizard.doConnect();
								}
							})
							.autoDismiss(true)
							.build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}
					return ret;
				}
			};
			Intent intent2 = new Intent(this, WizardActivity.class);
			intent2.putExtra(WizardActivity.CONNECT, true);
			this.startActivity(intent2);
		}
		// && binds tighter than ||, so a null intent always passes. Otherwise the intent must not
		// be for internal albums and the user must be entitled. The slideshow then auto-starts on
		// TV, or on a fresh start without saved state.
		if (intent == null || !intent.getBooleanExtra("internalAlbums", false) && IAP.isEntitled(this)) {
			if (SDKHelper.isTV(this) || savedInstanceState == null) {
				if (prefs.getBoolean("slideshowStart", false)) {
					startSlideshow();
				}
			}
		}
	}

	/**
	 * Keeps the account toolbar and tab helper in step with the enable_local_photos preference. It
	 * creates them when the preference is on and none exist, and removes them when it is off and
	 * they exist. onResume calls it again, so a change made in settings applies on return.
	 */
	public void supportLocalPhotos() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		boolean showTab = sharedPref.getBoolean("enable_local_photos",false);
		if (showTab && mLocalTabHelper == null) {
			setTitle("");
			View localView = getLayoutInflater().inflate(com.bravazo.photos2.R.layout.account_toolbar, null);
			// The top-tab layout puts the account view in the header and adds a frame for the tabs
			// that stops 128 dp short of the right edge.
			if (LocalTabHelper.isTopTabLayout(this)) {
				((FrameLayout)findViewById(R.id.header_account)).setVisibility(View.VISIBLE);
				((FrameLayout)findViewById(R.id.header_account)).addView(localView);

				FrameLayout leftFrame = new FrameLayout(this);
				leftFrame.setId(com.bravazo.photos2.R.id.shared_tv_tabs);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				flp.setMarginEnd(SDKHelper.scaleToDPI(this, 128));
				leftFrame.setLayoutParams(flp);
				((Toolbar)findViewById(R.id.actionbar)).addView(leftFrame);

				final ImageButton addButton = findViewById(R.id.layout_button);
				final LinearLayout makeButton = findViewById(R.id.sort_button);
				final FrameLayout.LayoutParams newLayoutParams = (FrameLayout.LayoutParams)makeButton.getLayoutParams();
				newLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
				// Button widths are only known after layout, so the sort button's end margin is
				// set in a posted run: add button width, plus its margin, plus 40 dp.
				addButton.post(new Runnable() {
					@Override
					public void run() {
						newLayoutParams.setMarginEnd(addButton.getWidth() +
							((FrameLayout.LayoutParams)addButton.getLayoutParams()).getMarginEnd() + SDKHelper.scaleToDPI(SelectAlbumActivity.this, 40));
						makeButton.setLayoutParams(newLayoutParams);
					}
				});

			} else {
				((Toolbar) findViewById(R.id.actionbar)).addView(localView);
			}
			((Toolbar) findViewById(R.id.actionbar)).setTitle("");
			((Toolbar) findViewById(R.id.actionbar)).setNavigationIcon(null);

			// Tapping the account toolbar opens the same account sheet as the navigation icon.
			localView.setOnClickListener(mAccountsListener);
			final ImageView icon = (ImageView)localView.findViewById(com.bravazo.photos2.R.id.account_icon);
			final TextView locationView = (TextView)localView.findViewById(com.bravazo.photos2.R.id.account_location);

			// Each show callback relabels the toolbar, rebuilds the grid, reads that source's
			// starting location, clears the adapter so the old source's items vanish, loads the
			// new source and redraws the header and upload button.
			mLocalTabHelper = new LocalTabHelper(this, new LocalTabHelper.Callback() {
				@Override
				public void showLocal() {
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "local");

					locationView.setText(com.bravazo.photos2.R.string.tab_local);
					String activeLocalName = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
					if (activeLocalName != null) {
						locationView.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, activeLocalName));
					}
					icon.setImageResource(com.bravazo.photos2.R.drawable.folder_open);
					locationView.requestLayout();
					configView();
					// Local and network locations are read for the named tab, so the value is
					// right even before the active tab changes.
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");

					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[]{});
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					// fromRefresh false, so populateList may use supplied albums and delays its
					// loading dialog by one second.
					populateList(false, LocalTabHelper.TYPE_LOCAL);
					AbsListView view = getListView();
					if (view != null) {
						view.scrollTo(0, 0);
					}
					fillSortHeader();
					fillYearHeader();
					addUploadButton();
				}

				@Override
				public void showNetwork() {
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "network");

					locationView.setText(com.bravazo.photos2.R.string.tab_network);
					SMBConnection activeConnection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
					if (activeConnection != null) {
						locationView.setText(activeConnection.getShare());
					}
					icon.setImageResource(com.bravazo.photos2.R.drawable.ic_folder_share);
					locationView.requestLayout();
					configView();
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_NETWORK, "root");

					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[]{});
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, LocalTabHelper.TYPE_NETWORK);
					AbsListView view = getListView();
					if (view != null) {
						view.scrollTo(0, 0);
					}
					fillSortHeader();
					fillYearHeader();
					addUploadButton();
				}

				@Override
				public void showService() {
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "service");

					// The label falls back from the current user to the base user to the default
					// text. Picker mode replaces it with the imported label.
					String userName = sharedPref.getString("currentUser", null);
					if (userName == null) {
						userName = sharedPref.getString("baseUser", getResources().getString(com.bravazo.photos2.R.string.account_default));
					}

					if (Constants.isPicker()) {
						userName = getResources().getString(com.bravazo.photos2.R.string.imported_google_photos);
					}
					locationView.setText(userName);
					icon.setImageResource(R.drawable.ic_person);
					locationView.requestLayout();
					configView();
					m_startingFolder = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");

					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[]{});
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, getType());
					if (Constants.isPicker()) {
						userName = getResources().getString(com.bravazo.photos2.R.string.imported_google_photos);
						locationView.setText(userName);
					}
					AbsListView view = getListView();
					if (view != null) {
						view.scrollTo(0, 0);
					}
					fillSortHeader();
					fillYearHeader();
					addUploadButton();
				}

				// The helper's refresh always reloads with fromRefresh true.
				@Override
				public void refresh() {
					populateList(true, getType());
				}
			});

		} else if (!showTab && mLocalTabHelper != null) {
			// Turning local photos off drops the stored tab choice and the toolbar view, then
			// tells the helper to remove its tabs.
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.remove("local_tab");
			ed.apply();
			if (SDKHelper.isTV(SelectAlbumActivity.this)) {
				findViewById(R.id.header_account).setVisibility(View.GONE);
			} else {
				((Toolbar) findViewById(R.id.actionbar)).removeView(findViewById(com.bravazo.photos2.R.id.account_toolbar));
			}

			mLocalTabHelper.remove();

			mLocalTabHelper = null;
		}
	}

	/**
	 * Shows the year selector for the by-year recent view on service tabs, or hides it, then
	 * recalculates header sizes after the next layout. Years only apply when the remote flag is
	 * on, the location is RECENT and no recents override is set in the session.
	 */
	public void fillYearHeader() {
		// Reset first, so a source without years leaves 0 and the oldest-year comparison in
		// onActivityResult is skipped.
		oldest_year = 0;
		String startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
			startingLocation = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
		}

		if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this) && RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(SelectAlbumActivity.this, "recents_override", false)) {
			SnapAlbum recentAlbum = SnapAlbumOperations.getRecentYear(SelectAlbumActivity.this, ThumbnailActivity.addYears(SelectAlbumActivity.this, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Each year button carries its year as an int tag. It becomes the session's
					// starting year and the list reloads lightly behind a loading dialog.
					int year = (int)view.getTag();
					SDKHelper.setSessionLong(SelectAlbumActivity.this, "startingRecentYear", year);
					findViewById(R.id.emptyfolder).setVisibility(View.GONE);
					String message = getResources().getString(R.string.loading);
					m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, null, message, true, false);

					lightRefresh();
					fillSortHeader();
				}
			}));

			if (recentAlbum.get("oldest_year") != null) {
				oldest_year = (long) recentAlbum.get("oldest_year");
			}

			// Stores the year of the album returned by getRecentYear as the session's starting
			// year.
			SDKHelper.setSessionLong(SelectAlbumActivity.this, "startingRecentYear", recentAlbum.getYear());
			fillSortHeader();
		} else {
			ThumbnailActivity.hideYears(SelectAlbumActivity.this);
		}
		final View header = findViewById(R.id.headerLayout);
		ViewTreeObserver vto = header.getViewTreeObserver();
		if (vto.isAlive()) {
			// The listener removes itself at once, so header sizes are recalculated once per call.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver t = header.getViewTreeObserver();

					t.removeOnGlobalLayoutListener(this);
					recalculateHeaderSizes();
				}
			});
		}
	}

	/**
	 * Sets the add button's action and visibility for the current source. Picker or migrated
	 * accounts get an import button. Others get an upload button bound to the current starting
	 * location.
	 */
	public void addUploadButton() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
		String startingLocationLabel = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocationLabel", "/");

		final SnapAlbum album = new SnapAlbum();
		album.put("id", startingLocation);
		album.put("title", startingLocationLabel);
		ImageButton uploadButton = (ImageButton) SelectAlbumActivity.this.findViewById(R.id.uploadbutton);
		uploadButton.setImageResource(R.drawable.ic_add_black_24dp);

		Account account = null;
		if (m_bravazo != null && m_bravazo.getAccount() != null) {
			account = m_bravazo.getAccount();
		}

		// Import needs an account. It is hidden on local or network sources and on TV.
		if (account != null && (Constants.isPicker() || account.isMigratedToPicker())) {
			uploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startGooglePhotosImport();
				}
			});
			if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this)) {
				uploadButton.setVisibility(View.GONE);
			} else {
				uploadButton.setVisibility(View.VISIBLE);
			}

		} else {

			uploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics.logEvent("action_upload");
					Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
					SharedPreferences.Editor editor = prefs.edit();
					String user = prefs.getString("currentUser", null);
					// The upload target is stored per user under "UploadGallery" plus the user
					// name, or "UploadGallery" alone for the base account, before UploaderActivity
					// opens.
					editor.putString("UploadGallery" + (user == null ? "" : user), (String) album.get("id"));
					editor.apply();
					Intent intent = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
					intent.putExtra("pickPhotos", true);
					startActivityForResult(intent, 202);
				}
			});
			// Upload is hidden at the root ("root" or "/"), on local or network sources, on TV,
			// for other-type albums and in read-only mode.
			if (PhotoUtils.isNetworkOrLocalActive(this) || startingLocation.equals("/") || startingLocation.equals("root") || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(album) || prefs.getBoolean("readonly", false)) {
				uploadButton.setVisibility(View.GONE);
			} else {
				uploadButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public SnapAlbum getContactAlbum() {
		return m_contactAlbum;
	}

	/**
	 * Lays out the grid for the current mode and screen. In thumbnail mode it picks a column count
	 * by device and orientation and fixes each column's width. In list mode it uses one stretched
	 * column.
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
			boolean portrait = metrics.widthPixels <= metrics.heightPixels;

			// usable width after the calibrated margins on both sides
			int width = metrics.widthPixels - (2 * settings.getInt("calibrate", 0));
			int columnWidth = width;

			if (SDKHelper.isTV(this)) {
		        if (Constants.WINDOWS) {
					if (!portrait) {
						// The number subtracted always equals 2 px per gap between columns,
						// matching the spacing set below: 6 columns reserve 10, 5 reserve 8, 4
						// reserve 6, 3 reserve 4 and 2 reserve 2.
						columnWidth = (columnWidth - 10)/6;
					}
					else {
						columnWidth = (columnWidth - 6)/4;
					}
		        }
		        else {
					// Example: a 1920 px TV with calibration 0 gives (1920 - 8) / 5 = 382 px per
					// column and 1920 / 382 = 5 columns.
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
					// Phones in portrait always use two columns. Example: width 1080 gives 539 px
					// each and 1080 / 539 = 2 columns.
					columnWidth = (columnWidth - 2)/2;
				}
			}
	        // The column count is recomputed from the chosen width, so integer rounding cannot add
	        // an extra column.
	        int numColumns = width/columnWidth;

		    gridView.setHorizontalSpacing(2);
		    gridView.setVerticalSpacing(2);
			gridView.setColumnWidth(columnWidth);
			m_columnWidth = columnWidth;
		    gridView.setNumColumns(numColumns);
		    // NO_STRETCH keeps the computed width exactly, and the few leftover pixels stay unused
		    // at the edge.
		    gridView.setStretchMode(GridView.NO_STRETCH);
	    }
	    else {
		    gridView.setNumColumns(1);
		    gridView.setVerticalSpacing(2);
		    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	    }
	    // In multi-window mode, onAttachedToWindow is called again 100 ms later, after the new
	    // layout has settled.
	    if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SelectAlbumActivity.this.onAttachedToWindow();
				}
			}, 100);
		}
	}

	/**
	 * Returns the thumbnail column width in pixels, or -1 while no thumbnail layout has been
	 * computed.
	 */
	public int getColumnWidth() {
		return m_columnWidth;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configView();
	}

	public AbsListView getListView() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    disp.getMetrics(metrics);
		// The grid with id grid, cast to AbsListView, is what the rest of the class calls the list
		// view.
		View listView = findViewById(R.id.grid);
	    return (AbsListView)listView;
	}

	public ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		return adapter;
	}

	/**
	 * On TV the grid takes focus as soon as a new adapter is set, so the remote can move through
	 * it at once.
	 */
	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
		if (SDKHelper.isTV(this)) {
			getListView().requestFocus();
		}
	}

	public void startNewAccount() {
		startNewAccount(false);
	}

	public void startNewAccount(boolean add) {
		startNewAccount(add, false, false);
	}

	/**
	 * Chooses the login screen. The google flag opens AltLoginActivity with google_auth, except on
	 * devices flagged in SharedConstants. Otherwise phones and tablets get AltLoginActivity, while
	 * TV or the tv flag gets TVLoginActivity. When add is set, AltLoginActivity returns with
	 * request 201. Without it, this screen finishes and the login replaces it. TVLoginActivity
	 * always returns with request 201.
	 */
	public void startNewAccount(boolean add, boolean tv, boolean google) {
		Intent intent = new Intent();
		if (add) {
			intent.putExtra("add", true);
		}
		if (google && !SharedConstants.AMAZON_DEVICE) {
			intent.setClass(this, AltLoginActivity.class);
			intent.putExtra("google_auth", true);
			if (add)
				startActivityForResult(intent, 201);
			else {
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
			intent.setClass(this, TVLoginActivity.class);
			startActivityForResult(intent, 201);
		}

	}

	/**
	 * Runs the first-run setup once and the one-time preference migrations afterwards, then counts
	 * a use. populateList calls it on every load, so each step is guarded by its own flag and
	 * skips itself once done.
	 */
	public void displayIntroDialog() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		{
			// allowHidden is written on every call, before the first-run check.
			Editor editor = settings.edit();
			editor.putBoolean("allowHidden", true);
			editor.apply();
		}

		// introDialog defaults to true, so it is first run until this block stores false.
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
			// Large thumbnails are switched on when either screen side is at least 1180 px.
			if (metrics.widthPixels >= 1180 || metrics.heightPixels >= 1180) {
				editor.putBoolean("largeThumbnails", true);
			}

			// High-density thumbnails are switched on only above 360 dpi.
			editor.putBoolean("supportsHighDensityThumbnails", metrics.densityDpi > 360);
			editor.putBoolean("hugeThumbsFixed", true);

			editor.putBoolean("synchronize", false);

			editor.putBoolean("showOverlayHint", false);
			editor.putBoolean("showImageHint", false);

			if (!IAP.isFree())
				editor.putBoolean("showedKenBurns", true);

			editor.putBoolean("initAutoUpload", true);

			// The whats-new marker is set to at least 722, so a fresh install does not see older
			// notes.
			editor.putInt("whatsnew", Math.max(722, Constants.WHATS_NEW_VERSION));

			editor.putBoolean("migrated2021", true);
			editor.putBoolean("migrated2021July", true);

			editor.putString("theme_photos", "20");
			editor.putString("theme", "0");


			// TV installs start with theme "20", which assignTheme maps to dark, and with sync
			// off.
			if (SDKHelper.isTV(this)) {
				editor.putString("theme", "20");
				editor.putBoolean("synchronize", false);
			}

			editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
			editor.putString("slideshowAnimation", "normalfade");
			editor.putBoolean("slideshowOverscan", false);
			editor.putBoolean("slideshowClock", false);

			Locale loc = Locale.getDefault();
			// Units are set only for US locales: imperial for English, metric otherwise. Other
			// countries keep the default.
			if (loc != null && loc.getCountry() != null && Locale.getDefault().getCountry().equals("US")) {
				if (SDKHelper.isEnglish())
					editor.putString("units", "imperial");
				else
					editor.putString("units", "metric");
			}

			// API 25 and later use a blurred slide background. Earlier versions use black.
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
			// Network sources start sorted by name: album sort 0 and thumbnail sort 3, both
			// labeled name in the sort header.
			editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 3);
			editor.putBoolean("enable_local_photos", true);
            editor.putBoolean("legacyDaydream", false);
			editor.putBoolean("force_surfaceview", !SDKHelper.isTV(this));

			editor.putLong("app_first_login", System.currentTimeMillis());

            // TV never uses the keystore for the session. Other devices follow
            // AccountFile.KEYSTORE.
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
            // TV devices that are not Chromebooks calibrate first. The calibration result reaches
            // onActivityResult, which then opens the wizard.
            if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this)) {
                CalibrateActivity.startActivity(this);
                return;
            }
            showStartWizard();
		}
		else {
            // Later runs apply the same network sort defaults while init_network_sort is unset.
            if (!settings.getBoolean("init_network_sort", false)) {
                Editor editor = settings.edit();
                editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
                editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 3);
                editor.apply();
            }

            // The exo_cache flag is written before the sweep starts. A background thread then
            // deletes the plain files directly inside the image cache directory and leaves
            // subfolders alone.
            if (!settings.getBoolean("exo_cache", false)) {
				Editor editor = settings.edit();
				editor.putBoolean("exo_cache", true);
				editor.apply();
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
			// Album prefetch runs only when the remote flag allows it, the picker is off and it
			// has not finished before. It runs only at the root or the recent view, and only one
			// at a time. populateList sets m_bravazo just before calling here, so the task gets a
			// live session.
			if (!settings.getBoolean("prefetched_albums2", false) && RemoteConfig.bool("prefetch_albums") && !Constants.enablePicker(this)) {
				String loc = SDKHelper.getSessionString(this, "startingLocation", "root");
				// Albums other than the recent view are prefetched unless the starting location is
				// the recent view.
				PrefetchAlbumContentAsyncTask.mLoadNonRecent = !loc.equals("RECENT");
				if (loc.equals("root") || loc.equals("RECENT")) {
					if (!PrefetchAlbumContentAsyncTask.RUNNING)
						new PrefetchAlbumContentAsyncTask(this, m_bravazo).executeOnExecutor(PrefetchAlbumContentAsyncTask.sExecutor);
				}
			}
			if (!settings.getBoolean("resetTVReview", false)) {
				Editor editor = settings.edit();
				editor.putBoolean("resetTVReview", true);
				// Clears the last review time once, so review timing starts again.
				editor.remove("lastReviewTime");
				editor.apply();
			}

			// An old overscan setting becomes cropToFill "size", and the old key is removed.
			if (settings.getBoolean("overscan", false)) {
				Editor editor = settings.edit();
				editor.putString("cropToFill", "size");
				editor.remove("overscan");
				editor.apply();
			}
			// Slideshow intervals of 1 to 4 are raised to 5. A missing value reads as "3" and so
			// is stored as "5".
			String interval = settings.getString("slideshowInterval", "3");
			if ("1".equals(interval) || "2".equals(interval) || "3".equals(interval) || "4".equals(interval)) {
				Editor editor = settings.edit();
				editor.putString("slideshowInterval", "5");
				editor.apply();
			}

			if (!settings.getBoolean("new_overscan_settings", false)) {
				// The new-overscan flag is written only when the slide and slideshow backgrounds
				// already match and both overscan flags agree.
				if (settings.getString("slideshowBackground", "black").equals(settings.getString("slideBackground", "black")) && settings.getBoolean("slideshowOverscan", false) == settings.getBoolean("overscan", false)) {
					Editor editor = settings.edit();
					editor.putBoolean("new_overscan_settings", true);
					editor.apply();
				}
			}

			if (!settings.getBoolean("new_animation_settings", false)) {
				// The new-animation flag is written only when the swipe animation is one of the
				// two normal styles.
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
			// One-time migration that forces theme "20", moves per-album sort keys and turns off
			// per-album sync. The edits are applied together at the end.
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
						if (key.endsWith(".sort")) {
							String album = key.substring(0, key.lastIndexOf(".sort"));
							// Any exception here, such as a value of another type, ends the loop
							// in the catch below. The edits queued so far are still applied.
							int sort = (Integer)map.get(key);
							boolean reverse = (Boolean)map.get(album + ".sort.reverse");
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
					// syncAlbums is a comma list of ids. Each one gets a "sync" plus id key set to
					// false, and the list key is removed.
					String sync = settings.getString("syncAlbums", "");
					if (sync.length() > 0) {
						StringTokenizer tokenizer = new StringTokenizer(sync, ",");
						while (tokenizer.hasMoreTokens()) {
							String photoSet = tokenizer.nextToken();
							editor.putBoolean("sync" + photoSet, false);
							Bravazo.log("Dana - migrating sync to false for " + photoSet);
						}
					}
					editor.remove("syncAlbums");
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
				editor.apply();
			}
			// Second one-time migration. It sets units from the language, turns off slideshow
			// captions when album titles were on, and loads a default weather location when none
			// is stored.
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
				// Slideshow refresh intervals are held to at least 30 minutes (1,800,000 ms), and
				// a missing value reads as 90,000,000. A value that is not a number throws and is
				// only logged.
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

			// Shows release notes newer than 722 up to the current version.
			WhatsNew.show(this, 722, Constants.WHATS_NEW_VERSION);
		}

		// The use count goes up by one on every call, whether first run or not.
		int uses = settings.getInt("usecount", 0);
		Editor editor = settings.edit();
		uses++;
		editor.putInt("usecount", uses);
		SDKHelper.commit(editor);
	}

	public void showStartWizard() {
		showStartWizard(false);
	}

    /**
     * Replaces the wizard's static handler with the onboarding one, then opens one wizard page.
     * photos opens the photo page. Otherwise an enabled picker starts an import, a trial opens the
     * trial page for a result, and the remote show_limit flag opens the limit page. If none apply,
     * nothing opens.
     */
    public void showStartWizard(boolean photos) {
        Analytics.logEvent("onboard_start");
        WizardActivity.sHandler = new WizardActivity.Handler(){
            public int limitBackground() {
                return com.bravazo.photos2.R.drawable.eiger2;
            }

            public int trialBackground() {
                if (RemoteConfig.bool("personal_trial")) {
                    if (SDKHelper.isTV(SelectAlbumActivity.this))
                        return com.bravazo.photos2.R.drawable.me6;
                    return com.bravazo.photos2.R.drawable.me4;
                }
                return com.bravazo.photos2.R.drawable.eiger1;
            }

            public String trialDescription() {
                // One is added after truncating to whole days, so any part of a day counts.
                // Example: 36 hours left gives 1 + 1 = 2 days.
                long days = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1;
                String ret = getResources().getString(com.bravazo.photos2.R.string.welcome_to_trial, days);
                if (RemoteConfig.bool("personal_trial")) {
                    ret = getResources().getString(com.bravazo.photos2.R.string.welcome_to_trial2, days);
                }
                return ret;
            }

            // Returns 0 while no adapter is set (still loading), 1 when albums are shown, and -1
            // when the adapter is empty or foundNothing is set.
            public int limitIsLoaded() {
                int ret = 0;
                if (foundNothing) {
                    ret = -1;
                } else {
                    ListAdapter adapter = getListAdapter();
                    if (adapter != null) {
                        int count = adapter.getCount();
                        if (count > 0) {
                            ret = 1;
                        } else {
                            ret = -1;
                        }
                    }
                }
                return ret;
            }

            public void limitChoices(View view) {
                view.findViewById(com.bravazo.photos2.R.id.limit_recent).setVisibility(View.VISIBLE);
            }

            public void pickEverything() {
                Analytics.logEvent("onboard_pick_everything");
                // Both picks set forceAlbums and a starting location, then refresh. pickEverything
                // clears the location and widens prefetch to albums other than the recent view.
                PrefetchAlbumContentAsyncTask.mLoadNonRecent = true;

                SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", null);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", null);

                fillYearHeader();
                refresh();
            }

            public void pickRecent() {
                Analytics.logEvent("onboard_pick_recent");
                PrefetchAlbumContentAsyncTask.mLoadNonRecent = false;

                SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "RECENT");
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(R.string.settings_recenttitle));

                fillYearHeader();
                refresh();
            }

            // The folder picker is started from the wizard with request 33, so its result goes
            // back to the wizard rather than to this screen.
            public void pickFolder(WizardActivity wiz) {
                Analytics.logEvent("onboard_pick_folder");
                Intent intent = new Intent();
                intent.setClass(wiz,  AlbumSelector.class);
                intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
                wiz.startActivityForResult(intent, 33);
            }

            public void pickCompleted() {
                Analytics.logEvent("onboard_pick_folder_complete");
                fillYearHeader();
                refresh();
                addUploadButton();
            }

            public void showPage(String page) {
                checkTrial();
            }
        };

        // Users who are not entitled are flagged as having reached login after the trial.
        if (!IAP.isEntitled(this)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("expired_trial_login", true);
            editor.apply();
        }
        if (photos) {
            Intent intent = new Intent(this, WizardActivity.class);
            intent.putExtra(WizardActivity.PHOTO, true);
            startActivity(intent);
        }else if (Constants.enablePicker(this)) {
            // The import task gets mStartWizard, and the loading dialog is kept in
            // m_progressDialog so stopProgress can close it.
            m_progressDialog = MyProgressDialog.show(this, null, getString(com.bravazo.photos2.R.string.starting_import), true, false);
            StartImportGooglePhotosAsyncTask task = new StartImportGooglePhotosAsyncTask(this, m_bravazo, null, null);
            task.mStartWizard = true;
            task.execute();
        }
        else if (IAP.isTrial(this)) {
            Analytics.logEvent("iap_start_trial");
            if (SDKHelper.getSessionBoolean(this, "googleAuth"))
                Analytics.logEvent("iap_start_trial_google");
            Intent intent = new Intent(SelectAlbumActivity.this, WizardActivity.class);
            intent.putExtra(WizardActivity.TRIAL, true);
            startActivityForResult(intent, WizardActivity.START_REQUEST);
        }else if (RemoteConfig.bool("show_limit")) {
            Intent intent = new Intent(this, WizardActivity.class);
            intent.putExtra(WizardActivity.LIMIT, true);
            startActivity(intent);
        }
    }

    public void populateList() {
        populateList(false, getType());
    }

    /**
     * Loads the album list. It closes any earlier progress first, needs at least one account and
     * runs the first-run and migration checks before loading. Albums supplied by the intent, the
     * AlbumContext file or m_albums are sorted and shown at once. Otherwise GetAlbumsAsyncTask
     * loads them.
     */
    public void populateList(boolean fromRefresh, int type) {
        try {
            stopProgress();

            if (m_accounts == null || m_accounts.size() == 0) {
                Bravazo.log("ERROR: m_accounts is null");
                return;
            }

            // The session is always built for the first account.
            m_bravazo = Bravazo.getInstance(this, m_accounts.get(0));

            displayIntroDialog();

            Intent intent = getIntent();
            // Supplied albums are checked in order: the intent's album extra, then the
            // AlbumContext file (deleted once read), then m_albums when the intent asks for
            // internal albums.
            Object[] objs = (Object[])intent.getSerializableExtra("album");

            SnapAlbum virtualAlbum = (SnapAlbum)intent.getSerializableExtra("virtualAlbum");

            if (objs == null) {
                objs = readAlbums();
                if (objs == null) {
                    if (intent.getBooleanExtra("internalAlbums", false)){
                        objs = m_albums;
                    }
                }
            }
            if (objs != null) {
                // A refresh of a virtual album skips the supplied copy and reloads it in the
                // background behind a loading dialog.
                if (fromRefresh != true || virtualAlbum == null) {
                    SDKHelper.homeUp(this);
                    Bravazo.log("populateList w/ albums: " + objs.length);
                    m_albums = new SnapImage[objs.length];
                    for (int i = 0; i < objs.length; i++) {
                        m_albums[i] = (SnapImage) objs[i];
                    }
                    m_albumLaunch = true;
                    {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // Supplied albums get the tab's stored album sort, 5 by default, before
                        // display.
                        int sort = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, getType()), 5);
                        boolean descendingSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, getType()), false);
                        m_albums = m_bravazo.applySort(m_albums, sort, descendingSort, type);
                    }

                    setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
                    SDKHelper.invalidateOptionsMenu(this);
                    return;
                }
                else {
                    m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
                }
            }
            else{
                // Without supplied albums, the loading dialog waits one second, or no time on
                // refresh, so fast loads finish without a dialog flash.
                mProgressTimer = new Timer();
                mProgressTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The dialog is shown on the UI thread and only while
                                // mProgressTimer is still set. A stopProgress that already ran has
                                // set it to null, so no dialog opens after the load is done.
                                synchronized (mProgressLock) {
                                    if (mProgressTimer != null) {
                                        String server_name = getResources().getString(R.string.app_name);
                                        String msg = getResources().getString(R.string.loading);
                                        m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, server_name, msg, true, false);
                                    }
                                }
                            }
                        });
                    }
                }, fromRefresh ? 0 : 1000);
            }

            new GetAlbumsAsyncTask(this, fromRefresh, false, type).execute();
        } catch (Throwable tr) {
            Bravazo.log("", tr);
        }
    }

    /**
     * Returns the supplied album array, or null when albums came from a loader task.
     */
    public SnapImage[] getAlbums() {
        if (m_albumLaunch)
            return m_albums;
        return null;
    }

    /**
     * Ends all loading indicators: it cancels the delayed-dialog timer under the shared lock,
     * stops the swipe spinner and dismisses the stored dialog. A failed dismiss is printed and the
     * field is cleared anyway.
     */
    public void stopProgress() {
        synchronized(mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            }catch(Throwable tr) {}
        }
        if (mSwipeLayout != null)
            mSwipeLayout.setRefreshing(false);
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    public void stopUpgrade() {
        if (m_upgradeDialog != null) {
            m_upgradeDialog.dismiss();
            m_upgradeDialog = null;
        }
    }

    /**
     * Registers a dialog so the next stopProgress dismisses it.
     */
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * Updates the banners, the storage label and the empty-folder views for the list now shown.
     * When the stored starting location changed elsewhere, it reloads instead.
     */
    public void checkDialog() {
        checkTrial();

        findViewById(R.id.emptyfolder).setVisibility(View.GONE);

        if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
            String storage = LoadLocalAlbums.activeStorage(this);
            if (storage != null) {
                TextView textView = (TextView) findViewById(com.bravazo.photos2.R.id.account_location);
                String location = LoadLocalAlbums.labelForStorageVolume(this, storage);
                textView.setText(location);
                textView.requestLayout();
            }
        }
        String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
        if (!LocalTabHelper.isServicePhotos(this)) {
            startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
        }
        // A different stored location means another screen changed it, so the header is redrawn
        // and the list reloaded.
        if (!startingFolder.equals(m_startingFolder)) {
            Bravazo.log("Alex - check dialog starting folder mismatch: " + startingFolder + " != " + m_startingFolder);
            m_startingFolder = startingFolder;
            fillSortHeader();
            populateList(true, getType());
        }else {
            // An empty recent view shows a message about the year having no photos and slow
            // updates.
            if (getListView().getCount() == 0 && startingFolder.equals("RECENT")) {
                String msg = getResources().getString(com.bravazo.photos2.R.string.year_no_photos) + "\n\n" + getResources().getString(com.bravazo.photos2.R.string.google_slow_refresh);
                TextView emptyfolder = ((TextView) findViewById(R.id.emptyfolder));
                emptyfolder.setText(msg);
                findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.emptyfolder).setVisibility(View.GONE);
            }

            // An empty imported source shows a message whose second part is a link that starts an
            // import.
            if (getType() == LocalTabHelper.TYPE_IMPORTED) {
                if (getListView().getCount() == 0) {
                    String first = getResources().getString(com.bravazo.photos2.R.string.no_photos_imported) + "\n\n";
                    String second = getResources().getString(com.bravazo.photos2.R.string.import_google_photos);
                    SpannableString spannable = new SpannableString(first + second);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        public void onClick(View widget) {
                            startGooglePhotosImport();
                        }
                    };
                    // The span covers only the second string, so only the import text is
                    // clickable.
                    spannable.setSpan(clickableSpan, first.length(), first.length() + second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TextView emptyfolder = ((TextView) findViewById(R.id.emptyfolder));
                    emptyfolder.setText(spannable);
                    emptyfolder.setMovementMethod(LinkMovementMethod.getInstance());
                    findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.emptyfolder).setVisibility(View.GONE);
                }
            }
            else if (getListView().getCount() == 0 && !startingFolder.equals("RECENT")) {
                // Empty folders on local and network sources get a message. A network source
                // without an active share gets the setup text instead of the empty-folder text.
                if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
                    String msg = getResources().getString(com.bravazo.photos2.R.string.empty_local);
                    TextView emptyfolder = ((TextView) findViewById(R.id.emptyfolder));
                    emptyfolder.setText(msg);
                    findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
                }
                else if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_NETWORK) {
                    String msg = getResources().getString(com.bravazo.photos2.R.string.empty_network);
                    if (LoadSMBPhotos.activeConnection(this) != null)
                        msg = getResources().getString(com.bravazo.photos2.R.string.empty_folder);
                    TextView emptyfolder = ((TextView) findViewById(R.id.emptyfolder));
                    emptyfolder.setText(msg);
                    findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
                }
                else{
                    Bravazo.log("Empty Root", new Throwable("Empty Root"));
                    ReviewUtils.error(this, SDKHelper.isTV(this));
                    // An empty root or recent view on a service tab shows a dialog that cannot be
                    // cancelled. OK closes the screen, and refresh resets the location to the root
                    // and reloads.
                    if (LocalTabHelper.isServicePhotos(this) && (SDKHelper.getSessionString(this, "startingLocation", "root").equals("root") || SDKHelper.getSessionString(this, "startingLocation", "root").equals("RECENT"))) {
                        Analytics.logEvent("pixfolio_empty_root");
                        MaterialDialog dialog =
                                new MaterialDialog.Builder(this)
                                        .title(R.string.empty_root)
                                        .content(R.string.empty_starting_folder_root)
                                        .positiveText(R.string.dialog_ok).positiveFocus(true)
                                        .cancelable(false)
                                        .negativeText(R.string.menu_refresh)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                finish();
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
                                                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");
                                                m_startingFolder = "root";
                                                refresh();
                                            }
                                        }).build();

                        SharedConstants.roundCorners(dialog);
                        dialog.show();
                    } else {
                        // Any other empty starting folder offers to reset to the root. Cancelling
                        // the dialog closes the screen.
                        Analytics.logEvent("pixfolio_empty_reset");
                        MaterialDialog dialog = new MaterialDialog.Builder(this)
                                .title(R.string.empty_starting_folder)
                                .content(R.string.empty_starting_folder_reset)
                                .positiveText(R.string.dialog_ok).positiveFocus(true)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
                                        SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");
                                        m_startingFolder = "root";
                                        refresh();
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener(){
                                    public void onCancel(DialogInterface d) {
                                        finish();
                                    }
                                })
                                .build();

                        SharedConstants.roundCorners(dialog);
                        dialog.show();
                    }
                }
            }
        }
    }

	/**
	 * Shows the trial or expired banner, hides it for entitled users and then checks the migration
	 * banner. It also sends a trial reminder once per remaining-day count. Nothing happens without
	 * accounts.
	 */
	public void checkTrial()
	{
		if (m_accounts == null || m_accounts.size() == 0)
			return;
		
		final View trial = findViewById(R.id.trial_layout);
		if (IAP.isTrial(this))
		{
			String template = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.trialdays_tv) : getResources().getString(com.bravazo.photos2.R.string.trialdays_phone);
			long mills = IAP.trialRemaining(this);
			// One is added after truncating, so 2.5 days left is shown as 3.
			long days = TimeUnit.MILLISECONDS.toDays(mills) + 1;
			String text = String.format(template, days);
			TextView textView = findViewById(R.id.trial_text);
			textView.setText(text);
			// The click handler, focus link and layout listener are added only when the banner was
			// hidden before, so repeated calls do not stack them.
			if (trial.getVisibility() != View.VISIBLE)
			{
				trial.setVisibility(View.VISIBLE);
				View view = getListView();
				if (view != null)
					view.setNextFocusUpId(R.id.trial_layout);
				trial.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IAP.show(SelectAlbumActivity.this);
					}
				});
				ViewTreeObserver viewTreeObserver = trial.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) 
				{
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
		else
		{
			if (!IAP.isEntitled(this))
			{
				String text = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.trialexpired_tv) : getResources().getString(com.bravazo.photos2.R.string.trialexpired_phone);
				TextView textView = findViewById(R.id.trial_text);
				textView.setText(text);
				if (trial.getVisibility() != View.VISIBLE)
				{
					trial.setVisibility(View.VISIBLE);
					View view = getListView();
					if (view != null)
						view.setNextFocusUpId(R.id.trial_layout);
					trial.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							IAP.show(SelectAlbumActivity.this);
						}
					});
					ViewTreeObserver viewTreeObserver = trial.getViewTreeObserver();
					if (viewTreeObserver.isAlive()) 
					{
						viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
						{
							@Override
							public void onGlobalLayout() 
							{
								trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								recalculateHeaderSizes();
							}
						});
					}
				}
			}
			else
			{
				if (trial.getVisibility() != View.GONE)
				{
					trial.setVisibility(View.GONE);
					ViewTreeObserver viewTreeObserver = trial.getViewTreeObserver();
					if (viewTreeObserver.isAlive()) 
					{
						viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
						{
							@Override
							public void onGlobalLayout() 
							{
								trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								recalculateHeaderSizes();
							}
						});
					}
				}
				checkMigration();
			}
		}
		if (RemoteConfig.bool("iap_reminder"))
		{
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);
				if (IAP.isFree() && IAP.isTrial(this) && prefs.getLong("app_first_login", 0) > 0)
				{
					long mills = IAP.trialRemaining(this);
					long days = TimeUnit.MILLISECONDS.toDays(mills) + 1;
					// An exhausted trial reports 0 days rather than 1.
					if(mills == 0)
						days = 0;
					long trialdays = prefs.getLong("trialdays", RemoteConfig.number("trial_days"));
					// The last reminder defaults to the full trial length, so no reminder fires
					// until fewer days remain. Example: 7-day trial, 5.5 days left gives 6, which
					// is below 7 and differs from 7, so it fires and 6 is stored. A second check
					// that day sees 6 again and stays quiet.
					long lastreminder = prefs.getLong("last_trial_reminder", trialdays);
					if (lastreminder != days && days < trialdays)
					{
						// The day count is stored even when the reminder screen cannot be shown,
						// so a missed day is not retried.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("last_trial_reminder", days);
						editor.apply();
						Analytics.logEvent("iap_trial_reminder");
						if (IAP.canShow() && SDKHelper.isConnected(this))
						{
							String reminderMessage = getResources().getString(com.bravazo.photos2.R.string.trial_reminder_iap, days);
							if (days == 1)
								reminderMessage = getResources().getString(com.bravazo.photos2.R.string.trial_reminder_iap_one);
							else if (days == 0)
								reminderMessage = getResources().getString(com.bravazo.photos2.R.string.trial_reminder_iap_zero);
							Intent intent = new Intent(this, IAPActivity.class);
							intent.putExtra("reminder", reminderMessage);
							startActivity(intent);
						}
					}
				}
			}
			catch (Throwable e)
			{
				Bravazo.log("", e);
			}
		}
	}

	/**
	 * Shows the migration banner for accounts not yet in picker mode, with text depending on
	 * whether the cutoff has passed, or hides it once picker mode is active.
	 */
	public void checkMigration()
	{
		Bravazo.log("Morgan - message: " + Constants.enablePicker(this) + " is picker: " + Constants.isPicker());
		if (!Constants.enablePicker(this))
			return;
		
		// The banner is shown only once accounts and m_bravazo exist.
		if (m_accounts == null || m_accounts.size() == 0)
			return;
		
		if (m_bravazo == null)
			return;
		
		if (!Constants.isPicker())
		{
			if (Constants.isPastPickerCutoff())
			{
				if (SDKHelper.isTV(this))
					((TextView)findViewById(R.id.migrate_text)).setText(com.bravazo.photos2.R.string.migration_header_message_expired_tv);
				else
					((TextView)findViewById(R.id.migrate_text)).setText(com.bravazo.photos2.R.string.migration_header_message_expired);
			}
			else
			{
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
				// picker_cutoff is read as seconds and multiplied by 1000 for Date, then shown in
				// the short date format of the current locale.
				if (SDKHelper.isTV(this))
					((TextView)findViewById(R.id.migrate_text)).setText(getResources().getString(com.bravazo.photos2.R.string.migration_header_message_tv, dateFormat.format(new Date(RemoteConfig.number("picker_cutoff") * 1000))));
				else
					((TextView)findViewById(R.id.migrate_text)).setText(getResources().getString(com.bravazo.photos2.R.string.migration_header_message, dateFormat.format(new Date(RemoteConfig.number("picker_cutoff") * 1000))));
			}
			View migrate = findViewById(R.id.migrate_layout);
			if (migrate.getVisibility() != View.VISIBLE)
			{
				migrate.setVisibility(View.VISIBLE);
				View view = getListView();
				if (view != null)
					view.setNextFocusUpId(R.id.migrate_layout);
				// The click handler and layout listener are attached only on the hidden-to-visible
				// change, as with the trial banner.
				migrate.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startMigration();
					}
				});
				ViewTreeObserver viewTreeObserver = migrate.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) 
				{
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							migrate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
		else
		{
			View migrate = findViewById(R.id.migrate_layout);
			if (migrate.getVisibility() != View.GONE)
			{
				migrate.setVisibility(View.GONE);
				ViewTreeObserver viewTreeObserver = migrate.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) 
				{
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							migrate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
	}

	public void startMigration()
	{
		Analytics.logEvent("action_migrate");
		showMigrationDialog();
	}

	/**
	 * Explains migration and offers import. Before the cutoff, import opens
	 * MigrationWizardActivity. After the cutoff, it starts an import directly. Non-TV devices also
	 * get a details button.
	 */
	public void showMigrationDialog()
	{
		String content = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.migration_dialog_tv, getResources().getString(com.bravazo.photos2.R.string.migration_details_url)) : getResources().getString(com.bravazo.photos2.R.string.migration_dialog);
		String importdm = Constants.isPastPickerCutoff() ? (SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.migration_dialog_expired_tv, getResources().getString(com.bravazo.photos2.R.string.migration_details_url)) : getResources().getString(com.bravazo.photos2.R.string.migration_dialog_expired)) : content;
    	MaterialDialog.Builder buider = new MaterialDialog.Builder(this)
            .title(com.bravazo.photos2.R.string.migration_title)
            .content(importdm)
            .positiveText(com.bravazo.photos2.R.string.action_import)
            .onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    if (Constants.isPastPickerCutoff())
                    	startGooglePhotosImport();
                    else
                    {
	        	    	Intent intent = new Intent();
	        	    	intent.setClass(SelectAlbumActivity.this, MigrationWizardActivity.class);
	        	    	// request code of the migration wizard
	        	    	startActivityForResult(intent, 888);
                    }
                }
            })
			.positiveFocus(true)
            .negativeText(com.bravazo.photos2.R.string.cancel)
			.canceledOnTouchOutside(false);
    	
    	MaterialDialog md = (!SDKHelper.isTV(this) ? buider.neutralText(com.bravazo.photos2.R.string.action_details)
    		.onNeutral(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					try
					{
						// The details address comes from a resource and gets an https prefix. If
						// no app can open it, an OK dialog shows the details text instead.
						String urlString = "https://" + getResources().getString(com.bravazo.photos2.R.string.migration_details_url);
	    	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
	    	            startActivity(browserIntent);	
					}
					catch (Throwable e)
					{
						Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.migration_title, getResources().getString(com.bravazo.photos2.R.string.migration_details, getResources().getString(com.bravazo.photos2.R.string.migration_details_url)), null);
					}
				}
			}) : buider).build();
        
    	SharedConstants.roundCorners(md);
		md.show();
	}

	/**
	 * Keeps the current search text across configuration changes, when the search field exists.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (m_searchField != null)
		{
	       String search = m_searchField.getText().toString();	
		   return search;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    protected void onPause()
	{
		// Cancels the delayed loading dialog and closes any open one, so none stays attached while
		// the screen is paused.
		stopProgress();
		super.onPause();
	}

	/**
	 * Refreshes state on return. It resets video globals, updates banners, swipe and padding, then
	 * either re-runs login after an invalid grant or starts a background refresh when RefreshUtils
	 * says one is due.
	 */
	@Override
    protected void onResume()
	{
		if (getApplication() instanceof Application)
			((Application)getApplication()).refreshLocale();

		mLastResume = System.currentTimeMillis();

		// A null swipe layout means onCreate fell back to the empty layout, so only the superclass
		// runs.
		if (mSwipeLayout == null)
		{
			super.onResume();
			return;
		}
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
		
		checkTrial();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);

		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));

		View main = findViewById(R.id.mainLayout);
		if (main != null)
		{
			// The main layout is inset by the calibration value on all sides, plus 8 dp at the top
			// on TV.
			int calibration = prefs.getInt("calibrate", 0);
			int topMargin = SDKHelper.isTV(SelectAlbumActivity.this) ? SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8) : 0;
			main.setPadding(calibration, topMargin + calibration, calibration, calibration);
		}
		super.onResume();
		// An invalid grant on any source other than local runs postCreate again, which opens the
		// wizard.
		if (prefs.getBoolean("invalid_grant", false) && !LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this))
		{
			postCreate(null);
		}
		else if (getListAdapter() instanceof AlbumListAdapter)
		{
			SnapImage[] albums = ((AlbumListAdapter)getListAdapter()).getAlbums();
			if (albums != null)
			{
				String refreshVariable = LocalTabHelper.refreshVariable(this, getType());
				// Imported and local sources refresh without a connection, while others need one.
				if (getType() == LocalTabHelper.TYPE_IMPORTED || LocalTabHelper.isLocalPhotos(this) || SDKHelper.isConnected(this)) 
				{
					if (RefreshUtils.shouldBackgroundRefresh(this, refreshVariable, albums.length))
					{
						RefreshUtils.doingBackgroundRefresh(this, refreshVariable);
						new GetAlbumsAsyncTask(this, albums, getType()).execute();
					}
				}
			}
		}
		invalidateOptionsMenu();
		// Catches a local-photos setting changed on another screen.
		supportLocalPhotos();
	}

	/**
	 * Selects the first adapter item whose id equals the given id. Items that are not SnapImage
	 * are skipped, and failures are only logged.
	 */
	public void selectItem(String id)
	{
		try
		{
			if (getListView() != null)
			{
		        BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
		        if (adapter != null)
		        {
			        int count = adapter.getCount();
			        for (int i = 0; i < count; i++)
			        {
			            if (adapter.getItem(i) instanceof SnapImage)
			            {
			                SnapImage si = (SnapImage) adapter.getItem(i);
			                if (id.equals(si.get("id")))
			                {
			                	getListView().setSelection(i);
			                    break;
			                }
			            }
			        }
		        }
			}
		}
		catch(Throwable e)
		{
			Bravazo.log("", e);			
		}
	}

	/**
	 * Starts an import behind a loading dialog. A migrated account passes its current starting
	 * location and label, using nulls at the root. Picker-mode accounts always pass nulls.
	 */
	public void startGooglePhotosImport()
	{
		String message = getString(com.bravazo.photos2.R.string.starting_import);
		m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, null, message, true, false);
		String startingLocation = null;
		String startingLocationLabel = null;
		if (m_bravazo.getAccount().isMigratedToPicker())
		{
			startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
			if ("root".equals(startingLocation))
			{
				startingLocation = null;
				startingLocationLabel = null;
			}
			else
				startingLocationLabel = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocationLabel", "No Title");
		}
		new StartImportGooglePhotosAsyncTask(SelectAlbumActivity.this, m_bravazo, startingLocation, startingLocationLabel).execute();
	}

	/**
	 * Handles every child screen's result. It first refreshes the upload button, trial banner and
	 * network tab and restores the TV selection after request 202. Then one branch runs by request
	 * and result code, and the superclass always runs last unless a branch returned early.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Bravazo.log("Dana - got request code: " + requestCode + " result: " + resultCode);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		addUploadButton();
		
		checkTrial();
		if (mLocalTabHelper != null)
		{
			mLocalTabHelper.enableNetworkTab();
		}
		
		// On TV, returning from a gallery selects the item it asked for. The shared value is
		// cleared either way.
		if (SDKHelper.isTV(this) && requestCode == 202 && GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back"))
		{
			selectItem(GalleryActivity.sRestoreOnBack);
		}
		GalleryActivity.sRestoreOnBack = null;
			
		// Result 444 from any request opens a fresh login: TVLoginActivity on TV and flagged
		// devices, AltLoginActivity with google_auth elsewhere. It returns with request 206.
		if (resultCode == 444)
		{
			Intent newIntent = new Intent();
			if (SDKHelper.isTV(this) || SharedConstants.AMAZON_DEVICE)
			{
				newIntent.setClass(this, TVLoginActivity.class);
			}
			else
			{
				newIntent.setClass(this, AltLoginActivity.class);
				newIntent.putExtra("google_auth", true);
			}
			startActivityForResult(newIntent, 206);
		}
		else if (requestCode == 716 && resultCode == RESULT_OK)
		{
			refresh();
			showStartWizard(true);
			return;
		}
		else if (requestCode == 715 && resultCode == RESULT_OK)
		{
			// Caches are emptied and the old instance cleaned up before m_bravazo is switched to
			// Bravazo.INSTANCE. If the account file cannot be read, m_accounts keeps its previous
			// list.
			m_bravazo.clearImageCaches();
			m_bravazo.clearImageListCache();
			m_bravazo.clearImageUrlCache();
			m_bravazo.cleanup();
            m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
            m_bravazo = Bravazo.INSTANCE;
			try
			{
				List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
				m_accounts = newAccounts;
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}			
			if (mLocalTabHelper != null)
				mLocalTabHelper.activateTab();	
			refresh();
			return;
		}
		else if (requestCode == 888 && resultCode == RESULT_OK)
		{
			try
			{
				List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
				m_accounts = newAccounts;
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
			Constants.showOKDialog(this, com.bravazo.photos2.R.string.success, com.bravazo.photos2.R.string.migration_complete);
			m_bravazo = Bravazo.INSTANCE;
			refresh();
			if (mLocalTabHelper != null)
				mLocalTabHelper.activateTab();				
			return;
		}
		else if (requestCode == 888 && resultCode == 888)
		{
			startGooglePhotosImport();
		}
		if (requestCode == WizardActivity.START_REQUEST && resultCode == RESULT_OK)
		{
			// A finished trial start marks the next review prompt as immediate when a store review
			// prompt is available.
			if (RemoteConfig.bool("review_trial_immediate") && ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
			{
				ReviewUtils.setReviewImmediate(this, true);
			}
		}
		else if (requestCode == CalibrateActivity.CALIBRATE_REQUEST && resultCode == CalibrateActivity.CALIBRATE_RESULT)
		{
			// Calibration done on first run, so the onboarding wizard follows.
			showStartWizard();
			return;
		}
		else if (requestCode == 206 || requestCode == 201)
		{
			if (resultCode == RESULT_OK)
			{
	         	try
	            {
	                // A successful login rereads the account file and builds a session for its
	                // first account. A read failure other than a missing file clears the stored
	                // and session auth flags.
	                List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
	                m_accounts = newAccounts;
	                m_bravazo = Bravazo.getInstance(this, newAccounts.get(0));
					Analytics.logEvent("login_complete");
	            }
	            catch (java.io.FileNotFoundException fnfex)
	            {
	                Log.w(Constants.LOG_TAG, "Account file " + AccountFile.FILENAME + " was not found.");
	            }
	            catch (Throwable t)
	            {
	                Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
	                SharedPreferences.Editor edit = preferences.edit();
	                edit.remove("googleAuth");
	                SDKHelper.commit(edit);
	                SDKHelper.setSessionBoolean(this, "googleAuth", false);
	                SDKHelper.setSessionBoolean(this, "istv", false);
	            }
	         	// Request 206 came from the re-login after result 444 and continues into an
	         	// import. Request 201 refreshes, unless a progress dialog is already registered.
	         	if (requestCode == 206)
	         	{
	         		startGooglePhotosImport();
	         	}
	         	else
	         	{
	         		if (m_progressDialog == null)
	         		{
	         	    	refresh();
	         		}
	         	}
			}
			else
			{
				// A cancelled login, outside the add flow and outside picker mode, shows a dialog
				// that requires sign-in. Cancelling it closes the screen. Tablets get an extra
				// button for signing in from a computer.
				if (!mAdding && !Constants.isPicker())
				{
					final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.title(R.string.app_name)
					.content(R.string.must_allow)
					.positiveText(R.string.login)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							Analytics.logEvent("login_grant_retry");
							startNewAccount();
						}
					})
					.positiveFocus(true)
					.cancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					})
					.canceledOnTouchOutside(false);

					final MaterialDialog.Builder builder2 = SDKHelper.isTablet(this) && !SDKHelper.isTV(this) ? builder.neutralText(R.string.login_on_computer).onNeutral(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							Analytics.logEvent("login_start_computer");
							startNewAccount(false,true, false);
						}
					}) : builder;

					MaterialDialog dialog = builder2.build();
					SharedConstants.roundCorners(dialog);
					dialog.show();
				}
				// Cleared whatever the outcome, so the next cancelled login is treated normally.
				mAdding = false;
			}
		}
		else if (requestCode == 202)
		{
			// Returning from an album, gallery or settings screen reapplies logging, layout and
			// fast scroll, since settings may have changed them.
			checkLogging(this);
			configView();
			AbsListView lv = getListView();
			if (lv != null)
			{
				enableFastScroll(lv);
			}
			// A pending immediate review is spent here when more than two albums are listed, and
			// the store prompt opens if available.
			if (ReviewUtils.reviewImmediate(this) && lv != null && lv.getCount() > 2)
			{
				ReviewUtils.setReviewImmediate(this, false);
				
				if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
				{
					ReviewUtils.askGooglePlay(this, false);
				}
			}
			String newStartingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
			if (!LocalTabHelper.isServicePhotos(this))
			{
				newStartingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
			}
			// A changed starting folder, or a changed nonzero oldest year, stops prefetch and
			// reloads with new headers. The result code is not checked then.
			if (!newStartingFolder.equals(m_startingFolder) || ((oldest_year != 0) && (oldest_year != SDKHelper.getSessionLong(this, "oldest_year"))))
			{
				PrefetchAlbumContentAsyncTask.mCancel = true;
    			Bravazo.log("starting folder: " + newStartingFolder + " does not match " + m_startingFolder + ", refreshing");
    			m_startingFolder = newStartingFolder;
    			fillSortHeader();
    			fillYearHeader();
    			populateList(true, getType());
				return;
			}
			// Otherwise the result code picks the follow-up: full refresh, reread accounts then
			// refresh, light refresh, or only redraw the visible cells.
			if (resultCode == Constants.RESULT_REFRESH)
			{
				refresh();
			}
			else if (resultCode == Constants.RESULT_NEWACCOUNT)
			{
				try
				{
					List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
					m_accounts = newAccounts;
				}
				catch (java.io.FileNotFoundException fnfex)
				{
					Log.w(Constants.LOG_TAG, "Account file " + AccountFile.FILENAME + " was not found.");
				}
				catch (Throwable t)
				{
					Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
					SharedPreferences.Editor edit = preferences.edit();
					edit.remove("googleAuth");
					SDKHelper.commit(edit);
					SDKHelper.setSessionBoolean(this, "googleAuth", false);
					SDKHelper.setSessionBoolean(this, "istv", false);
				}
				refresh();
			}
			else if (resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH)
			{
				lightRefresh();
			}
			else
			{
				if (getListView() != null)
				{
					getListView().invalidateViews();
				}
			}
		}
		else if (requestCode == 204 && resultCode == Constants.RESULT_CREATED)
		{
			refresh();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Rebuilds the list from supplied albums, when any are found, without a full reload. Otherwise
	 * it starts an album load. It does nothing until the grid has an adapter.
	 */
	public void lightRefresh()
	{
		if (getListView() != null && getListView().getAdapter() != null)
		{
			Intent intent = getIntent();
			
			Object[] intentAlbums = (Object[])intent.getSerializableExtra("album");
			
			if (intentAlbums == null)
			{
				intentAlbums = readAlbums();
				if (intentAlbums == null && intent.getBooleanExtra("internalAlbums", false))
				{
					intentAlbums = m_albums;
				}
			}
	
			if (intentAlbums != null)
			{
				m_albums = new SnapImage[intentAlbums.length];
				for (int ii = 0; ii < intentAlbums.length; ii++)
				{
					m_albums[ii] = (SnapImage)intentAlbums[ii];
				}
				m_albumLaunch = true;
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		    	// With sortAZ, supplied albums use SnapImage's natural order instead of the tab's
		    	// stored sort.
		    	if (preferences.getBoolean("sortAZ", false))
		    	{
	    			List<SnapImage> list = new ArrayList<SnapImage>(Arrays.asList(m_albums));
		    		Collections.sort(list);
		    		// The list has the same length as the array, so toArray fills and returns that
		    		// same array.
		    		m_albums = (SnapImage[])list.toArray(m_albums);
		    	}
				
				setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
				SDKHelper.invalidateOptionsMenu(this);
				return;
			}
			new GetAlbumsAsyncTask(this, false, true, getType()).execute();
		}
	}

	/**
	 * Syncs the static debug flags with the enableDebug preference. FORCE_DEBUG turns them all on.
	 */
	public static void checkLogging(Context context)
	{
		if (Constants.FORCE_DEBUG)
		{
			Constants.DEBUG = true;
			Constants.DEBUG_EMAIL = true;
			SharedConstants.DEBUG = true;
			SharedConstants.DEBUG_EMAIL = true;

			return;
		}
	    
		boolean debug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableDebug", false);
		
		
		// Changes are made only when debugging is off or the preference is off. Example: DEBUG
		// true with the preference on changes nothing. The preference off turns everything off and
		// starts a new empty log buffer.
		if (!Constants.DEBUG || !debug)
		{
			if (!debug)
			{
				Logger.logBuilder = new StringBuilder();
			}
	    	Constants.DEBUG_EMAIL = debug;
        	Constants.DEBUG = debug;
        	SharedConstants.DEBUG_EMAIL = debug;
        	SharedConstants.DEBUG = debug;
		}
	}

	/**
	 * Opens what the user tapped, after the upgrade and entitlement checks. Contacts go to
	 * ContactListActivity. Posts and instant uploads open this screen again on their inner albums.
	 * Albums go to ThumbnailActivity. Single photos go to GalleryActivity.
	 */
	public void launchAlbum(final View view, SnapImage snapImage)
	{
		// When the upgrade prompt applies and the remote flag allows it, the upgrade screen opens
		// instead and nothing else runs.
		if (IAP.promptBusinessUpgrade(this) && RemoteConfig.bool("iap_show_business"))
		{
			IAP.show(this, true);
			return;
		}
		if (!IAP.isEntitled(this))
		{
			IAP.show(this);
			return;
		}
		// Pending thumbnail work for this list is restarted before the next screen opens.
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
        try
        {
            if ("CONTACTS".equals(snapImage.get("id")))
            {
            	Intent intent = new Intent();
         	     
        	    intent.setClass(SelectAlbumActivity.this, ContactListActivity.class);
        	    intent.putExtra("account", m_bravazo.getAccount());
        	    startActivityForResult(intent, 202);
            }
            else if ("POSTS".equals(snapImage.get("id")) || "INSTANTUPLOADS".equals(snapImage.get("id")))
            {
            	// Inner albums pass through the AlbumContext file. The new instance's populateList
            	// reads and deletes it, and the virtualAlbum extra names the parent.
            	List<SnapAlbum> posts = (List<SnapAlbum>)snapImage.get("internalAlbums");
            	if (posts != null)
               	{
                    SnapAlbum[] albums = new SnapAlbum[posts.size()];
                    posts.toArray(albums);
                	storeAlbums(albums);
                		
                	Intent intent = new Intent();
         	     
                	intent.setClass(SelectAlbumActivity.this, SelectAlbumActivity.class);
                	intent.putExtra("account", m_bravazo.getAccount());
        			intent.putExtra("internalAlbums", true);
        			SnapAlbum list = new SnapAlbum();
        			list.put("id", snapImage.get("id"));
        			intent.putExtra("virtualAlbum", list);
        	    	Bravazo.log("Launching on internal albums: " + posts.size());
        			startActivity(intent);
               	}
            }
            else 
            {
            	if (snapImage instanceof SnapAlbum || snapImage.isAlbum())
            	{
            		Intent intent = new Intent();
         	     
            		intent.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
            		intent.putExtra("account", m_bravazo.getAccount());
            		intent.putExtra("album", snapImage instanceof SnapAlbum ? snapImage : snapImage.toAlbum());

            		// API 23 and later use a clip-reveal animation from the tapped cell. Older
            		// versions use a scale-up animation.
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						startActivityFromChild(SelectAlbumActivity.this, intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
					}
					else
					{
						startActivityFromChild(SelectAlbumActivity.this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
					}
            	}
            	else
            	{
                    PreferenceManager.getDefaultSharedPreferences(this);
                    SnapAlbum list = new SnapAlbum();
                    // A photo shown at the root opens the gallery on the starting location. Local
                    // and network sources add their type, and network albums also get the
                    // connection details.
                    String id = SDKHelper.getSessionString(this, "startingLocation", "root");
                    String title = SDKHelper.getSessionString(this, "startingLocationLabel", "");
                    if (!LocalTabHelper.isServicePhotos(this))
            		{
                    	id = LocalTabHelper.getLocalStartingLocation(this, "root");
                    	title = LocalTabHelper.getLocalStartingLocationTitle(this, "");
                    	list.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
                    	if (LocalTabHelper.isNetworkPhotos(this))
                    	{
                    		LoadSMBPhotos.loadIntoAlbumMap(this, list.m_data);
                    	}
            		}
                    
                    list.put("id", id);
                    list.put("title", title);
                    Intent intent = new Intent();
         	     
                    intent.setClass(SelectAlbumActivity.this, GalleryActivity.class);
            	    intent.putExtra("account", getBravazo().getAccount());
                    intent.putExtra("album", list);
                    // The gallery index counts only the filtered images. A photo missing from that
                    // list opens at index 0.
                    SnapImage[] filteredArray = Bravazo.filterImages(((AlbumListAdapter)getListAdapter()).getAlbums(), id.contains("root"));
                    int selection = Arrays.asList(filteredArray).indexOf(snapImage);
                    intent.putExtra("selection", selection < 0 ? 0 : selection);
            	     
            		startActivityFromChild(SelectAlbumActivity.this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
            	}
            }
        }
        catch (Throwable t)
        {
        	Bravazo.log("Dana - failed on click", t);
        }
	}

	/**
	 * Inflates the menu with a cast button only when Google Play services report success and the
	 * device is neither TV nor flagged in Constants. Any failure falls back to the menu without
	 * cast.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		try
		{
			if (!Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !SDKHelper.isTV(this))
			{
				inflater.inflate(R.menu.selectaccountmenu, menu);
				createCastButton(menu);
			}
			else
			{
				inflater.inflate(R.menu.selectaccountmenu_noncast, menu);				
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);				
		}
		
		// On flagged devices, TV and tablets, the four main actions always show as icon and text,
		// and a leading space separates the text from the icon.
		if (Constants.AMAZON_DEVICE || SDKHelper.isTV(this) || SDKHelper.isTablet(this))
		{
			MenuItem item = menu.findItem(R.id.search);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.slideshow);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.refresh);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.settings);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	/**
	 * Hides actions reached through the bottom sheets. It shows settings only on TV or landscape
	 * tablets, hides search when showFilter is off and, for picker accounts, hides refresh and
	 * refreshes the add button.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		prepareCastButton(menu);
		menu.findItem(R.id.sendLogs).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		menu.findItem(R.id.uploads).setVisible(false);
		menu.findItem(R.id.hide).setVisible(false);
		menu.findItem(R.id.newalbum).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this) || (SDKHelper.isTablet(this) && metrics.widthPixels > metrics.heightPixels));		
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showFilter", true))
		{
			menu.findItem(R.id.search).setVisible(false);
		}
		if (LocalTabHelper.isServicePhotos(this) && m_bravazo != null)
		{
			Account account = m_bravazo.getAccount();
			if (Constants.isPicker() || (account != null && account.isMigratedToPicker()))
			{
				addUploadButton();
				menu.findItem(R.id.refresh).setVisible(false);
			}
		}
	    return super.onPrepareOptionsMenu(menu);
	 }

	public Bravazo getBravazo()
	{
		return m_bravazo;
	}

	@Override
	public void onBackPressed()
	{
		GridView lv = (GridView)getListView();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// On TV with scrollToTop on, a back press more than the remotely set time after resume and
		// with the selection at 15 or more jumps to the top instead of leaving.
		if (SDKHelper.isTV(this) && preferences.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && lv != null && lv.getSelectedItemPosition() >= 15)
		{
			lv.setSelection(0);
		}
		else if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE)
		{
			onSearch(true);
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void hideKeyboard()
	{
	    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard(View view)
	{
	    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.showSoftInput(view, 0);
	}

	private void onSearch()
	{
		onSearch(false);
	}

	/**
	 * Toggles between the sort header and the search bar. Closing clears the filter and hides the
	 * keyboard. With close true, a closed bar stays closed. Header sizes are recalculated after
	 * each change is laid out.
	 */
	private void onSearch(boolean close) {
		Analytics.logTrialAction(SelectAlbumActivity.this, "search");

    	final View searchLayout = findViewById(R.id.search_layout);
		final View sortLayout = findViewById(R.id.sort_layout);
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
			if (getListAdapter() != null) {
				m_searchField.setText("");
				((AlbumListAdapter) getListAdapter()).filter("");
			}
			hideKeyboard();
			sortLayout.setVisibility(View.VISIBLE);
			ViewTreeObserver vto = sortLayout.getViewTreeObserver(); 
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override 
					public void onGlobalLayout() { 
						ViewTreeObserver obs = sortLayout.getViewTreeObserver(); 
						obs.removeOnGlobalLayoutListener(this); 
						recalculateHeaderSizes();
					} 
				}); 
			}
		}
		else if (close == false) {
			sortLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.searchField).requestFocus();
			showKeyboard(m_searchField);
			ViewTreeObserver vto = searchLayout.getViewTreeObserver(); 
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override 
					public void onGlobalLayout() { 
						ViewTreeObserver obs = searchLayout.getViewTreeObserver(); 
						obs.removeOnGlobalLayoutListener(this); 
						recalculateHeaderSizes();
					} 
				}); 
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key goes straight to onKeyDown or onKeyUp, before the default dispatch, so it
        // opens this screen's overflow sheet.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
        	final int keyCode = event.getKeyCode();
            final boolean  down = event.getAction() == KeyEvent.ACTION_DOWN;
            return (down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event));
        }
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The menu key opens the overflow sheet, and play or play-pause starts a slideshow, each
	    // through handleOptionSelected.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	handleOptionSelected(R.id.overflow);
	    	return true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
	    	handleOptionSelected(R.id.slideshow);
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Without an m_bravazo, every menu item is consumed and does nothing. Key and bottom
		// sheet paths call handleOptionSelected directly and skip this check.
		if (m_bravazo == null) {
			return true;
		}
		return handleOptionSelected(item.getItemId());
	}

	/**
	 * Runs one action by id and returns true when it handled the id. Menu, key and sheet paths
	 * share it.
	 */
	public boolean handleOptionSelected(int id) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    switch (id) { 
		    case R.id.sendLogs: 
				m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, getString(R.string.app_name), "Sending Logs", true, false);
				new SendLogsAsyncTask(this).execute();
		    	return true; 
		    case android.R.id.home:
			    finish(); 
			    return true;
		    case R.id.refresh: 
	    		Analytics.logEvent("action_refresh");
	    		BaseAdapter la = ((BaseAdapter)getListView().getAdapter());
				// With no adapter, the count passed to RefreshUtils is -1, and it alone decides
				// whether a foreground refresh runs.
				final int newCount = la != null ? la.getCount() : -1;
				if (RefreshUtils.shouldForegroundRefresh(this, LocalTabHelper.refreshVariable(this, getType()), newCount)) {
			        refresh(); 
				}
		        return true; 
		    case R.id.slideshow: 
		    	Analytics.logEvent("action_slideshow");
				if (IAP.promptBusinessUpgrade(this)) {
					IAP.show(this, true);
				}
		    	else if (IAP.isEntitled(this)) {
		    		startSlideshow();
		    	}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.accounts: 
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(this, AccountsActivity.class);
					startActivity(intent);
				}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.hide: 
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor edit = sp.edit();
				// Flips hideAlbums and reloads so hidden albums appear or disappear.
				edit.putBoolean("hideAlbums", !sp.getBoolean("hideAlbums", true));
				SDKHelper.commit(edit);
				populateList(false, getType());
		        return true; 
		    case R.id.search: 
		    	Analytics.logEvent("action_search");
				if (IAP.isEntitled(this)) {
		    		onSearch();
		    	}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.overflow: 
		    	Analytics.logEvent("action_overflow");
		    	final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				final View bottomSheetLayout = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);
				// On TV the sheet gets the calibration inset plus 2 px, and the inner list gets 8
				// dp on each side.
				if (SDKHelper.isTV(this)) {
					int calibrate = prefs.getInt("calibrate", 0);
					calibrate += 2;
					bottomSheetLayout.setPadding(calibrate, calibrate, calibrate, calibrate);
					final View v = bottomSheetLayout.findViewById(R.id.nested_layout);
					if (v != null) {
						v.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
					}
				}
								
				((TextView)bottomSheetLayout.findViewById(R.id.bottom_sheet_header_title)).setText("pixfolio");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					((TextView)bottomSheetLayout.findViewById(R.id.bottom_sheet_header_title)).setTextAppearance(R.style.TitleTextAppearance);
				}
				((ImageView)bottomSheetLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.icon);
				bottomSheetLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	handleOptionSelected(R.id.sendLogs);
				    	bottomSheetDialog.dismiss();
					}
				});
				// Sending logs is offered only while debug email is on.
				if (!Constants.DEBUG_EMAIL) {
					bottomSheetLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);	
				}
				bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_importgooglephotos");
						bottomSheetDialog.dismiss();
						startGooglePhotosImport();
					}
				});
				if (Constants.isPicker()) {
					bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.VISIBLE);
				}
				else {
					if (m_bravazo == null || m_bravazo.getAccount() == null || !m_bravazo.getAccount().isMigratedToPicker()) {
						bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.GONE);
					}
					else {
						bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.VISIBLE);
					}
				}
				bottomSheetLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

				bottomSheetLayout.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_uploads");
						Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
				    	handleOptionSelected(R.id.uploads);
				    	bottomSheetDialog.dismiss();
					}
				});
				// Uploads are hidden on TV, in either read-only mode, outside service sources, in
				// picker mode and for migrated accounts.
				if (SDKHelper.isTV(this) || prefs.getBoolean("read_only", false) || prefs.getBoolean("force_read_only", false) || !LocalTabHelper.isServicePhotos(this)) {
					bottomSheetLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);	
				}
				if (Constants.isPicker()) {
					bottomSheetLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);
				}
				else {
					if (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker()) {
						bottomSheetLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);
					}
				}
				bottomSheetLayout.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showhidden");
				    	handleOptionSelected(R.id.hide);
				    	bottomSheetDialog.dismiss();
					}
				});
				bottomSheetLayout.findViewById(R.id.action_showrecent).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showrecent");
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "AutoRecent", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "IncreasePhotoLimit", true);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", false);
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "RECENT");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(R.string.set_recentphotostream));
						m_startingFolder = "RECENT";
						bottomSheetDialog.dismiss();
						populateList(true, getType());
					}
				});
				bottomSheetLayout.findViewById(R.id.action_showrecent).setVisibility(View.GONE);
				bottomSheetLayout.findViewById(R.id.action_showalbums).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showalbums");
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "AutoRecent", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "IncreasePhotoLimit", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");
						m_startingFolder = "root";
						bottomSheetDialog.dismiss();
						populateList(true, getType());
					}
				});
				bottomSheetLayout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				
				// The switch is checked when hidden albums are shown, the inverse of hideAlbums.
				final boolean showHidden = prefs.getBoolean("hideAlbums", true);
				((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_showhidden)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						bottomSheetLayout.findViewById(R.id.action_showhidden).callOnClick();
					}
				}, !showHidden);
				// Outside root-like locations the hidden-albums switch and the recent entry are
				// hidden. The all-albums entry was already hidden when it was wired.
				if (!"root".equals(m_startingFolder)) {
					if (m_startingFolder == null || !m_startingFolder.contains("_root")) {
						bottomSheetLayout.findViewById(R.id.action_showhidden).setVisibility(View.GONE);
						bottomSheetLayout.findViewById(R.id.action_showrecent).setVisibility(View.GONE);
					}
					else {
						bottomSheetLayout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
					}
				}
				else {
					bottomSheetLayout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				}
				bottomSheetLayout.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_forceoffline");
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
						intent.putExtra("startSync", true);
						startActivity(intent);
				    	bottomSheetDialog.dismiss();
					}
				});
				// Offline sync is offered only outside picker mode and while synchronize is on.
				if (Constants.isPicker() || !prefs.getBoolean("synchronize", true)) {
					bottomSheetLayout.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);	
				}
		    	bottomSheetLayout.findViewById(R.id.action_addbusiness).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_addbusiness");
				    	IAP.show(SelectAlbumActivity.this, true);
				    	bottomSheetDialog.dismiss();
					}
				});
		    	bottomSheetLayout.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);	
				bottomSheetLayout.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_accounts");
				    	bottomSheetDialog.dismiss();
				    	mAccountsListener.onClick(v);
					}
				});
				// The accounts entry is relabeled as the storage location on local sources and as
				// the share location on network sources. It is hidden in picker mode.
				if (LocalTabHelper.isLocalPhotos(this)) {
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.photos2.R.string.local_storage_location));
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setImageResource(com.bravazo.photos2.R.drawable.folder_open);
				}
				else if (LocalTabHelper.isNetworkPhotos(this)) {
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.photos2.R.string.network_shares_location));
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setImageResource(com.bravazo.photos2.R.drawable.ic_folder_share);
				}
				else if (Constants.isPicker()) {
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setVisibility(View.GONE);
				}
				bottomSheetLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
				    	bottomSheetDialog.dismiss();
				    	Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
						intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
						startActivityForResult(intent, 202);
					}
				});
				// Changing location here is hidden when the setting is hidden or local photos are
				// enabled. The account sheet offers it in that case.
				if (prefs.getBoolean("hide_starting_setting", false) || prefs.getBoolean("enable_local_photos", false)) {
					bottomSheetLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}
				bottomSheetLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	handleOptionSelected(R.id.settings);
				    	bottomSheetDialog.dismiss();
					}
				});
				bottomSheetLayout.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_refresh");
				    	bottomSheetDialog.dismiss();
				    	refresh();
					}
				});
				// Refresh is shown only for classic service accounts, not picker or migrated ones.
				if (Constants.isPicker()) {
					bottomSheetLayout.findViewById(R.id.action_refresh).setVisibility(View.GONE);
				}
				else {
					if (m_bravazo == null || m_bravazo.getAccount() == null || !m_bravazo.getAccount().isMigratedToPicker()) {
						bottomSheetLayout.findViewById(R.id.action_refresh).setVisibility(View.VISIBLE);
					}
					else {
						bottomSheetLayout.findViewById(R.id.action_refresh).setVisibility(View.GONE);
					}
				}
				bottomSheetDialog.setContentView(bottomSheetLayout);
				bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {				
					@Override
					public void onShow(DialogInterface dialog) {
						bottomSheetLayout.findViewById(R.id.action_settings).requestFocus();
					}
				});
				bottomSheetDialog.show();
		        return true; 
		    case R.id.settings: 
		    	Analytics.logEvent("action_settings");
		    	// Settings needs the account, so without an m_bravazo this item does nothing.
		    	if (m_bravazo != null) {
		    		Intent intent = new Intent(this, SettingsActivity.class);
		    		intent.putExtra("account", m_bravazo.getAccount());
		    		startActivityForResult(intent, 202);
		    	}
		        return true; 
		    case R.id.newalbum: 
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(this, CreateAlbumActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					startActivityForResult(intent, 204);
				}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.uploads: 
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(this, UploaderActivity.class);
					startActivity(intent);
				}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    default: 
		        return false; 
		    }
	}

    /**
     * Collects the albums a slideshow should play for one source. Network without a share and
     * local without permission give an empty list. Throws UserException from the album loads.
     */
    public static List<SnapAlbum>buildSlideshowForTab(Context context, Bravazo bravazo, int tab) throws UserException
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<SnapAlbum>allAlbums = new ArrayList<>();
        if (tab == LocalTabHelper.TYPE_NETWORK && LoadSMBPhotos.activeConnection(context) == null)
            return allAlbums;
        if (tab == LocalTabHelper.TYPE_LOCAL && !LoadLocalPhotos.hasLocalPhotosPermission(context))
            return allAlbums;

        if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL)
        {
            SnapAlbum[] albums = bravazo.getRootAlbums(context, 0, false, tab);
            Bravazo.log("Dana - starting building for tab: " + tab + " with root albums: " + albums.length);
            // slideshowLoad fills the positions chosen for the slideshow. An empty map means every
            // album plays. Positions count every root entry, whether it is an album or not.
            HashMap<Integer, Integer> slideshowList = new HashMap<Integer, Integer>();
            AlbumListAdapter.slideshowLoad(context, slideshowList, albums, tab);
            int position = 0;
            for (SnapAlbum snapAlbum : albums)
            {
                if (snapAlbum instanceof SnapAlbum || snapAlbum.isAlbum())
                {
                    if (slideshowList.isEmpty() || slideshowList.containsKey(position))
                    {
                        if (snapAlbum instanceof SnapAlbum)
                        {
                            SnapAlbum localAlbum = (SnapAlbum)snapAlbum;
                            allAlbums.add(snapAlbum);
                        }
                        else
                            allAlbums.add(snapAlbum.toAlbum());
                    }
                }
                position++;
            }
            // When no album selection is stored for the tab, the starting folder itself is added
            // as a folder album so its photos play as well.
            if (preferences.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0)
            {
                String startingLocation = LocalTabHelper.getLocalStartingLocation(context, tab, "root");
                SnapAlbum album = new SnapAlbum();
                album.put("id", startingLocation);
                album.put("type", "folder");
                album.put("path", "/");
                album.put(PhotoUtils.getPROP_LOCAL_TYPE(), tab);
                if (tab == LocalTabHelper.TYPE_NETWORK)
                    LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
                allAlbums.add(album);
            }
        }
        else {
            String startingLocation = SDKHelper.getSessionString(context, "startingLocation", "root");
            // The by-year recent view returns every year album directly.
            if (RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(context, "recents_override", false)) {
                List<SnapAlbum> recentAlbums = SnapAlbumOperations.getAllYears(context);
                return recentAlbums;
            }
            SnapAlbum albums[] = bravazo.getStartingAlbums(context, false, tab);
            if (albums != null) {
                // With ssAlbums at 0, every album except other-type ones plays, and a recent album
                // expands into its years. At a root-like location, a root folder album is added
                // too.
                if (preferences.getInt("ssAlbums", 0) == 0)
                {
                    for (SnapAlbum album : albums)
                    {

                        if (!SnapAlbumOperations.isOtherAlbum(album))
                        {
                            if (album.isRecent())
                                allAlbums.addAll(SnapAlbumOperations.getAllYears(context));
                            else
                                allAlbums.add(album);
                        }
                    }
                    startingLocation = SDKHelper.getSessionString(context, "startingLocation", "root");
                    if (startingLocation.equals("root") || startingLocation.contains("_root")) {
                        SnapAlbum slideshow = new SnapAlbum();
                        slideshow.put("id", "root");
                        slideshow.put("type", "folder");
                        slideshow.put("title", startingLocation);
                        allAlbums.add(slideshow);
                    }
                }
                else {
                    HashMap<Integer, Integer> slideshowList = new HashMap<Integer, Integer>();
                    AlbumListAdapter.slideshowLoad(context, slideshowList, albums, tab);
                    int position = 0;
                    for (SnapAlbum snapAlbum : albums) {
                        if (snapAlbum instanceof SnapAlbum || snapAlbum.isAlbum()) {
                            if (slideshowList.isEmpty() || slideshowList.containsKey(position)) {
                                if (snapAlbum instanceof SnapAlbum) {
                                    SnapAlbum localAlbum = (SnapAlbum) snapAlbum;
                                    if (snapAlbum.isRecent())
                                        allAlbums.addAll(SnapAlbumOperations.getAllYears(context));
                                    else
                                        allAlbums.add(snapAlbum);
                                } else
                                    allAlbums.add(snapAlbum.toAlbum());
                            }
                        }
                        position++;
                    }
                }
            }
        }
        return allAlbums;
    }

    /**
     * Starts a slideshow for the active source, or for all three when slideshowCombineSources is
     * on. Local and network lists are built here and run through StartSlideshowTask. Service tabs
     * open GalleryActivity or the year slideshow. Any failure is only logged.
     */
    public void startSlideshow() {
        try {

            IAP.incrementSlideshow(this);
            stopProgress();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (preferences.getBoolean("slideshowCombineSources", false)) {
                // All three sources are collected on the UI thread behind a cancelable dialog,
                // local first, then network, then service.
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.photos2.R.string.loading_photo_data), true, true);
                List<SnapAlbum> localSlideshow = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
                List<SnapAlbum> networkSlideshow = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
                List<SnapAlbum> serviceSlideshow = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
                List<SnapAlbum> slideshow = new ArrayList<>();
                slideshow.addAll(localSlideshow);
                slideshow.addAll(networkSlideshow);
                slideshow.addAll(serviceSlideshow);
                Bravazo.log("Dana - starting slideshow with " + localSlideshow.size() + " local, " + networkSlideshow.size() + " network, " + serviceSlideshow.size() + " service albums");
                new StartSlideshowTask(this, getBravazo(), slideshow, true).execute();
            } else {
                int currentTab = LocalTabHelper.activeTab(this);
                if (currentTab == LocalTabHelper.TYPE_LOCAL || currentTab == LocalTabHelper.TYPE_NETWORK) {
                    m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.photos2.R.string.loading_photo_data), true, true);
                    List<SnapAlbum> slideshow = buildSlideshowForTab(getBaseContext(), m_bravazo, currentTab);
                    new StartSlideshowTask(this, getBravazo(), slideshow, true).execute();
                } else {
                    String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
                    if (LocalTabHelper.isServicePhotos(this) && RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(this, "recents_override", false)) {
                        ThumbnailActivity.slideshowAllYears(this, getBravazo().getAccount());
                    } else {
                        Bravazo bravazo = getBravazo();
                        if (bravazo != null) {
                            SnapAlbum album = new SnapAlbum();
                            album.put("id", "slideshow");
                            Intent launchIntent = new Intent();
                            String startingLocationID = SDKHelper.getSessionString(this, "startingLocation", "root");
                            String startingLocationTitle = SDKHelper.getSessionString(this, "startingLocationLabel", "");
                            if (!LocalTabHelper.isServicePhotos(this)) {
                                startingLocationID = LocalTabHelper.getLocalStartingLocation(this, "root");
                                startingLocationTitle = LocalTabHelper.getLocalStartingLocationTitle(this, "");
                                album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
                                if (LocalTabHelper.isNetworkPhotos(this)) {
                                    LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
                                }
                            }
                            // A root-like location plays several albums. Any other location plays
                            // that single folder with its title.
                            if (startingLocationID.equals("root") || startingLocationID.contains("_root")) {
                                launchIntent.putExtra("multiSlideshow", true);
                            } else {
                                album.put("id", startingLocationID);
                                album.put("title", startingLocationTitle);
                                launchIntent.putExtra("slideshow", true);
                            }
                            launchIntent.setClass(this, GalleryActivity.class);
                            launchIntent.putExtra("account", bravazo.getAccount());
                            launchIntent.putExtra("album", album);
                            launchIntent.putExtra("selection", 0);
                            startActivityForResult(launchIntent, 202);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Bravazo.log("", t);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The album context menu exists only for the albums of plain album lists, not categories or device folders.
        if (getListAdapter() instanceof AlbumListAdapter && getListAdapter().getItem(info.position) instanceof SnapAlbum) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.albumcontextmenu, menu);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            MenuItem edit = menu.findItem(R.id.edit);
            MenuItem delete = menu.findItem(R.id.delete);
            MenuItem viewweb = menu.findItem(R.id.viewweb);
            MenuItem shareurl = menu.findItem(R.id.shareurl);
            MenuItem save = menu.findItem(R.id.save);
            save.setVisible(!SDKHelper.isTV(this));
            if (prefs.getBoolean("readonly", false) || SDKHelper.isPicasaDead()) {
                delete.setVisible(false);
                edit.setVisible(false);
            }
            // The position is saved here because onContextItemSelected does not receive it.
            m_position = info.position;
            SnapAlbum album = (SnapAlbum) getListAdapter().getItem(m_position);
            if (album.get("album_link") == null) {
                viewweb.setVisible(false);
                shareurl.setVisible(false);
            }

            String id = (String) album.get("id");

            MenuItem hide = menu.findItem(R.id.hide);
            MenuItem unhide = menu.findItem(R.id.unhide);

            // hidden albums are flagged in the preferences under "a" + album id
            boolean hidden = prefs.getBoolean("a" + id, false);
            hide.setVisible(!hidden);
            unhide.setVisible(hidden);

            // Other-type albums hide every action, and contacts hide all but the web entries.
            if (SnapAlbumOperations.isOtherAlbum(album)) {
                edit.setVisible(false);
                delete.setVisible(false);
                viewweb.setVisible(false);
                save.setVisible(false);
                shareurl.setVisible(false);
                hide.setVisible(false);
                unhide.setVisible(false);
            }
            if (album.isContact()) {
                edit.setVisible(false);
                save.setVisible(false);
                delete.setVisible(false);
                hide.setVisible(false);
                unhide.setVisible(false);
            }
            if (SDKHelper.isTV(this)) {
                viewweb.setVisible(false);
                save.setVisible(false);
                shareurl.setVisible(false);
            }
        }
    }

	/**
	 * Runs an album context action on the album at m_position. Delete is consumed and does
	 * nothing. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit: {
			Intent intent = new Intent();
			intent.setClass(this, CreateAlbumActivity.class);
			intent.putExtra("account", getBravazo().getAccount());
			intent.putExtra("album", (SnapImage) getListAdapter().getItem(m_position));
			startActivityForResult(intent, 202);
			break;
		}
			
		case R.id.shareurl: {

            // Sharing shows a sending dialog and hands the album link to SendAlbumUrlTask.
            String message = getResources().getString(R.string.menu_send);
            m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), message, true, false);

			SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
			SendAlbumUrlTask task = new SendAlbumUrlTask(this, (String) image.get("album_link"));
			task.execute();
			break;
		}

		case R.id.viewweb: {
			SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) image.get("album_link"))));
			break;
		}
		case R.id.save: {
			SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
			String name = (String) image.get("title");
			name = name.replace("/", " ");
			File f = new File(SDKHelper.getDownloadDirectory(this), name);
			String message = getString(com.bravazo.photos2.R.string.download_folder_sure);
			// Saving asks first. onSave then checks the storage permission before writing.
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.menu_savelocally)
					.content(message)
					.positiveText(R.string.dialog_yes)
					.positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
                            onSave();
						}
					})
					.negativeText(R.string.dialog_no)
					.build();

			SharedConstants.roundCorners(dialog);
			dialog.show();

			break;
		}
        case R.id.hide: {

            SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String id = (String) image.get("id");
            SharedPreferences.Editor editor = preferences.edit();
            // Hiding and unhiding set the "a" plus id flag and then lightly refresh the list.
            editor.putBoolean("a" + id, true);
            SDKHelper.commit(editor);
            lightRefresh();
            break;
        }

        case R.id.unhide: {

            SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String id = (String) image.get("id");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("a" + id, false);
            SDKHelper.commit(editor);
            lightRefresh();
            break;
        }

		case R.id.delete:
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request 1 saves the album once storage is granted. Request 2 switches to the local tab
        // once photo access is granted, and returns without the superclass whenever the tab helper
        // exists.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSavePermission();
            }
        }
        else if (requestCode == 2) {
            if (mLocalTabHelper != null) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.logEvent("local_permission");
                    mLocalTabHelper.selectTab(LocalTabHelper.TYPE_LOCAL);
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * API 29 and later save without asking. Older versions need write permission, and a grant
     * arrives through request 1.
     */
    public void onSave() {
        if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onSavePermission();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Saves the album at m_position into a download folder named after its title, with "/"
     * replaced by spaces. Example: "2020/06 Trip" becomes "2020 06 Trip". Cancelling the dialog
     * cancels the task with interrupt.
     */
    public void onSavePermission() {
        SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
        String name = (String) image.get("title");
        name = name.replace("/", " ");
        File f = new File(SDKHelper.getDownloadDirectory(this), name);
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);
        final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), (SnapAlbum) getListAdapter().getItem(m_position), f, m_progressDialog);
        task.execute();
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // m_bravazo.cleanup() runs before the clicked album is opened.
        m_bravazo.cleanup();

        ListAdapter adapter = getListView().getAdapter();

        SnapImage album = (SnapImage) ((BaseAdapter) adapter).getItem(position);
        launchAlbum(v, album);

    }

    /**
     * Stops the adapter's pending work and restarts both thumbnail task pools.
     */
    public void cancelTasks()
    {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof AlbumListAdapter) {
            ((AlbumListAdapter)adapter).cancel();
        }
        ThumbBaseAsyncTask.restart();
        SMBThumbBaseAsyncTask.restart();
    }

    /**
     * Writes the albums gzip-compressed and serialized into the private file AlbumContext for the
     * next readAlbums. A null array is ignored, and failures are logged.
     */
    public void storeAlbums(SnapImage[] images) {
        if (images == null)
            return;

        try {
            FileOutputStream fout = SDKHelper.openFileOutput(this, "AlbumContext", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(new GZIPOutputStream(fout));
            os.writeObject(images);
            os.close();
            fout.flush();
            os.close();
            fout.close();
            Bravazo.log("Stored " + images.length + " albums");
        }
        catch (Throwable e) {
            Bravazo.log("Exception saving albums", e);
        }
    }

    /**
     * Reads the AlbumContext file once and deletes it, so it works as a one-shot handoff. A
     * missing file returns null without logging. Other failures are logged, and the file is
     * deleted.
     */
    public Object[] readAlbums() {
        Object []albums = null;
        FileInputStream fin = null;
        try {
            fin = SDKHelper.openFileInput(this, "AlbumContext");
            BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(fin), 8192);
            ObjectInputStream ois = new ObjectInputStream(bis);
            albums = (Object [])ois.readObject();
            ois.close();
            bis.close();
            fin.close();
            SDKHelper.deleteFile(this, "AlbumContext");
            if (albums != null)
                Bravazo.log("Read " + albums.length + " albums");
            else
                Bravazo.log("Read albums deserialize is null");
        }
        catch (FileNotFoundException fnf) {
        }
        catch (Throwable e) {
            Bravazo.log("Exception reading albums", e);
            try {
                if (fin != null)
                    fin.close();
            } catch (Throwable t) {
            }
            SDKHelper.deleteFile(this, "AlbumContext");
        }
        return albums;
    }

	/**
	 * Flips the category view, saves it and reloads only when populate is true.
	 */
	public void toggleCategories(boolean populate) {
		m_categories = !m_categories;
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		edit.putBoolean("categories", m_categories);
		SDKHelper.commit(edit);
		if (populate)
			populateList();
	}

	public boolean isCategories() {
		return m_categories;
	}

	public boolean isSubCategories() {
		return getIntent().getBooleanExtra("subcategories", false);
	}

    /**
     * Reloads with fromRefresh true. On the by-year recent view, a second refresh within 60
     * seconds shows a slow-update note first, for example one at 0 s and another at 30 s. The
     * reload happens either way.
     */
    @Override
    public void refresh() {

        String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
        if (LocalTabHelper.isServicePhotos(this)) {
            if (RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(this, "recents_override", false)) {
                if (System.currentTimeMillis() - mLastRefresh < 60 * 1000) {
                    Constants.showError(this, com.bravazo.photos2.R.string.google_slow_refresh, 1);
                }
                mLastRefresh = System.currentTimeMillis();
            }
        }
        populateList(true, getType());
    }

    @Override
    public boolean onSearchRequested()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        // Hardware search opens SearchActivity for the current account.
        intent.putExtra("account", m_bravazo.getAccount());
        startActivity(intent);
        return true;
    }

	@Override
	public void castStarted() {
		castLogo();
	}

    // sort orders whose indicator is shown reversed
    public boolean reverseIndicator(int sort) {
			// These ids (0 name, 3 file name, 6 file type, 12 default) show ascending with the
			// opposite arrow from the other sorts.
			return sort == 0 || sort == 12 ||
					sort == 3 || sort == 6;
        }

	/**
	 * Fast scroll is off on TV and follows enable_fastscroll elsewhere. While scrolling a list
	 * longer than 30 items, or 20 with alwaysList, the header shows the first visible item's sort
	 * key.
	 */
	public void enableFastScroll(final AbsListView grid) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean enable = false;
		if (!SDKHelper.isTV(this))
			enable = prefs.getBoolean("enable_fastscroll", true);
		grid.setFastScrollEnabled(false);
		if (enable) {
			grid.setOnScrollListener(new AbsListView.OnScrollListener() {
				boolean track = false;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					int threshold = 30;
					if (prefs.getBoolean("alwaysList", false))
						threshold = 20;
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && grid.getCount() > threshold) {
						track = true;
					} else {
						track = false;
						fillSortHeader();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (track) {
						// At the top of the list with pull-to-refresh on, the fast-scroll thumb is
						// turned off and the normal header returns.
						if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
							grid.setFastScrollEnabled(false);
							fillSortHeader();
						} else {
							grid.setFastScrollEnabled(true);
							Object item = grid.getItemAtPosition(firstVisibleItem);
                            if (item instanceof SnapImage) {
								String name = ((SnapImage)item).getStringForSort(mCurrentSort);
                                if (name != null) {
                                    updateScrollIndexLayout(name);
                                }
							}
                            else
								fillSortHeader();
						}
					}
				}
			});
        }
        else
            grid.setOnScrollListener(null);
    }

	/**
	 * On TV, shows the selected item's sort key in the header while the grid has focus. Otherwise
	 * it restores the normal sort header.
	 */
	public void showFastScrollPosition() {
		GridView grid = (GridView) getListView();
		if (grid != null) {
			int position = grid.getSelectedItemPosition();
			if (position >= 0 && grid.hasFocus()) {
				Object item = grid.getItemAtPosition(position);
				if (item instanceof SnapImage) {
					String name = ((SnapImage)item).getStringForSort(mCurrentSort);
					if (name != null) {
						updateScrollIndexLayout(name);
					}
				}
				else
					fillSortHeader();
			}
			else
				fillSortHeader();
		}
	}

	public void recalculateHeaderSizes() {
	}
}
