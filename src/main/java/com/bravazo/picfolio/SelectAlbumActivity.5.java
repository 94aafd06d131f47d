package com.bravazo.picfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.picfolio.tasks.PrefetchAlbumContentAsyncTask;
import com.bravazo.picfolio.tasks.StartImportGooglePhotosAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Lists albums for the active source and drives the onboarding wizard through the static
 * WizardActivity.sHandler. mProgressLock guards mProgressTimer, which is touched both from the UI
 * thread and from a Timer thread.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private SwipeRefreshLayout mSwipeLayout;
    public List<Account> m_accounts = null;
    public Bravazo m_bravazo = null;
    private MaterialDialog m_progressDialog = null;
    private MaterialDialog m_upgradeDialog = null;
    private boolean m_albumLaunch = false;
    private SnapImage[] m_albums = null;
    public String m_startingFolder = null;
    public boolean foundNothing = false;
    private Object mProgressLock = new Object();
    /**
     * Starts non-null, so the first stopProgress() has a timer to cancel. A null value means "no
     * delayed progress dialog pending".
     */
    Timer mProgressTimer = new Timer();

    /**
     * Only the first matching branch runs, in this order: the photo wizard, then the Google Photos
     * import, then the trial wizard, then the limit wizard. The handler and the
     * expired_trial_login flag are set up before any branch, even when no branch matches.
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
                // Whole days are truncated and then 1 is added, so a partial day counts as a full
                // one. For example, 36 hours remaining gives toDays = 1, so "2 days" is shown; 5
                // hours gives 1.
                long days = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1;
                String ret = getResources().getString(com.bravazo.photos2.R.string.welcome_to_trial, days);
                if (RemoteConfig.bool("personal_trial")) {
                    ret = getResources().getString(com.bravazo.photos2.R.string.welcome_to_trial2, days);
                }
                return ret;
            }

            // Returns -1 when nothing was found or the adapter is empty, 1 when albums are listed,
            // and 0 while no adapter is set yet, meaning still loading.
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
                // This static flag is read by later prefetches. It must be set before refresh() so
                // the reload uses the new choice.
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

            public void pickFolder(WizardActivity wiz) {
                Analytics.logEvent("onboard_pick_folder");
                Intent intent = new Intent();
                intent.setClass(wiz,  AlbumSelector.class);
                intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
                // The result goes to the wizard activity, not to this one, because the wizard
                // launches the selector.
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

        // Non-entitled users get this preference stored on every call, regardless of which wizard
        // branch follows.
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
     * Album sources are tried in order: the "album" intent extra, then readAlbums(), then the
     * in-memory m_albums, but the last only when "internalAlbums" is set. Any casting or loading
     * failure is caught below and only logged.
     */
    public void populateList(boolean fromRefresh, int type) {
        try {
            stopProgress();

            // Without an account nothing is loaded and the list stays as it was. Progress has
            // already been stopped above.
            if (m_accounts == null || m_accounts.size() == 0) {
                Bravazo.log("ERROR: m_accounts is null");
                return;
            }

            // Only the first account is used, even when several are present.
            m_bravazo = Bravazo.getInstance(this, m_accounts.get(0));

            displayIntroDialog();

            Intent intent = getIntent();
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
                // On a refresh of a virtual album, the given albums are not reused. A progress
                // dialog is shown instead, and control falls through to GetAlbumsAsyncTask to
                // reload.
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
                        // The sort mode defaults to 5 when none is stored. The preference keys
                        // come from getType(), while applySort receives the type argument, so the
                        // two can differ.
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
                // A new timer replaces the one cancelled by stopProgress() above. The dialog
                // appears only if loading is still running after 1000 ms on a first load, or
                // immediately on a refresh.
                mProgressTimer = new Timer();
                mProgressTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The null check under the lock keeps a dialog from appearing
                                // after stopProgress() has already run. stopProgress() nulls the
                                // timer under the same lock.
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
     * Returns null unless populateList took the path that filled m_albums from already-known
     * albums.
     */
    public SnapImage[] getAlbums() {
        if (m_albumLaunch)
            return m_albums;
        return null;
    }

    /**
     * Safe to call repeatedly. Both the pending timer and the dialog are nulled after use.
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
                // dismiss() can throw, for example if the window is already gone. The exception is
                // only printed, and the field is still cleared.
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

    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * Because m_startingFolder starts as null, the first call always sees a mismatch and loads the
     * list.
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
        // For sources other than the photos service, the local starting location replaces the
        // session value.
        if (!LocalTabHelper.isServicePhotos(this)) {
            startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
        }
        // A changed starting folder triggers a reload. The empty-state text below is set only when
        // the folder is unchanged.
        if (!startingFolder.equals(m_startingFolder)) {
            Bravazo.log("Alex - check dialog starting folder mismatch: " + startingFolder + " != " + m_startingFolder);
            m_startingFolder = startingFolder;
            fillSortHeader();
            populateList(true, getType());
        }else {
            if (getListView().getCount() == 0 && startingFolder.equals("RECENT")) {
                String msg = getResources().getString(com.bravazo.photos2.R.string.year_no_photos) + "\n\n" + getResources().getString(com.bravazo.photos2.R.string.google_slow_refresh);
                TextView emptyfolder = ((TextView) findViewById(R.id.emptyfolder));
                emptyfolder.setText(msg);
                findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.emptyfolder).setVisibility(View.GONE);
            }

            // For the imported tab, this decision replaces the RECENT message set just above.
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
                    // Only the second sentence is clickable. LinkMovementMethod below is required
                    // for the span to receive clicks.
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
                    // An empty list that is neither local nor network is treated as an error: it
                    // is logged, reported through ReviewUtils, and then a dialog is shown.
                    Bravazo.log("Empty Root", new Throwable("Empty Root"));
                    ReviewUtils.error(this, SDKHelper.isTV(this));
                    if (LocalTabHelper.isServicePhotos(this) && (SDKHelper.getSessionString(this, "startingLocation", "root").equals("root") || SDKHelper.getSessionString(this, "startingLocation", "root").equals("RECENT"))) {
                        Analytics.logEvent("pixfolio_empty_root");
                        // The dialog cannot be cancelled. OK closes the activity, and Refresh
                        // resets the starting location to root and reloads.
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
                                                // The session value and m_startingFolder are both
                                                // set to "root" before refresh(). That way the next
                                                // checkDialog sees no mismatch and does not trigger
                                                // a second reload.
                                                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
                                                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");
                                                m_startingFolder = "root";
                                                refresh();
                                            }
                                        }).build();

                        SharedConstants.roundCorners(dialog);
                        dialog.show();
                    } else {
                        Analytics.logEvent("pixfolio_empty_reset");
                        // OK resets the starting location to root and reloads. Cancelling, for
                        // example with back, closes the activity.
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
}
