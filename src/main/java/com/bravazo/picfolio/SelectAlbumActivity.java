package com.bravazo.picfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	public List<Account> m_accounts = null;
	public Bravazo m_bravazo = null;
	private LocalTabHelper mLocalTabHelper = null;
	private MaterialDialog m_progressDialog = null;
	private MaterialDialog m_upgradeDialog = null;
	private int m_position = 0;
	private boolean m_categories = false;
	private boolean m_albumLaunch = false;
	private SnapImage[] m_albums = null;
	private boolean m_isHidden = true;
	private boolean m_nagged = false;
	private EditText m_searchField = null;
	private SnapAlbum m_contactAlbum = null;
	public String m_startingFolder = null;
	int mCurrentSort = -1;
	private View.OnClickListener mAccountsListener = null;
	public long oldest_year = 0;
	int m_columnWidth = -1;
	public boolean foundNothing = false;
	private Object mProgressLock = new Object();
	Timer mProgressTimer = new Timer();
	long mLastResume = 0;
	boolean mAdding = false;
	public long mLastRefresh = 0;
	private SwipeRefreshLayout mSwipeLayout = null;

	public int getType() {
        int type = LocalTabHelper.activeTab(this);
        
        // PICKER: If this is a SERVICE tab but migrated to PICKER, return IMPORTED
        if (type == LocalTabHelper.TYPE_SERVICE && (Constants.isPicker() || (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null && Bravazo.INSTANCE.getAccount().isMigratedToPicker()))) {
            return LocalTabHelper.TYPE_IMPORTED;
        }

        return type;
    }

	@Override
	public void onAttachedToWindow () {
	    super.onAttachedToWindow();
    }

    public static void assignTheme(Activity activity) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String theme = sharedPref.getString("theme","0");
		boolean showIntro = sharedPref.getBoolean("introDialog",true);
		// Only an install that has already seen the intro and lacks the migrated2021 flag is
		// forced to "20". That value, like any value other than "0" or "10", falls to the dark
		// branch. The forced value is applied here but not written back to preferences.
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
	 * Album-level sort. Tapping the already-selected sort flips its direction. Choosing a
	 * different sort always starts unreversed. Unset preferences count as sort 5.
	 */
	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem item, int id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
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

		// The header is refreshed before the reload so the label and arrow change at once, not
		// after the albums return.
		fillSortHeader();

		GetAlbumsAsyncTask loader = new GetAlbumsAsyncTask(this, false, true, getType());
		loader.execute();
	}

	/**
	 * With thumbnail false, the choice is stored only for the current folder, under the key name
	 * plus the folder. With thumbnail true, the choice becomes the global thumbnail sort and every
	 * per-folder override is dropped.
	 */
	public void sortSelected(int id, boolean thumbnail) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this))
			startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");

        SharedPreferences.Editor editor = sharedPref.edit();
		if (thumbnail) {
			// The direction is read from the current folder before its keys are removed, so the
			// global setting keeps that folder's direction.
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + startingFolder, false);
            List<String> toRemove = new ArrayList<String>();
			Map<String, ?> map = sharedPref.getAll();
			Set<String> keys = map.keySet();
			// Matching is by prefix, so this removes every folder-suffixed sort key and the
			// unsuffixed global key as well; the global key is then written again below.
			for (String key : keys) {
				if (key.startsWith(LocalTabHelper.sortThumbnailsVariable(this,getType())))
					toRemove.add(key);
            }
            for (String key : toRemove)
                editor.remove(key);
            editor.putInt(LocalTabHelper.sortThumbnailsVariable(this,getType()), id);
            editor.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()), reverse);
        } else {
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
		// Thumbnail order is kept in the cached image lists, so the cache must be cleared or the
		// reload would show the old order.
		m_bravazo.clearImageListCache();
		GetAlbumsAsyncTask loader = new GetAlbumsAsyncTask(this, false, true, getType());
		loader.execute();
	}

	public void applySortIndicator(BottomSheetItem item, int id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this))
			startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");

		int direction = R.drawable.ic_arrowup;
		// Only a folder other than "root" and not containing "_root" is sorted by thumbnail keys.
		// Anything else, including null, uses the album keys.
		boolean thumbnails = (startingFolder != null && !startingFolder.equals("root") && !startingFolder.contains("_root"));
		if (thumbnails) {
			int selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()) + startingFolder, -1);
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + startingFolder, false);

			// -1 means the folder has no override. It then falls back to the global thumbnail
			// sort, and then to SnapAlbum.defaultSort.
			if (selectedSort == -1) {
				selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()), SnapAlbum.defaultSort(this));
				reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()), false);
			}
			if (selectedSort == id) {
				// The arrow is down when the reverse flag equals reverseIndicator(id). For
				// example, reverse false with reverseIndicator false gives the down arrow.
				if (reverse)
					direction = reverseIndicator(id) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
				else
					direction = !reverseIndicator(id) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			} else {
				// Resource 0 clears the arrow, so only the active sort item shows one.
				direction = 0;
			}
		} else {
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

	public void fillSortHeader() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String folder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this))
			folder = LocalTabHelper.getLocalStartingLocation(this, "root");

		int direction = R.drawable.ic_arrowup;
		// This folder test and the -1 fallback must match applySortIndicator and the apply_sort
		// handler, or the header and the sheet would show different sorts.
		boolean thumbnails = (folder != null && !folder.equals("root") && !folder.contains("_root"));
		if (thumbnails) {
			int sort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()) + folder, -1);
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()) + folder, false);
			if (sort == -1) {
				sort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(this,getType()), SnapAlbum.defaultSort(this));
				reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this,getType()), false);
			}
			ImageView imageView = (ImageView)this.findViewById(R.id.sort_direction);
			TextView text = (TextView)this.findViewById(R.id.sort_title);
			text.setTypeface(null, Typeface.NORMAL);
			switch (sort) {
				case 1:
					text.setText(R.string.date_taken);
					break;
				// Sorts 5 and 12 share a label. Unknown values show "name".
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
			// No default case here, so an album sort other than 0 or 5 keeps whatever title the
			// view already had.
			switch (sort) {
				case 0:
					text.setText(R.string.name);
					break;
				case 5:
					text.setText(R.string.date_updated);
					break;
			}
			// mCurrentSort always holds the resolved sort, including any fallback, not only a
			// stored per-folder value.
			mCurrentSort = sort;
			boolean reverse = sharedPref.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this,getType()), false);
			if (reverse)
				direction = reverseIndicator(mCurrentSort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			else
				direction = !reverseIndicator(mCurrentSort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup;
			imageView.setImageResource(direction);
		}
	}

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
				if (startingLocation != null && !startingLocation.equals("root") && !startingLocation.contains("_root")) {
					View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);

					if (SDKHelper.isTV(SelectAlbumActivity.this)) {
						// On TV the sheet gets the calibrate preference plus 2 as padding on every
						// side, in pixels.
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

					bottomLayout.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Passing false stores the sort for this folder only, and tapping the
							// current sort flips its direction.
							sortSelected(SnapAlbum.defaultSort(SelectAlbumActivity.this), false);
							dialog.dismiss();
						}
					});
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
					// File size sorting is hidden in this sheet.
					bottomLayout.findViewById(R.id.sort_filesize).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sortSelected(6, false);
							dialog.dismiss();
						}
					});
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filetype), 6);

					// A final copy is needed because the anonymous listener below captures it.
					final String finalStartingLocation = startingLocation;
					bottomLayout.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// "Apply" takes this folder's effective sort, using the same -1
							// fallback as the header, and makes it global through the
							// thumbnail=true path.
							int selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(SelectAlbumActivity.this,getType()) + finalStartingLocation, -1);
							if (selectedSort == -1)
								selectedSort = sharedPref.getInt(LocalTabHelper.sortThumbnailsVariable(SelectAlbumActivity.this,getType()), SnapAlbum.defaultSort(SelectAlbumActivity.this));
							sortSelected(selectedSort, true);
							dialog.dismiss();
						}
					});
					dialog.setContentView(bottomLayout);
					// The sheet opens fully expanded, so every option is visible without dragging.
					dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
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
							// Album sorts use the dialog overload, which keeps one global sort per
							// tab with no per-folder keys.
							sortSelected(dialog, (BottomSheetItem)view, 0);
							dialog.dismiss();
						}
					});
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_name), 0);
					// Date created is hidden for album sorting. Only name (0) and date modified
					// (5) are offered.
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
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("layout_button");
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
				// The preference is saved before configView so the rebuilt view reads the new
				// mode.
				LocalTabHelper.setThumbnails(getBaseContext(), !thumbnails);
				configView();
				// The button shows the mode a tap will switch to: the lists icon while in
				// thumbnails and the thumbnails icon while in lists. The initial icon below
				// follows the same rule.
				if (thumbnails)
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				else
					layoutButton.setImageResource(R.drawable.ic_lists);
			}
		});
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
		if (thumbnails)
			layoutButton.setImageResource(R.drawable.ic_lists);
		else
			layoutButton.setImageResource(R.drawable.ic_thumbnails);

		fillSortHeader();
	}

}
