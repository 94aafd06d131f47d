package com.bravazo.picfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.picfolio.tasks.DeleteImportSessionAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.PrefetchAlbumContentAsyncTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	public List<Account> m_accounts = null;
	public Bravazo m_bravazo = null;
	private boolean m_categories = false;
	private boolean m_isHidden = true;
	private EditText m_searchField = null;
	private SnapAlbum m_contactAlbum = null;
	public String m_startingFolder = null;
	private View.OnClickListener mAccountsListener = null;
	private LocalTabHelper mLocalTabHelper;
	boolean mAdding = false;
	private SwipeRefreshLayout mSwipeLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkLogging(this);
		Analytics.initMixpanel(this);
		try {
			// The return values are discarded. Any Throwable from these calls is swallowed so
			// startup continues.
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

		// Downloads are limited by default when the preference is absent.
		Constants.LIMIT_DOWNLOADS = prefs.getBoolean("limit_downloads", true);

		Intent intent = getIntent();
		// The title uses the contact album name only when the extra carries one.
		m_contactAlbum = (SnapAlbum)intent.getSerializableExtra("contactAlbum");
		if (m_contactAlbum != null) {
			String name = (String)m_contactAlbum.get("name");
			if (name != null) {
				setTitle("pixFolio - " + name);
			}
		}

		SDKHelper.setPrivateWindow(this);

		// The session starting location defaults to "root". When the service source is not active,
		// the local or network starting location replaces it.
		m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
		if (!LocalTabHelper.isServicePhotos(this)) {
			m_startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
		}
		// A side-loaded APK can lack this layout for the device. The fallback shows an empty
		// layout and a dialog that finishes the activity when dismissed. The return skips all view
		// lookups below, which would fail on the empty layout.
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
		// Insets are zeroed when local photos are enabled or on phones (neither TV nor tablet).
		if (prefs.getBoolean("enable_local_photos", false) || (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this))) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}

		toolbar.setNavigationIcon(R.drawable.ic_person_settings);
		toolbar.setNavigationOnClickListener(mAccountsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("action_accounts");
				AccountsActivity.ADDING = false;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);

				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					int calibrate = prefs.getInt("calibrate", 0);
					// TV padding grows with the "calibrate" preference, e.g. calibrate 10 gives 12
					// px on every side. With no preference it is 2.
					bottomLayout.setPadding(2 + calibrate, 2 + calibrate, 2 + calibrate, 2 + calibrate);
					View nestedLayout = bottomLayout.findViewById(R.id.nested_layout);
					if (nestedLayout != null) {
						nestedLayout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
					}
				}
				View header = bottomLayout.findViewById(R.id.bottom_sheet_header);
				header.setVisibility(View.VISIBLE);
				List<String> accounts = new ArrayList<String>();
				// Entry 0 is always the default account, labelled "Default: " plus baseUser.
				// Stored extra accounts follow, so a size above 1 means at least one extra account
				// exists.
				accounts.add("Default: " + prefs.getString("baseUser", ""));
				String saccounts = prefs.getString("userAccounts", null);
				String local = null;
				SMBConnection activeNetwork = null;
				if (saccounts != null) {
					// StringTokenizer treats each of '<', '&' and '>' as its own delimiter and
					// drops empty tokens, so "a<&&>b" yields "a" and "b", and a name containing
					// any of those characters is split apart.
					StringTokenizer st = new StringTokenizer(saccounts, "<&&>");
					while (st.hasMoreElements()) {
						accounts.add((String)st.nextElement());
					}
				}
				final String currentuser = prefs.getString("currentUser", null);
				String accountTitle = currentuser;
				if (accountTitle == null)
					accountTitle = prefs.getString("baseUser", "");
				// The generic account label is used when extra accounts exist or the name is
				// blank, since one name would not describe the list.
				if (accounts.size() > 1 || accountTitle == null || accountTitle.trim().isEmpty())
					accountTitle = getResources().getString(R.string.settings_account);

				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(accountTitle);
				ImageView accountIcon = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
				accountIcon.setImageResource(R.drawable.ic_person_settings);
				if (prefs.getBoolean("enable_local_photos", false)) {
					if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
						String user = currentuser;
						if (user == null)
							user = prefs.getString("baseUser", getResources().getString(com.bravazo.photos2.R.string.account_default));
						accountTitle = user;
						// In picker mode, or for an account migrated to the picker, the header
						// shows the imported-photos label instead of the user name.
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
						local = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
						if (local == null)
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.photos2.R.string.tab_local);
						else
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, local));
						accountIcon.setImageResource(com.bravazo.photos2.R.drawable.folder_open);
					}
				}

				// Captured for the listeners below. It stays null when the network source has no
				// active connection.
				final SMBConnection finalActiveNetworkShare = activeNetwork;
				bottomLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The connectivity check applies to every source, including adding a
						// network share. Only the error text differs.
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.no_network_connection);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.error_no_internet_available);
						}
						else {
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
								SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
								dialog.dismiss();
							}
							else {
								mAdding = true;
								Analytics.logEvent("action_add_account");
								String user = prefs.getString("currentUser", null);
								boolean setupAutoUpload = prefs.getBoolean("autoupload", false);

								// With the default account active (no currentUser) and auto upload
								// on, the new-account flow starts only after the notice is
								// acknowledged with the positive button.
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
								// This dialog is the bottom sheet again. The MaterialDialog of the
								// same name is scoped to the if branch, so the sheet closes
								// whether or not the auto-upload prompt is shown.
								dialog.dismiss();
							}
						}
					}
				});
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.photos2.R.string.network_share_add));
				}
				else if (Constants.isPicker() || (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker())) {
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				}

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

				final String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					if (activeStorage != null) {
						final boolean showTree = LoadLocalAlbums.useTree(SelectAlbumActivity.this, activeStorage);
						bottomLayout.findViewById(R.id.action_showtree).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Analytics.logEvent("action_showtree");
								SharedPreferences.Editor editor = prefs.edit();
								// Keys are built from the Uri-encoded storage path, e.g.
								// "/storage/emulated/0" gives
								// "use_tree_%2Fstorage%2Femulated%2F0". The override flag records
								// that the user chose explicitly, and the stored value inverts the
								// state captured when the sheet opened.
								editor.putBoolean("use_tree_override"+Uri.encode(activeStorage), true);
								editor.putBoolean("use_tree_"+Uri.encode(activeStorage), !showTree);
								editor.apply();
								populateList(true, LocalTabHelper.TYPE_LOCAL);
								dialog.dismiss();
							}
						});
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_showtree)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The switch forwards to the row's click, so toggling and tapping
								// write the same preferences and close the sheet.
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
					// Volume rows are listed only when there is more than one choice. Otherwise
					// the section is hidden and the separator shown.
					if (storageVolumes.size() > 1) {
						for (final String storageVolume : storageVolumes) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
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
									// The progress dialog is shown before switching. The starting
									// folder is recomputed for the new volume before the list is
									// repopulated.
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, prompt, true, false));
									LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, storageVolume);
									((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
									((TextView)findViewById(com.bravazo.photos2.R.id.account_location)).requestLayout();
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
					if (accounts.size() > 1) {
						for (final String account : accounts) {
							String accountName = account;
							if (account == null) {
								accountName = "Default: " + prefs.getString("baseUser", "");
							}
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(accountName);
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
									// Posting to the main looper lets the sheet dismissal and the
									// progress dialog be handled before the preference, cache and
									// file work below runs.
									new Handler().post(new Runnable() {
										@Override
										public void run() {
											try {
												// The sync service is told to stop before the
												// account switches. Failure to start it is ignored
												// so the switch still proceeds.
												Intent syncService = new Intent();
												syncService.setClass(SelectAlbumActivity.this, SyncService.class);
												syncService.putExtra("forceoff", true);
												startService(syncService);
											}
											catch (Throwable th) {
											}
											// The default entry is stored as an absent
											// currentUser, never as its "Default: ..." label. That
											// matches how currentuser == null marks the default
											// row as checked.
											SharedPreferences.Editor editor = prefs.edit();
											if (!account.startsWith("Default")) {
												editor.putString("currentUser", account);
											}
											else
												editor.remove("currentUser");

											SDKHelper.commit(editor);

											// Order matters. currentUser is saved first, then
											// session time and memory caches are cleared, then the
											// account file is reread with the updated prefs. An
											// empty account list throws at get(0) and is only
											// logged.
											SDKHelper.deleteSessionTime(SelectAlbumActivity.this);
											Bravazo.clearMemoryCaches();
											try {
												FileInputStream fis = SDKHelper.openFileInput(SelectAlbumActivity.this, AccountFile.FILENAME);
												m_accounts = AccountFile.read(SelectAlbumActivity.this, prefs, fis);
												Bravazo.getInstance(SelectAlbumActivity.this, m_accounts.get(0));
											} catch (FileNotFoundException e) {
												Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
											} catch (Throwable th) {
												Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", th);
											}
											Intent intent = new Intent(SelectAlbumActivity.this, SelectAlbumActivity.class);
											// CLEAR_TOP with this same class clears activities
											// above an existing instance of this screen, so the
											// list is rebuilt for the newly selected account.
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
						// Prefetching is cancelled as soon as logout is tapped, even if the
						// confirmation is then declined.
						PrefetchAlbumContentAsyncTask.mCancel = true;
						String dialogText = getResources().getString(com.bravazo.photos2.R.string.are_you_sure_logout);
						if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
							// Only reachable with an active share, because the logout row is
							// hidden when activeNetwork is null, so finalActiveNetworkShare is
							// non-null here.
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
										// Albums are cleared before disconnecting, so the grid
										// never shows content from the share being dropped.
										if (getListAdapter() instanceof AlbumListAdapter) {
											((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
											((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
										}
										LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
										SMBConnection a = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
										m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
										// If no other connection remains, the label falls back to
										// the generic network tab, the list is reloaded empty, and
										// the user is prompted to add a share.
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
										// currentuser is null when the default account is active,
										// and that null is passed through as is.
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
				// Migration is offered only when the picker is enabled for an existing account not
				// yet migrated.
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
				// Import is the complement: it is shown only in picker mode or for a migrated
				// account.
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
						// Request code 202 is also used by the search button below.
						startActivityForResult(intent, 202);
					}
				});
				// Location and folder actions are hidden when there is no active share, or no
				// local photo permission, since there is nothing to browse.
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
						SelectAlbumActivity.this.handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});

				dialog.setContentView(bottomLayout);
				// The sheet opens fully expanded so every row can be reached.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				// Initial focus is set once the sheet is shown, for D-pad navigation.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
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

		addUploadButton();

		initHeader();

		configView();

		// lastUsed is stamped and hideAlbums forced true on every launch.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastUsed", System.currentTimeMillis());
		editor.putBoolean("hideAlbums", true);

		SDKHelper.commit(editor);

		// Skipped in the new-account debug mode. A missing or unreadable file leaves m_accounts
		// null and is only logged.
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

		supportLocalPhotos();

		// A leftover import session is cleaned up only when an account is loaded, and the first
		// account is used for it.
		String lastsession = prefs.getString("lastSession", null);
		if (lastsession != null) {
			if (m_accounts != null && m_accounts.size() > 0) {
				new DeleteImportSessionAsyncTask(this, Bravazo.getInstance(this, m_accounts.get(0)), lastsession).execute();
			}
		}

		// honorHidden is copied once into honorHiddenPhotos, only while the new key is absent. Its
		// default is true.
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
		enableFastScroll(list);
		// On TV, when the remote flag is set, the fast-scroll index shows on each selection or
		// focus change.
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

		registerForContextMenu(list);

		Button searchButton = findViewById(R.id.searchButton);
		// The button is hidden but still wired. m_searchField is assigned below and is read only
		// at click time. "red car" becomes the id "SEARCHred%20car".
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
				// Filtering assumes the adapter is an AlbumListAdapter.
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
				// The soft keyboard is hidden whenever the clear button gains or loses focus.
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		if (!SDKHelper.isTV(this))
			clearSearch.setBackgroundDrawable(null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Until postBan is set, every launch nulls m_accounts and deletes the account file. This
		// runs after the file was read and the import-session cleanup used it. loginAttempts is
		// reset to 0 only once, guarded by resetLoginCount.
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
		// postCreate runs exactly once, on one of three paths: after the startup message is
		// dismissed, after the sideload warning is dismissed, or right away.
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
			// The warning flag is saved before showing, so the warning appears only once even if
			// the dialog is never dismissed.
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

}
