/*
 * Shows a grid of albums, categories, sub-categories or a supplied album set, and sends taps, menu
 * choices and context actions on to the screens that view, edit, save, share or play them as a
 * slideshow. onCreate reads the stored accounts and lays out the grid with configView, then either
 * starts a login screen or calls populateList. populateList takes albums from the intent, from a
 * one-shot compressed file written by storeAlbums, or from GetAlbumsAsyncTask. One progress-dialog
 * slot, m_progressDialog, is filled by dialogs opened here or handed in through setProgress, and
 * stopProgress clears it. Results from child screens come back through onActivityResult under
 * request codes 201, 202, 204 and 1975, and most lead to a reload or a new grid layout.
 */
package com.bravazo.photos2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravazo.photos2.adapters.AlbumListAdapter;
import com.bravazo.photos2.adapters.CategoriesListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;
import com.bravazo.photos2.tasks.GetAlbumsAsyncTask;
import com.bravazo.photos2.tasks.SaveAlbumAsyncTask;
import com.bravazo.photos2.tasks.SendAlbumUrlTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Implements IProgress (stopProgress, setProgress), IRefresh (refresh) and the grid's item-click
 * listener, so background tasks and the grid can call back into this activity.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
    /**
     * Accounts read from AccountFile. Null means none could be read, which sends onCreate down the
     * login path. Only the first entry is used, to build m_smugMug.
     */
    private List<Account> m_accounts = null;
    /**
     * Service object for the first account. It stays null until populateList or a successful login
     * result sets it, and the menu, click and slideshow handlers dereference it.
     */
    private SmugMug m_smugMug = null;
    /**
     * Single slot for the visible progress dialog, whether opened here or handed in through
     * setProgress. stopProgress dismisses and clears it, and opening another dialog overwrites the
     * reference to the older one.
     */
    private MaterialDialog m_progressDialog = null;
    /**
     * Adapter position of the album whose context menu was opened last. onCreateContextMenu sets
     * it and every action in onContextItemSelected reads it.
     */
    private int m_position = 0;
    /**
     * Mirrors the categories preference; toggleCategories flips and persists it, and checkDialog
     * uses it to pick the empty-list message.
     */
    private boolean m_categories = false;
    /**
     * Set once the plain album adapter has been built from a supplied album set; getAlbums returns
     * m_albums only while this is true.
     */
    private boolean m_albumLaunch = false;
    /**
     * Albums shown when they came from the intent, the stored file or an earlier load. It is also
     * the fallback source for internal-album screens after the stored file has been consumed, and
     * a slideshow source.
     */
    private SmugAlbum[] m_albums = null;
    private boolean m_isHidden = true;
    private boolean m_nagged = false;
    private EditText m_searchField = null;
    /**
     * Album passed in as contactAlbum when another user's albums are browsed. It changes the
     * title, the loading text and the empty-list message, and it hides New Album.
     */
    private SmugAlbum m_contactAlbum = null;
    /**
     * Pull-to-refresh container; a pull calls refresh, and stopProgress turns its spinner off.
     */
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Column width in pixels chosen by the thumbnail branch of configView; -1 until that branch
     * runs.
     */
    int m_columnWidth = -1;

    ///////////////////////////////////////////////////////////////////////////
    // 'structors
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Android methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: logging flags first, then layout and grid geometry, then accounts
        // and preferences, and only at the end loading or login. populateList needs the grid and
        // the swipe layout to exist, because it calls stopProgress and sets the adapter.
        super.onCreate(savedInstanceState);

        // Applies the debug-logging preference before anything below logs.
        checkLogging(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Intent intent = getIntent();
        // A contact album in the intent switches the screen to another user's albums, and that
        // user's name goes into the title when present.
        m_contactAlbum = (SmugAlbum) intent.getSerializableExtra("contactAlbum");
        if (m_contactAlbum != null) {
            String userName = (String) m_contactAlbum.get("name");
            if (userName != null)
                setTitle("pFolio - " + userName);
        }
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.footer).setVisibility(View.GONE);

        // Grid geometry depends on preferences and screen metrics, so it is set before any adapter
        // is attached.
        configView();

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Records the time of this launch under lastUsed.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastUsed", System.currentTimeMillis());
        SDKHelper.commit(editor);

        // albumFilter decides whether the search header is shown; with no stored value it is
        // shown.
        if (!prefs.getBoolean("albumFilter", true))
            findViewById(R.id.header).setVisibility(View.GONE);
        else
            findViewById(R.id.header).setVisibility(View.VISIBLE);


        // With DEBUG_NEWACCOUNT set the account file is not read, so m_accounts stays null and the
        // login flow runs. A missing or unreadable file has the same effect, with the reason
        // logged.
        if (!Constants.DEBUG_NEWACCOUNT) {
            try {
                m_accounts = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
            } catch (FileNotFoundException e) {
                SmugMug.log("Account file " + AccountFile.FILENAME + " was not found.");
            } catch (Throwable t) {
                SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
            }
        }

        // One-time copy: if the older honorHidden key exists but honorHiddenPhotos does not, its
        // value is copied across so photo hiding keeps the stored choice. Once honorHiddenPhotos
        // exists the inner check stops the copy from running again.
        if (prefs.contains("honorHidden")) {
            if (!prefs.contains("honorHiddenPhotos")) {
                boolean hidden = prefs.getBoolean("honorHidden", true);
                editor = prefs.edit();
                editor.putBoolean("honorHiddenPhotos", hidden);
                SDKHelper.commit(editor);
            }
        }

        m_isHidden = prefs.getBoolean("honorHidden", true);
        m_categories = prefs.getBoolean("categories", false);

        // The grid is handled as an AbsListView, the type getListView returns, so adapter access
        // works the same in thumbnail and list modes.
        AbsListView grid = (AbsListView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        grid.setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(grid, getResources().getColor(R.color.accent));

        // A long press on a cell opens the menu built in onCreateContextMenu.
        registerForContextMenu(grid);

        m_searchField = (EditText) findViewById(R.id.searchField);
        m_searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable edit) {
                // Each edit passes the whole current text to the album adapter's filter, once an
                // adapter is attached.
                String text = edit.toString();
                if (getListAdapter() != null) {
                    ((AlbumListAdapter) getListAdapter()).filter(text);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ImageButton clear = (ImageButton) findViewById(R.id.clearsearch);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Empties the field and resets the filter; nothing happens before an adapter
                // exists.
                if (getListAdapter() != null) {
                    m_searchField.setText("");
                    ((AlbumListAdapter) getListAdapter()).filter("");
                }
            }
        });
        clear.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change on the clear button hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Off TV the button's background drawable is removed; on TV it is kept.
        if (!SDKHelper.isTV(this))
            clear.setBackgroundDrawable(null);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With no accounts, a login-attempt counter in preferences is raised. Stored 0 becomes 1
        // and AltLoginActivity opens at once; on later launches the count is 2 or more and a
        // dialog offers LoginActivity, with No going to AltLoginActivity. Both use request code
        // 201, whose result handler reloads the accounts or finishes this screen.
        if (m_accounts == null) {
            int attempts = prefs.getInt("loginAttempts", 0);
            ++attempts;
            Editor edit = prefs.edit();
            edit.putInt("loginAttempts", attempts);
            SDKHelper.commit(edit);
            if (attempts > 1) {
                AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
                ad.setTitle("Login Problem?");
                ad.setMessage("Are you having trouble logging in?  If so, you can choose to login by entering a user id and password within the app.  Do you want to do this?");
                ad.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(SelectAlbumActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 201);
                    }
                });
                ad.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startNewAccount();
                    }
                });
                ad.show();
            } else
                startNewAccount();
        } else {
            // forceRefresh makes populateList pass refresh=true to GetAlbumsAsyncTask when albums
            // have to be fetched.
            if (intent != null && intent.getBooleanExtra("forceRefresh", false))
                populateList(true);
            else
                populateList();
        }

        // The slideshow starts automatically when slideshowStart is set, but not on screens opened
        // for internal albums, so a nested screen does not start it a second time.
        if (intent == null || !intent.getBooleanExtra("internalAlbums", false))
            if (prefs.getBoolean("slideshowStart", false))
                startSlideshow();
    }

    /**
     * Null unless the screen was opened for another user's albums.
     */
    public SmugAlbum getContactAlbum() {
        return m_contactAlbum;
    }

    /**
     * Sets column width, count and stretch mode from preferences and screen metrics. It is called
     * from onCreate, on a configuration change, after settings return, after the first-run
     * defaults are written, and when the grid toggle flips.
     */
    public void configView() {

        SDKHelper.enableOverflowMenu(this);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        findViewById(R.id.grid).setVisibility(View.VISIBLE);
        // Thumbnail mode computes a fixed column count and width in pixels; the list mode further
        // down lets the grid fit the columns itself.
        if (prefs.getBoolean("albumThumbnails", false)) {
            int width = dis.widthPixels;
            GridView gridView = (GridView) findViewById(R.id.grid);

            gridView.setVisibility(View.VISIBLE);

            // Base thumbnail size ts is half the width minus 6 on screens up to 720 px wide, and
            // 320 on wider ones. A 720 px phone gets 354.
            int ts = width <= 720 ? (width / 2) - 6 : 320;

            // High-density screens flagged by supportsHighDensityThumbnails use 400, except
            // portrait phones, which get half the width minus 20. Otherwise, tablets with either
            // side at 1180 px or more use 210.
            if (dis.densityDpi > 360 && prefs.getBoolean("supportsHighDensityThumbnails", false)) {
                ts = 400;
                if (!SDKHelper.isTablet(this) && dis.widthPixels < dis.heightPixels) {
                    ts = (dis.widthPixels / 2) - 20;
                }
            } else if (SDKHelper.isTablet(this) && (dis.widthPixels >= 1180 || dis.heightPixels >= 1180)) {
                ts = 210;
            }

            // override marks a size forced by the column limits below; such a size skips the
            // smaller-thumbnail retry.
            boolean override = false;

            // Phones are held to at most 5 columns. Landscape tablets are kept at 5 to 6 columns
            // and portrait tablets at 3 to 4.4. Example: a 1920 x 1200 landscape tablet starts at
            // 210; 1920 / 210 = 9 > 6, so ts becomes 320 and override is set.
            if (!SDKHelper.isTablet(this) && ts > 0 && ((dis.widthPixels / ts) > 5)) {
                ts = dis.widthPixels / 5;
                override = true;
            } else if (SDKHelper.isTablet(this) && ts > 0) {
                if (dis.widthPixels > dis.heightPixels) {
                    if ((dis.widthPixels / ts) > 6) {
                        ts = dis.widthPixels / 6;
                        override = true;
                    } else if ((dis.widthPixels / ts) < 5) {
                        ts = dis.widthPixels / 5;
                        override = true;
                    }
                } else {
                    if (((float) dis.widthPixels / (float) ts) > 4.4f) {
                        ts = (int) ((float) dis.widthPixels / 4.4);
                        override = true;
                    } else if ((dis.widthPixels / ts) < 3) {
                        ts = dis.widthPixels / 3;
                        override = true;
                    }
                }
            }

            // Each column needs ts plus a 3 px gap. multiple is how many fit, extra is what
            // remains after that many columns and their gaps, and a column is added while extra
            // could still hold one. The rest is shared out across the columns. Example: width 720,
            // ts 354: thumbnailWidth 357, multiple 2, gap 6, extra 720 % 714 = 6, perImage 3, size
            // 357.
            int thumbnailWidth = ts + 3;
            int multiple = width / thumbnailWidth;
            int multipleGap = 3;
            if (multiple > 1)
                multipleGap = (multiple) * 3;
            int extra = width % (((ts) * multiple) + (multipleGap));
            while (extra >= (thumbnailWidth)) {
                multiple++;
                extra = width % (((ts) * multiple) + (multipleGap));
            }
            int perImage = extra / multiple;
            int size = ts + perImage;

            // Upper limit for a column's width, and the other base size tried when the limit is
            // passed. Both are higher on high-density screens, and portrait phones may use the
            // full width.
            int max = 400;
            int smaller = 280;
            if (dis.densityDpi > 360 && prefs.getBoolean("supportsHighDensityThumbnails", false)) {
                max = 600;
                smaller = 300;
                if (!SDKHelper.isTablet(this) && dis.widthPixels < dis.heightPixels) {
                    max = dis.widthPixels;
                }
            }

            // Columns came out too wide; try the smaller thumbnail size instead
            if (size > max && !override) {
                // Repeats the same fit with the smaller base size, and keeps the result only if it
                // gives narrower columns than the first pass.
                thumbnailWidth = smaller + 3;
                int omultiple = width / thumbnailWidth;
                int omultipleGap = 3;
                if (omultiple > 1)
                    omultipleGap = (omultiple) * 3;
                int oextra = width % (((smaller) * omultiple) + (omultipleGap));
                while (oextra >= (thumbnailWidth)) {
                    omultiple++;
                    oextra = width % (((smaller) * omultiple) + (omultipleGap));
                }
                int operImage = oextra / omultiple;
                int osize = smaller + operImage;
                if (osize < size) {
                    multiple = omultiple;
                    size = osize;
                }
            }

            // NO_STRETCH keeps every column at exactly size pixels, and m_columnWidth makes that
            // size available through getColumnWidth.
            gridView.setHorizontalSpacing(3);
            gridView.setVerticalSpacing(3);
            gridView.setColumnWidth(size);
            m_columnWidth = size;
            gridView.setNumColumns(multiple);
            gridView.setStretchMode(GridView.NO_STRETCH);
            gridView.setFastScrollEnabled(false);
            SDKHelper.setFastScrollThumbColor(gridView, getResources().getColor(R.color.accent));
        } else {
            // List mode uses 300 dp converted to pixels, e.g. 600 px at 320 dpi. AUTO_FIT picks
            // the column count and STRETCH_SPACING spreads the spare room between the columns.
            GridView gridView = (GridView) findViewById(R.id.grid);
            try {
                int width = (int) (300f * ((float) dis.densityDpi / 160f));
                gridView.setColumnWidth(width);
            } catch (Throwable t) {
                // If setting the width throws, a fixed width by screen size is used: 600 px when
                // either side is 2200 or more, 500 when either side is 1760 or more, and 400
                // otherwise.
                if (dis.widthPixels < 2200 && dis.heightPixels < 2200) {
                    if (dis.widthPixels < 1760 && dis.heightPixels < 1760) {
                        if (dis.widthPixels < 1550 && dis.heightPixels < 1550) {
                            if (dis.widthPixels < 1180 && dis.heightPixels < 1180) {
                                gridView.setColumnWidth(400);
                            } else {
                                gridView.setColumnWidth(400);
                            }
                        } else {
                            gridView.setColumnWidth(400);
                        }
                    } else {
                        gridView.setColumnWidth(500);
                    }
                } else {
                    gridView.setColumnWidth(600);
                }
            }
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setStretchMode(GridView.STRETCH_SPACING);
        }

    }

    /**
     * Still -1 in list mode unless a thumbnail layout was computed earlier in this activity's
     * life.
     */
    public int getColumnWidth() {
        return m_columnWidth;
    }

    /**
     * Recomputes the grid geometry for the new screen metrics, e.g. after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configView();
    }

    /**
     * Returns the grid view, which the rest of the class uses as its list for all adapter access.
     */
    public AbsListView getListView() {
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);

        return (AbsListView) findViewById(R.id.grid);
    }

    /**
     * Null until populateList or lightRefresh attaches an adapter.
     */
    public ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Opens AltLoginActivity under request code 201, so onActivityResult reloads the accounts on
     * success or finishes this screen on cancel.
     */
    public void startNewAccount() {
        Intent intent = new Intent();
        intent.setClass(SelectAlbumActivity.this, AltLoginActivity.class);
        startActivityForResult(intent, 201);
    }

    /**
     * Runs on every populateList call. In order it handles the first-run welcome and defaults, a
     * one-time update notice, a use counter, a low-storage warning and a review prompt.
     */
    public void displayIntroDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean intro = prefs.getBoolean("introDialog", true);

        // First run, while introDialog is still true: the header is hidden, a welcome is shown and
        // the defaults below are written. Later setMessage calls replace the first message on TV
        // devices.
        if (intro) {
            findViewById(R.id.header).setVisibility(View.GONE);
            AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
            ad.setTitle(R.string.welcome);
            // purchased is committed at once, ahead of the other defaults, so the use counter at
            // the end of this method already counts this first call.
            Editor edit = prefs.edit();
            edit.putBoolean("purchased", true);
            edit.commit();
            String extra = "";
            ad.setMessage("pFolio automatically downloads display versions of your photos for offline viewing. You can change this in the settings." + extra);
            if (Constants.AMAZON_TV)
                ad.setMessage("If the application extends beyond the edges of your TV screen, you can calibrate the display within the Settings -> System -> Display menu on your Amazon Fire TV.");
            else if (SDKHelper.isAndroidTV(this))
                ad.setMessage(R.string.welcome_text_androidtv);
            ad.setPositiveButton(R.string.dialog_ok, null);
            ad.show();

            // Defaults for a new install. Writing them once here means that later reads of these
            // keys get these values rather than the default each caller passes.
            edit = prefs.edit();
            edit.putBoolean("introDialog", false);
            edit.putLong("firstStart", System.currentTimeMillis());

            edit.putBoolean("swipe", true);
            edit.putBoolean("honorHidden", false);
            edit.putBoolean("honorHiddenPhotos", false);
            edit.putBoolean("wifi", true);
            edit.putBoolean("albumFilter", true);
            edit.putBoolean("showThumbnailHint", true);
            edit.putBoolean("showImageHint", true);
            edit.putBoolean("showOverlayHint", true);
            edit.putBoolean("nookStart", true);
            edit.putBoolean("nookStart2", true);

            edit.putBoolean("supportsExtraLargeThumbnails", true);

            edit.putBoolean("allowScrollMultiple", false);

            edit.putBoolean("newMounts", true);
            edit.putBoolean("newTransitions", true);
            edit.putString("swipeAnimation", "stack");

            edit.putBoolean("instantuploadWIFI", true);
            edit.putBoolean("postBan", true);

            edit.putBoolean("pfolio", true);

            edit.putBoolean("exploreInteresting", false);
            edit.putBoolean("exploreContacts", false);
            edit.putString("slideshowInterval", "5");
            edit.putBoolean("pauseVideos", false);
            edit.putInt("overlay", 1);

            // A further flag is set only when the current time is past a fixed millisecond
            // constant.
            if (System.currentTimeMillis() > 1464879352000L)
                edit.putBoolean("deadPicasa", true);

            // Thumbnail mode is switched on, large thumbnails are enabled when either side is at
            // least 1180 px, and high-density thumbnails are flagged when densityDpi is over 360,
            // the same test configView uses.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dis = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dis);
            edit.putBoolean("albumThumbnails", true);
            if (dis.widthPixels >= 1180 || dis.heightPixels >= 1180)
                edit.putBoolean("largeThumbnails", true);

            edit.putBoolean("supportsHighDensityThumbnails", dis.densityDpi > 360);

            if (SDKHelper.isTV(this))
                edit.putBoolean("synchronize", false);

            m_isHidden = false;
            SDKHelper.commit(edit);
            // The grid is laid out again because the defaults just written switch on thumbnail
            // mode.
            configView();
        } else if (!prefs.getBoolean("newTransitions", false)) {
            // An existing install without newTransitions gets a one-time notice about animation
            // settings. The flag is stored before the dialog is shown, so the notice does not come
            // back.
            Editor edit = prefs.edit();
            edit.putBoolean("newTransitions", true);
            edit.apply();

            AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
            ad.setTitle(R.string.welcome);
            ad.setMessage("This update adds settings to control the slideshow and swipe animations.\n\n" +
                    "Please visit the Slideshow and Display settings to customize these animations.\n\n" +
                    "Enjoy!");
            if (SDKHelper.isTV(this))
                ad.setMessage("This update adds a setting to control the slideshow animation.\n\n" +
                        "Please visit the Slideshow settings to customize this animation.\n\n" +
                        "Enjoy!");
            ad.setPositiveButton(R.string.dialog_ok, null);
            ad.show();
        }

        // count stays 0 unless purchased is set, and then the review prompt cannot fire. This
        // method runs on each list load, so usecount counts loads, refreshes included.
        int count = 0;
        if (prefs.getBoolean("purchased", false)) {
            count = prefs.getInt("usecount", 0);
            ++count;

            Editor editor = prefs.edit();
            editor.putInt("usecount", count);
            SDKHelper.commit(editor);
        }

        // Free-space check on the app's storage directory, when that directory exists. Block size
        // is widened to long before multiplying, since e.g. 4096 bytes x 1,000,000 blocks =
        // 4,096,000,000 would overflow an int. Below Constants.RESERVE_FREE_SPACE a warning is
        // shown, and its second button stores checkFree false so the check is skipped afterwards.
        // Errors are only logged.
        if (prefs.getBoolean("checkFree", true)) {
            String location = SDKHelper.getDataDirectoryProperty(this);
            final java.io.File directories = new java.io.File(location + SDKHelper.getStorageLocation(this));
            if (directories.exists()) {
                try {
                    StatFs stat = new StatFs(directories.getPath());
                    long spaceAvailable = ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
                    if (spaceAvailable < Constants.RESERVE_FREE_SPACE) {
                        AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
                        ad.setTitle(R.string.lowspace);
                        ad.setMessage(R.string.lowspace_text);
                        ad.setPositiveButton(R.string.dialog_ok, null);
                        ad.setNegativeButton(R.string.dialog_dontshow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Editor editor = prefs.edit();
                                editor.putBoolean("checkFree", false);
                                SDKHelper.commit(editor);
                            }
                        });

                        ad.show();
                    }
                } catch (Throwable t) {
                    SmugMug.log("", t);
                }
            }
        }

        // The review prompt fires once when usecount passes 20 without askedReview, and once more
        // past 200 while newAskedReview is still unset. Both flags are set before the dialog
        // shows, so a first prompt at 21 also blocks the one at 201.
        boolean asked = prefs.getBoolean("askedReview", false);
        boolean newasked = prefs.getBoolean("newAskedReview", false);
        if ((count > 20 && !asked) || (!newasked && count > 200)) {
            Editor editor = prefs.edit();
            editor.putBoolean("askedReview", true);
            editor.putBoolean("newAskedReview", true);
            SDKHelper.commit(editor);

            AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
            ad.setMessage("Do you love using pFolio?");
            // Yes leads to a request to review, with a button that opens the app's store page; No
            // leads to an offer to send a feedback email.
            ad.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(SelectAlbumActivity.this);
                    ad.setTitle("Please Review");
                    ad.setIcon(R.drawable.icon);
                    ad.setMessage("I'm happy you're loving the app!  Please consider adding a quick review on Google Play.  It helps the app grow.");
                    ad.setPositiveButton("Review", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = "market://details?id=com.bravazo.photos2";
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    ad.setNegativeButton(R.string.dialog_cancel, null);
                    ad.show();
                }
            });
            ad.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(SelectAlbumActivity.this);
                    ad.setTitle("I'm Sorry");
                    ad.setMessage("I'm sorry the app hasn't exceeded your expectations.  Please feel free to send me an email explaining what it could do that would make you love it.");
                    ad.setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "pFolio could be improved");
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        }
                    });
                    ad.setNegativeButton(R.string.dialog_cancel, null);
                    ad.show();
                }
            });
            ad.show();
        }
    }

    public void populateList() {
        // Loads the list without forcing a refresh.
        populateList(false);
    }

    /**
     * Fills the grid. Album sources, in order: the album extra of the intent, the one-shot
     * AlbumContext file, and, on internal-album screens, the array already held. With none of
     * these, a progress dialog opens and GetAlbumsAsyncTask fetches albums, passing refresh on.
     * Any exception is logged and the grid is left as it was.
     */
    public void populateList(boolean refresh) {
        try {
            // Dismisses any earlier progress dialog before this load may open a new one.
            stopProgress();

            displayIntroDialog();

            // Without accounts this only logs; onActivityResult calls refresh once a login
            // succeeds.
            if (m_accounts == null) {
                SmugMug.log("ERROR: m_accounts is null");
            } else {
                m_smugMug = SmugMug.getInstance(this, m_accounts.get(0));
                Intent intent = getIntent();

                Object[] albums = (Object[]) intent.getSerializableExtra("album");
                if (albums == null) {
                    albums = readAlbums();
                    // The AlbumContext file is deleted on its first read, so later loads of an
                    // internal-album screen reuse the m_albums kept from the first load.
                    if (albums == null && intent.getBooleanExtra("internalAlbums", false)) {
                        albums = m_albums;
                    }
                }
                SmugAlbum album;

                if (albums != null) {
                    SDKHelper.homeUp(this);
                    SmugMug.log("populateList w/ albums: " + albums.length);
                    m_albums = new SmugAlbum[albums.length];
                    // Copies into a typed array. Every element must be a SmugAlbum, or the cast
                    // throws and the load is logged as a failure.
                    for (int i = 0; i < albums.length; i++) {
                        album = (SmugAlbum) albums[i];
                        m_albums[i] = album;
                    }

                    // Sub-category sets use the categories adapter. Anything else becomes a plain
                    // album list, sorted by SmugAlbum's natural order when sortAZ is set. toArray
                    // writes back into m_albums, since the list has the same length.
                    if (intent.getBooleanExtra("subcategories", false)) {
                        CategoriesListAdapter dlAdapter = new CategoriesListAdapter(this, m_smugMug, m_albums, false, true);
                        setListAdapter(dlAdapter);
                    } else {
                        m_albumLaunch = true;
                        boolean sortAZ = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sortAZ", false);
                        if (sortAZ) {
                            List<SmugAlbum> collection = new ArrayList<>(Arrays.asList(m_albums));
                            Collections.sort(collection);
                            m_albums = collection.toArray(m_albums);
                        }
                        setListAdapter(new AlbumListAdapter(this, m_smugMug, m_albums));
                        // The menu is rebuilt so the sort items match the adapter now shown.
                        SDKHelper.invalidateOptionsMenu(this);
                    }

                } else {
                    String lt = getResources().getString(R.string.loadingtitle);
                    String l = getResources().getString(R.string.loading);
                    // For another user's albums, the Up button is shown and the user is named in
                    // the loading text.
                    if (m_contactAlbum != null) {
                        SDKHelper.homeUp(this);
                        String userName = (String) m_contactAlbum.get("name");
                        if (userName != null) {
                            l = "Loading albums by " + userName + "...";
                        }
                    }
                    m_progressDialog = MyProgressDialog.show(this, lt, l, true, false);

                    // The dialog opened above stays in m_progressDialog until stopProgress
                    // dismisses it.
                    new GetAlbumsAsyncTask(this, refresh, false).execute();
                }
            }
        } catch (Throwable t) {
            SmugMug.log("", t);
        }
    }

    /**
     * Returns the supplied album set only on screens built from one with the plain album adapter,
     * and null otherwise.
     */
    public SmugAlbum[] getAlbums() {
        return m_albumLaunch ? m_albums : null;
    }

    @Override
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                // Errors while dismissing are swallowed, and the field is cleared either way.
                m_progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            m_progressDialog = null;
        }
        // The swipe spinner is stopped whether or not a dialog exists.
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * Lets a task hand over its dialog so stopProgress, and so onPause, can dismiss it.
     */
    @Override
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * When the grid has no items, explains why: another user with no public albums, an empty
     * categories view, or an account with no albums. Only the last offers to create an album
     * (request 204), and cancelling that dialog finishes the activity.
     */
    public void checkDialog() {
        if (getListView().getCount() == 0) {
            if (m_contactAlbum != null) {
                AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
                ad.setTitle("No Public Albums");
                ad.setMessage("The user does not have any public web albums.");
                ad.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            } else if (m_categories) {
                AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
                ad.setTitle("Categories");
                ad.setMessage("Your account does not appear to have any categories. Please switch back to album view by pressing OK and selecting the menu.");
                ad.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            } else {
                AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
                ad.setTitle("New Album");
                ad.setMessage("Your account does not appear to have any albums.  Select New Album to create a new album.");
                ad.setPositiveButton("New Album", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(SelectAlbumActivity.this, CreateAlbumActivity.class);
                        i.putExtra("account", m_smugMug.getAccount());
                        startActivityForResult(i, 204);
                    }
                });
                ad.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                ad.show();
            }
        }
    }

    /**
     * Hands the current search text across a configuration change; without a search field, the
     * superclass value is returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return m_searchField != null ? m_searchField.getText().toString() : super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog and the swipe spinner are stopped before the activity pauses.
     */
    @Override
    protected void onPause() {
        stopProgress();
        super.onPause();
    }

    /**
     * The locale is refreshed before super.onResume runs.
     */
    @Override
    protected void onResume() {
        ((Application) getApplication()).refreshLocale();
        super.onResume();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 201 is the login result. On success the accounts are reread and a load starts, unless a
        // progress dialog is already up. A cancelled login finishes this screen, which has no
        // account to show.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                try {
                    FileInputStream stream = SDKHelper.openFileInput(this, AccountFile.FILENAME);
                    m_accounts = AccountFile.read(stream);
                    m_smugMug = SmugMug.getInstance(this, m_accounts.get(0));
                } catch (FileNotFoundException e) {
                    Log.w("picfolio", "Account file " + AccountFile.FILENAME + " was not found.");
                } catch (Throwable t) {
                    SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
                }
                if (m_progressDialog == null)
                    refresh();
            } else {
                finish();
            }
        } else if (requestCode == 202) {
            // 202 covers settings, thumbnails, contacts, edits, slideshows and nested album
            // screens. Logging, grid geometry and header visibility are applied again in case
            // settings changed them. RESULT_NEWACCOUNT also rereads the accounts and refreshes.
            checkLogging(this);
            configView();
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("albumFilter", true))
                findViewById(R.id.header).setVisibility(View.GONE);
            else
                findViewById(R.id.header).setVisibility(View.VISIBLE);

            if (resultCode == Constants.RESULT_NEWACCOUNT) {
                try {
                    FileInputStream stream = SDKHelper.openFileInput(this, AccountFile.FILENAME);
                    m_accounts = AccountFile.read(stream);
                } catch (FileNotFoundException e) {
                    Log.w("picfolio", "Account file " + AccountFile.FILENAME + " was not found.");
                } catch (Throwable t) {
                    SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
                }
                refresh();
            }
        } else if (requestCode == 204) {
            // 204 is album creation; the list reloads only when an album was actually created.
            if (resultCode == Constants.RESULT_CREATED) {
                refresh();
            }
        } else if (requestCode == 1975) {
            // 1975 results are handed to IAPUtils.handleResponse.
            IAPUtils.handleResponse(this, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the adapter from the same sources as populateList, but without the prompts or the
     * progress dialog, and only when an adapter is already attached. With no source it starts
     * GetAlbumsAsyncTask with the flags false, true, as the sort menu items do. Hiding and
     * unhiding an album use it.
     */
    public void lightRefresh() {
        if (getListView() != null && getListView().getAdapter() != null) {
            Intent intent = getIntent();
            Object[] albums = (Object[]) intent.getSerializableExtra("album");
            if (albums == null) {
                albums = readAlbums();
                if (albums == null && intent.getBooleanExtra("internalAlbums", false))
                    albums = m_albums;
            }
            SmugAlbum album;

            if (albums != null) {
                m_albums = new SmugAlbum[albums.length];
                for (int i = 0; i < albums.length; i++) {
                    album = (SmugAlbum) albums[i];
                    m_albums[i] = album;
                }
                if (intent.getBooleanExtra("subcategories", false)) {
                    CategoriesListAdapter dlAdapter = new CategoriesListAdapter(this, m_smugMug, m_albums, false, true);
                    setListAdapter(dlAdapter);
                } else {
                    m_albumLaunch = true;
                    boolean sortAZ = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sortAZ", false);
                    if (sortAZ) {
                        List<SmugAlbum> collection = new ArrayList<>(Arrays.asList(m_albums));
                        Collections.sort(collection);
                        m_albums = collection.toArray(m_albums);
                    }
                    setListAdapter(new AlbumListAdapter(this, m_smugMug, m_albums));
                    SDKHelper.invalidateOptionsMenu(this);
                }
            } else {
                new GetAlbumsAsyncTask(this, false, true).execute();
            }
        }
    }

    /**
     * FORCE_DEBUG turns both flags on. Otherwise enableDebug decides: if DEBUG is already on and
     * the preference is on, nothing changes. In every other case both flags take the preference
     * value, and when it is off SmugMug.m_logBuilder is replaced with an empty buffer.
     */
    public static void checkLogging(Context context) {
        if (Constants.FORCE_DEBUG) {
            Constants.DEBUG_EMAIL = true;
            Constants.DEBUG = true;
        } else {
            boolean debug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableDebug", false);
            if (!Constants.DEBUG || !debug) {
                if (!debug)
                    SmugMug.m_logBuilder = new StringBuilder();
                Constants.DEBUG_EMAIL = debug;
                Constants.DEBUG = debug;
            }
        }
    }

    /**
     * Routes an album by its id. The CONTACTS entry opens the contact list, POSTS and
     * INSTANTUPLOADS open a nested SelectAlbumActivity on their internal albums, and any other
     * album opens ThumbnailActivity. Failures are logged.
     */
    public void launchAlbum(SmugAlbum smugalbum) {
        try {
            SmugAlbum album = smugalbum;
            if ("CONTACTS".equals(album.get("id"))) {
                Intent intent = new Intent();
                intent.setClass(this, ContactListActivity.class);
                intent.putExtra("account", m_smugMug.getAccount());
                startActivityForResult(intent, 202);
            } else if ("POSTS".equals(album.get("id")) || "INSTANTUPLOADS".equals(album.get("id"))) {
                // Internal albums travel through the AlbumContext file rather than the intent; the
                // new screen's populateList reads and deletes that file. If the list is null,
                // nothing opens.
                List<SmugAlbum> internalAlbums = (List<SmugAlbum>) album.get("internalAlbums");
                if (internalAlbums != null) {
                    SmugAlbum[] albums = new SmugAlbum[internalAlbums.size()];
                    SmugAlbum[] salbums = internalAlbums.toArray(albums);
                    storeAlbums(salbums);
                    Intent intent = new Intent();
                    intent.setClass(this, SelectAlbumActivity.class);
                    intent.putExtra("account", m_smugMug.getAccount());
                    intent.putExtra("internalAlbums", true);
                    SmugMug.log("Launching on internal albums: " + salbums.length);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ThumbnailActivity.class);
                intent.putExtra("account", m_smugMug.getAccount());
                intent.putExtra("album", album);
                startActivityForResult(intent, 202);
            }
        } catch (Throwable t) {
            SmugMug.log("", t);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Menu methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The casting menu needs API 11 or later, the Constants device flag off, Google Play
        // services available, and a device that is not a TV. Any exception here falls back to the
        // menu without casting.
        MenuInflater inflater = getMenuInflater();
        try {
            if (Build.VERSION.SDK_INT < 11 || Constants.AMAZON_DEVICE
                    || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS
                    || SDKHelper.isTV(this))
                inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
            else {
                inflater.inflate(R.menu.selectaccountmenu, menu);
                createCastButton(menu);
            }
        } catch (Throwable t) {
            SmugMug.log("error creating cast containing menu", t);
            inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
        }
        return true;
    }

    /**
     * New Album is hidden for another user's albums and on TV. Sort items are hidden for
     * categories, and otherwise only the one that switches away from the current order is shown.
     * The hide title reflects hideAlbums, log sending follows DEBUG_EMAIL, the grid toggle stays
     * hidden and uploads are hidden on TV.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (m_contactAlbum != null || SDKHelper.isTV(this)) {
            MenuItem item = menu.findItem(R.id.newalbum);
            item.setVisible(false);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (getListAdapter() instanceof CategoriesListAdapter) {
            MenuItem item = menu.findItem(R.id.sortAZ);
            item.setVisible(false);
            item = menu.findItem(R.id.sortDate);
            item.setVisible(false);
        } else {
            boolean sortAZ = prefs.getBoolean("sortAZ", false);
            MenuItem item = menu.findItem(R.id.sortAZ);
            item.setVisible(!sortAZ);
            item = menu.findItem(R.id.sortDate);
            item.setVisible(sortAZ);

        }

        MenuItem item = menu.findItem(R.id.hide);
        if (prefs.getBoolean("hideAlbums", true))
            item.setTitle(R.string.showhiddenalbums);
        else
            item.setTitle(R.string.hidehiddenalbums);

        item = menu.findItem(R.id.sendLogs);
        item.setVisible(Constants.DEBUG_EMAIL);

        item = menu.findItem(R.id.gridToggle);
        item.setVisible(false);

        prepareCastButton(menu);

        if (SDKHelper.isTV(this))
            menu.findItem(R.id.uploads).setVisible(false);

        if (SDKHelper.isPicasaDead())
            menu.findItem(R.id.searchMenu).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    public SmugMug getSmugMug() {
        return m_smugMug;
    }

    /**
     * Each item needs a loaded account: while m_smugMug is null, the method returns true without
     * acting, home included. Results for requests 202 and 204 come back to onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (m_smugMug != null) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;

                case R.id.settings: {
                    Intent i = new Intent(this, SettingsActivity.class);
                    i.putExtra("account", m_smugMug.getAccount());
                    startActivityForResult(i, 202);
                    break;
                }
                // Flips the global hideAlbums preference and reloads without forcing a refresh.
                case R.id.hide: {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    Editor editor = prefs.edit();
                    editor.putBoolean("hideAlbums", !prefs.getBoolean("hideAlbums", true));
                    SDKHelper.commit(editor);
                    populateList(false);
                    break;
                }

                case R.id.refresh: {
                    refresh();
                    break;
                }
                case R.id.slideshow: {
                    startSlideshow();
                    break;
                }
                case R.id.sendLogs: {

                    // Sends the collected log, then starts a new empty buffer.
                    Constants.sendEmail(this, SmugMug.m_logBuilder.toString());

                    SmugMug.m_logBuilder = new StringBuilder();
                    break;
                }
                case R.id.uploads: {
                    Intent i = new Intent(this, UploaderActivity.class);
                    startActivity(i);
                    break;
                }
                case R.id.newalbum: {
                    Intent i = new Intent(this, CreateAlbumActivity.class);
                    i.putExtra("account", m_smugMug.getAccount());
                    startActivityForResult(i, 204);
                    break;
                }
                case R.id.searchMenu: {
                    Intent i = new Intent(this, SearchActivity.class);
                    i.putExtra("account", m_smugMug.getAccount());
                    startActivity(i);
                    break;
                }

                // Flips thumbnail mode, applies the new geometry first, then reloads the list.
                case R.id.gridToggle: {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    Editor editor = prefs.edit();
                    editor.putBoolean("albumThumbnails", !prefs.getBoolean("albumThumbnails", false));
                    SDKHelper.commit(editor);
                    configView();
                    populateList(false);
                    break;
                }

                // Stores the order and, if a list is shown, reloads through GetAlbumsAsyncTask.
                // Invalidating the menu swaps which sort item is visible; the date item below
                // works the same way.
                case R.id.sortAZ: {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    Editor editor = prefs.edit();
                    editor.putBoolean("sortAZ", true);
                    SDKHelper.commit(editor);
                    if (getListView() != null && getListView().getAdapter() != null) {
                        new GetAlbumsAsyncTask(this, false, true).execute();
                    }
                    SDKHelper.invalidateOptionsMenu(this);
                    break;
                }
                case R.id.sortDate: {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    Editor editor = prefs.edit();
                    editor.putBoolean("sortAZ", false);
                    SDKHelper.commit(editor);
                    if (getListView() != null && getListView().getAdapter() != null) {
                        new GetAlbumsAsyncTask(this, false, true).execute();
                    }
                    SDKHelper.invalidateOptionsMenu(this);
                    break;
                }
                case R.id.accounts: {
                    Intent i = new Intent(this, AccountsActivity.class);
                    startActivity(i);
                    break;
                }
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return ret;
    }

    /**
     * Takes albums from the album adapter, else from m_albums, else from m_smugMug.getAlbums. It
     * drops those that SmugAlbumOperations.isOtherAlbum flags, stores the rest with
     * GalleryActivity.storeSlideshowAlbums and opens GalleryActivity on an album whose only field
     * is id slideshow. Any failure, e.g. no account loaded yet, is logged and nothing opens.
     */
    public void startSlideshow() {
        try {
            // Dismisses any loading dialog first.
            stopProgress();
            ListAdapter la = getListAdapter();
            SmugAlbum[] albums;
            if (la instanceof AlbumListAdapter)
                albums = ((AlbumListAdapter) la).getAlbums();
            else if (m_albums != null)
                albums = m_albums;
            else
                albums = m_smugMug.getAlbums(this, 0, false);
            List<SmugAlbum> basicAlbums = new ArrayList<SmugAlbum>();
            for (SmugAlbum a : albums) {
                if (!SmugAlbumOperations.isOtherAlbum(a))
                    basicAlbums.add(a);
            }
            albums = new SmugAlbum[basicAlbums.size()];
            basicAlbums.toArray(albums);
            GalleryActivity.storeSlideshowAlbums(this, albums);
            SmugAlbum album = new SmugAlbum();
            album.put("id", "slideshow");
            Intent intent = new Intent();
            intent.setClass(SelectAlbumActivity.this, GalleryActivity.class);
            intent.putExtra("account", getSmugMug().getAccount());
            intent.putExtra("album", album);
            intent.putExtra("selection", 0);
            intent.putExtra("multiSlideshow", true);
            startActivityForResult(intent, 202);
        } catch (Throwable t) {
            SmugMug.log("", t);
        }
    }

    /**
     * Only the plain album adapter gets a context menu. The pressed position goes into m_position
     * for onContextItemSelected. Items are then only ever hidden, never re-shown: read-only
     * accounts lose edit and delete, albums without album_link lose web view and share, and other
     * albums, contacts and TV each hide their own sets.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
        if (adapter instanceof AlbumListAdapter) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.albumcontextmenu, menu);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            MenuItem edit = menu.findItem(R.id.edit);
            MenuItem delete = menu.findItem(R.id.delete);
            MenuItem viewweb = menu.findItem(R.id.viewweb);
            MenuItem shareurl = menu.findItem(R.id.shareurl);
            MenuItem save = menu.findItem(R.id.save);
            save.setVisible(!SDKHelper.isTV(this));
            if (prefs.getBoolean("readonly", false)) {
                delete.setVisible(false);
                edit.setVisible(false);
            }
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            m_position = info.position;
            SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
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

            if (SmugAlbumOperations.isOtherAlbum(album)) {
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
     * Each action reads the album at m_position, recorded when the menu opened, from the adapter
     * attached at that moment.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.delete: {
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);

                ImageContextMenu.delete(this, m_smugMug, album, null);
                break;
            }
            case R.id.save: {
                // The folder name is the album Title with slashes turned into spaces, so
                // Trips/Summer becomes Trips Summer, one folder inside the download directory
                // rather than a nested path.
                String title = ((String) ((SmugAlbum) getListAdapter().getItem(m_position)).get("Title")).replace("/", " ");
                final File download = new File(SDKHelper.getDownloadDirectory(this), title);
                AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
                ad.setTitle(R.string.menu_savelocally);
                ad.setMessage("The album's original photos will be downloaded to " + download.getAbsolutePath() + "/.\n\nThis could take some time and use some battery.  Are you sure you want to do this?");
                ad.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.saving);
                        String text = getResources().getString(R.string.savingtext);
                        // The dialog can be cancelled, and cancelling it calls cancel(true) on the
                        // save task.
                        m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, title, text, true, true);
                        SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(SelectAlbumActivity.this, getSmugMug(), (SmugAlbum) getListAdapter().getItem(m_position), download, m_progressDialog);
                        task.execute();
                        m_progressDialog.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                task.cancel(true);
                            }
                        });
                    }
                });
                ad.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.show();
                break;
            }

            case R.id.edit: {
                Intent intent = new Intent();
                intent.setClass(this, CreateAlbumActivity.class);
                intent.putExtra("account", getSmugMug().getAccount());
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
                intent.putExtra("album", album);
                startActivityForResult(intent, 202);
                break;
            }

            case R.id.shareurl: {
                String lc = getResources().getString(R.string.menu_send);
                String loading = getResources().getString(R.string.thumb_loading);
                // The dialog is kept in m_progressDialog so stopProgress can dismiss it.
                m_progressDialog = MyProgressDialog.show(this, loading, lc, true, false);
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
                new SendAlbumUrlTask(this, (String) album.get("album_link")).execute();
                break;
            }

            case R.id.viewweb: {
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) album.get("album_link")));
                startActivity(intent);
                break;
            }
            // Hidden state is stored per album as a boolean under a plus the album id, and
            // lightRefresh then rebuilds the list; unhide below stores false under the same key.
            case R.id.hide: {
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) album.get("id");
                Editor editor = prefs.edit();
                editor.putBoolean("a" + id, true);
                SDKHelper.commit(editor);
                lightRefresh();
                break;
            }
            case R.id.unhide: {
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) album.get("id");
                Editor editor = prefs.edit();
                editor.putBoolean("a" + id, false);
                SDKHelper.commit(editor);
                lightRefresh();
                break;
            }

            case R.id.comments:
                SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
                // The comments view returns a dialog, which is kept so stopProgress can dismiss
                // it.
                m_progressDialog = ImageContextMenu.showAlbumComments(this, m_smugMug, album);
                break;
            default:
                ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // AdapterView.OnItemClickListener methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // m_smugMug.cleanup runs before every navigation. A category with no sub-categories opens
        // a nested screen on its albums, and one with sub-categories opens a nested screen in
        // sub-category mode; both use request 202.
        m_smugMug.cleanup();
        BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
        if (adapter instanceof CategoriesListAdapter) {
            SmugAlbum[] subalbums = ((CategoriesListAdapter) adapter).getSubCategoryAlbums(position);
            if (subalbums == null || subalbums.length == 0) {
                Intent i = new Intent();
                i.setClass(this, SelectAlbumActivity.class);
                i.putExtra("album", ((CategoriesListAdapter) adapter).getAlbums(position));
                startActivityForResult(i, 202);
            } else {
                Intent i = new Intent();
                i.setClass(this, SelectAlbumActivity.class);
                i.putExtra("album", subalbums);
                i.putExtra("subcategories", true);
                startActivityForResult(i, 202);
            }
        } else {
            SmugAlbum album = (SmugAlbum) adapter.getItem(position);
            // Albums with more than 3000 images are refused with a dialog: a count of 3000 opens,
            // 3001 does not.
            if ((Integer) album.get("ImageCount") > 3000)
                Constants.showOKDialog(this, R.string.menu_thisalbum, R.string.error_toolarge);
            else {
                launchAlbum(album);
            }
        }
    }

    /**
     * Writes the array, Java-serialized and gzip-compressed, to the private file AlbumContext,
     * replacing any earlier one; readAlbums reads it back once. Null input writes nothing, and
     * errors are only logged.
     */
    public void storeAlbums(SmugAlbum[] albums) {
        if (albums != null) {
            try {
                FileOutputStream output = SDKHelper.openFileOutput(this, "AlbumContext", Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(output));
                out.writeObject(albums);
                out.close();
                output.flush();
                out.close();
                output.close();
                SmugMug.log("Stored " + albums.length + " albums");
            } catch (Throwable t) {
                SmugMug.log("Exception saving albums", t);
            }
        }
    }

    public Object[] readAlbums() {
        // The chain is file, gzip, buffer, object stream. opened tracks the outermost stream so
        // far, so the error path can close the whole chain.
        java.io.Closeable opened = null;
        try {
            FileInputStream stream = SDKHelper.openFileInput(this, "AlbumContext");
            opened = stream;
            GZIPInputStream gzip = new GZIPInputStream(stream);
            opened = gzip;
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(gzip, 8192);
            ObjectInputStream in = new ObjectInputStream(bufferedInputStream);
            opened = in;
            Object[] os = (Object[]) in.readObject();
            in.close();
            bufferedInputStream.close();
            stream.close();
            // The file is consumed by a single successful read. A missing file returns null
            // without logging. A read that throws logs the error, closes the streams and deletes
            // the file.
            SDKHelper.deleteFile(this, "AlbumContext");
            if (os != null)
                SmugMug.log("Read " + os.length + " albums");
            else
                SmugMug.log("Read albums deserialize is null");
            return os;
        } catch (FileNotFoundException e) {
        } catch (Throwable t) {
            SmugMug.log("Exception reading albums", t);
            try {
                if (opened != null)
                    opened.close();
            } catch (Throwable ignored) {
            }
            SDKHelper.deleteFile(this, "AlbumContext");
        }
        return null;
    }

    /**
     * Flips categories mode, persists it, and reloads only when refresh is true.
     */
    public void toggleCategories(boolean refresh) {
        m_categories = !m_categories;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Editor editor = prefs.edit();

        editor.putBoolean("categories", m_categories);
        SDKHelper.commit(editor);
        if (refresh) {
            populateList();
        }
    }

    public boolean isCategories() {
        return m_categories;
    }

    /**
     * Read from the launching intent, so it holds for the whole life of this screen.
     */
    public boolean isSubCategories() {
        return getIntent().getBooleanExtra("subcategories", false);
    }

    /**
     * Shows the refreshing message, then forces a reload through populateList(true).
     */
    @Override
    public void refresh() {
        Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
        populateList(true);
    }

    /**
     * Offers to open the app's store page; Continue just closes the dialog.
     */
    public void fullVersionNag(String message) {
        AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
        ad.setTitle("Full Version");
        ad.setMessage(message);
        ad.setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = "market://details?id=com.bravazo.photos2";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                dialog.cancel();
            }
        });
        ad.setNegativeButton("Continue", null);
        ad.show();
    }

    /**
     * Opens SearchActivity for the current account and returns true to consume the search request;
     * m_smugMug must be set.
     */
    @Override
    public boolean onSearchRequested() {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("account", m_smugMug.getAccount());
        startActivity(i);
        return true;
    }

    /**
     * Shows the cast logo when a cast session starts.
     */
    @Override
    public void castStarted() {
        castLogo();
    }
}
