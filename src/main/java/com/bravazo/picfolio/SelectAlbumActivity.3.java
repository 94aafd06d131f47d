package com.bravazo.picfolio;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.Amazon;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.WizardActivity;
import java.util.List;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener,
		ActivityCompat.OnRequestPermissionsResultCallback {
	public List<Account> m_accounts = null;

	public Bravazo m_bravazo = null;

	private MaterialDialog m_progressDialog = null;
	private SnapAlbum m_contactAlbum = null;

	public String m_startingFolder = null;

	private View.OnClickListener mAccountsListener = null;

	private LocalTabHelper mLocalTabHelper;

	public long oldest_year = 0;

	/**
	 * Runs after creation. It either loads albums or sends the user to the connect wizard, then
	 * may auto-start the slideshow.
	 */
	public void postCreate(Bundle savedInstanceState) {
		// On the Amazon build a failed license check stops setup entirely: no list, no wizard, no
		// slideshow.
		if (Constants.AMAZON_STORE) {
			if (!Amazon.checkLicense(this)) {
				return;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		Intent intent = this.getIntent();

		// The album list is shown only with a non-empty account list, the "googlephotosapi" flag
		// set and no "invalid_grant"; every other case goes to the connect wizard.
		if (m_accounts != null && prefs.getBoolean("googlephotosapi", false) && m_accounts.size() != 0 && !prefs.getBoolean("invalid_grant", false)) {
			fillYearHeader();
			if (intent != null && intent.getBooleanExtra("forceRefresh", false)) {
				populateList(true, getType());
			} else {
				populateList();
			}
		} else {
			// A stale grant clears the session's auth and TV flags before the user signs in again.
			if (prefs.getBoolean("invalid_grant", false)) {
				SDKHelper.setSessionBoolean(this, "googleAuth", false);
				SDKHelper.setSessionBoolean(this, "istv", false);
			}

			// Counts each trip to the wizard. From the second attempt on, non-TV devices get
			// "useGoogleAuth" turned off.
			int numLogins = prefs.getInt("loginAttempts", 0) + 1;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("loginAttempts", numLogins);
			// Set before the wizard opens, so a later postCreate that has accounts takes the list
			// path.
			editor.putBoolean("googlephotosapi", true);
			if (!SDKHelper.isTV(SelectAlbumActivity.this) && numLogins > 1) {
				editor.putBoolean("useGoogleAuth", false);
			}
			SDKHelper.commit(editor);
			SDKHelper.isAndroidTV(this);
			if (prefs.getBoolean("introDialog", true)) {
				Analytics.logEvent("login_prompt");
			}
			// The wizard calls back through this static handler, so it must be assigned before
			// WizardActivity is started.
			WizardActivity.sHandler = new WizardActivity.Handler() {
				@Override
				public void onBack() {
					finish();
				}

				@Override
				public void connect(WizardActivity.METHOD method) {
					Analytics.logEvent("login_start");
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

					// After "invalid_grant" the wizard shows the re-login text instead of the
					// welcome text.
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
		// && binds tighter than ||, so a null intent reaches the slideshow check without the
		// entitlement test; otherwise the intent must lack "internalAlbums" and the user must be
		// entitled.
		if (intent == null || !intent.getBooleanExtra("internalAlbums", false) && IAP.isEntitled(this)) {
			// On TV the slideshow can start on every create; elsewhere only on a fresh start, not
			// when the activity is recreated from saved state.
			if (SDKHelper.isTV(this) || savedInstanceState == null) {
				if (prefs.getBoolean("slideshowStart", false)) {
					startSlideshow();
				}
			}
		}
	}

	/**
	 * Installs or removes the local/network/service tab bar to match the "enable_local_photos"
	 * preference.
	 */
	public void supportLocalPhotos() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		boolean showTab = sharedPref.getBoolean("enable_local_photos",false);
		// A null mLocalTabHelper means the tab bar is not installed. It is built once when the
		// preference turns on and torn down when it turns off.
		if (showTab && mLocalTabHelper == null) {
			setTitle("");
			View localView = getLayoutInflater().inflate(com.bravazo.photos2.R.layout.account_toolbar, null);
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
				LinearLayout makeButton = findViewById(R.id.sort_button);
				FrameLayout.LayoutParams newLayoutParams = (FrameLayout.LayoutParams)makeButton.getLayoutParams();
				newLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
				// Puts the sort button left of the layout button: its end margin is the layout
				// button's width plus that button's end margin plus 40 dp. For example, 96 px + 16
				// px + 40 dp scaled.
				newLayoutParams.setMarginEnd(addButton.getWidth() +
					((FrameLayout.LayoutParams)addButton.getLayoutParams()).getMarginEnd() + SDKHelper.scaleToDPI(this, 40));

			} else {
				((Toolbar) findViewById(R.id.actionbar)).addView(localView);
			}
			((Toolbar) findViewById(R.id.actionbar)).setTitle("");
			((Toolbar) findViewById(R.id.actionbar)).setNavigationIcon(null);

			localView.setOnClickListener(mAccountsListener);
			final ImageView icon = (ImageView)localView.findViewById(com.bravazo.photos2.R.id.account_icon);
			final TextView locationView = (TextView)localView.findViewById(com.bravazo.photos2.R.id.account_location);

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
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");

					// Empties the adapter before loading, so the previous tab's albums don't
					// linger while the new tab loads.
					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[]{});
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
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

				@Override
				public void refresh() {
					populateList(true, getType());
				}
			});

		} else if (!showTab && mLocalTabHelper != null) {
			// Turning the tab off also forgets the last selected tab.
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.remove("local_tab");
			ed.apply();
			// TV keeps the header frame and only hides it; other devices remove the account
			// toolbar from the action bar.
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
	 * Shows or hides the year selector for the recent view and schedules a header size
	 * recalculation.
	 */
	public void fillYearHeader() {
		// Resets to 0 on every call. It only changes when the recent-by-year album reports an
		// "oldest_year" value.
		oldest_year = 0;
		String startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
		// Local and network tabs take their location from LocalTabHelper. The year header needs
		// service photos, the remote flag, location "RECENT" and no "recents_override".
		if (!LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
			startingLocation = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
		}

		if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this) && RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(SelectAlbumActivity.this, "recents_override", false)) {
			SnapAlbum recentAlbum = SnapAlbumOperations.getRecentYear(SelectAlbumActivity.this, ThumbnailActivity.addYears(SelectAlbumActivity.this, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The tag holds the year as an Integer; it is stored in the session as a long.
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

			SDKHelper.setSessionLong(SelectAlbumActivity.this, "startingRecentYear", recentAlbum.getYear());
			fillSortHeader();
		} else {
			ThumbnailActivity.hideYears(SelectAlbumActivity.this);
		}
		final View header = findViewById(R.id.headerLayout);
		ViewTreeObserver vto = header.getViewTreeObserver();
		if (vto.isAlive()) {
			// One-shot listener: it removes itself before recalculating, so header sizes are
			// recomputed once, after the next layout pass. The observer is fetched again from the
			// header because the earlier one may no longer be alive.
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
	 * Sets the add button's action and visibility for the current account and location.
	 */
	public void addUploadButton() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
		String startingLocationLabel = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocationLabel", "/");

		final SnapAlbum album = new SnapAlbum();
		// A throwaway album built from the session location, used only for the isOtherAlbum test
		// and as the upload target id.
		album.put("id", startingLocation);
		album.put("title", startingLocationLabel);
		ImageButton uploadButton = (ImageButton) SelectAlbumActivity.this.findViewById(R.id.uploadbutton);
		uploadButton.setImageResource(R.drawable.ic_add_black_24dp);

		Account account = null;
		if (m_bravazo != null && m_bravazo.getAccount() != null) {
			account = m_bravazo.getAccount();
		}

		// Picker accounts turn the button into a Google Photos import, hidden on local/network
		// tabs and on TV.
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
					// The key is suffixed with the current user, or with nothing if there is none;
					// user "u1" gives "UploadGalleryu1".
					editor.putString("UploadGallery" + (user == null ? "" : user), (String) album.get("id"));
					editor.apply();
					Intent intent = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
					intent.putExtra("pickPhotos", true);
					// The uploader's result comes back with request code 202.
					startActivityForResult(intent, 202);
				}
			});
			// The upload button is hidden on local/network tabs, at "/" or "root", on TV, for
			// other-albums and when "readonly" is set.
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

}
