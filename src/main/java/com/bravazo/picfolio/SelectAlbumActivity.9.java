package com.bravazo.picfolio;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.picfolio.tasks.SendAlbumUrlTask;
import com.bravazo.picfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private LocalTabHelper mLocalTabHelper;

    public Bravazo m_bravazo = null;
    private MaterialDialog m_progressDialog = null;
    private int m_position = 0;
    private boolean m_categories = false;
    int mCurrentSort = -1;
    public long mLastRefresh = 0;

    /**
     * Builds the album list a slideshow plays for one tab. A network tab with no active
     * connection, or a local tab without photo permission, yields an empty list, so combined
     * slideshows skip that source.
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
            // slideshowLoad fills this map with the chosen positions, matched below against
            // indexes into albums. An empty map means nothing was picked, so every album is
            // included.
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
                // Counted for every entry, skipped or not, so position always equals the array
                // index that the map keys are checked against.
                position++;
            }
            // When this tab's select-album preference is 0, the tab's starting folder is also
            // added as an album rooted at "/".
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
            // With the remote recent_by_year flag on, the starting location RECENT, and no session
            // override, the slideshow is the per-year albums only, and the starting albums are not
            // read.
            if (RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(context, "recents_override", false)) {
                List<SnapAlbum> recentAlbums = SnapAlbumOperations.getAllYears(context);
                return recentAlbums;
            }
            SnapAlbum albums[] = bravazo.getStartingAlbums(context, false, tab);
            // A null result leaves the list empty.
            if (albums != null) {
                // ssAlbums at 0 means no explicit selection: every starting album except "other"
                // albums is used, and a recent album is expanded into its per-year albums.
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
                    // A root starting location, or any id containing "_root", also gets a folder
                    // album with id "root" titled with that location.
                    if (startingLocation.equals("root") || startingLocation.contains("_root")) {
                        SnapAlbum slideshow = new SnapAlbum();
                        slideshow.put("id", "root");
                        slideshow.put("type", "folder");
                        slideshow.put("title", startingLocation);
                        allAlbums.add(slideshow);
                    }
                }
                else {
                    // With an explicit selection, the same position filter as the local tabs
                    // applies, and recent albums are still expanded into year albums.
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
     * Starts a slideshow either from all sources combined or from the active tab only. Any failure
     * is only logged.
     */
    public void startSlideshow() {
        try {

            IAP.incrementSlideshow(this);
            // Dismisses a previous progress dialog before m_progressDialog is reassigned below.
            stopProgress();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (preferences.getBoolean("slideshowCombineSources", false)) {
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.photos2.R.string.loading_photo_data), true, true);
                // Sources are built and appended in the order local, network, service. A source
                // without a connection or permission adds nothing.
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
                // Local and network tabs build their list here; the service tab opens
                // GalleryActivity directly instead.
                if (currentTab == LocalTabHelper.TYPE_LOCAL || currentTab == LocalTabHelper.TYPE_NETWORK) {
                    m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.photos2.R.string.loading_photo_data), true, true);
                    List<SnapAlbum> slideshow = buildSlideshowForTab(getBaseContext(), m_bravazo, currentTab);
                    new StartSlideshowTask(this, getBravazo(), slideshow, true).execute();
                } else {
                    String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
                    if (LocalTabHelper.isServicePhotos(this) && RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(this, "recents_override", false)) {
                        // Recent-by-year mode hands the slideshow to ThumbnailActivity.
                        ThumbnailActivity.slideshowAllYears(this, getBravazo().getAccount());
                    } else {
                        Bravazo bravazo = getBravazo();
                        if (bravazo != null) {
                            SnapAlbum album = new SnapAlbum();
                            // This id stays only for a root starting location; otherwise it is
                            // replaced by the starting location id below.
                            album.put("id", "slideshow");
                            Intent launchIntent = new Intent();
                            String startingLocationID = SDKHelper.getSessionString(this, "startingLocation", "root");
                            String startingLocationTitle = SDKHelper.getSessionString(this, "startingLocationLabel", "");
                            // Outside service photos, the starting location comes from the local
                            // tab settings, and the album carries the active tab type.
                            if (!LocalTabHelper.isServicePhotos(this)) {
                                startingLocationID = LocalTabHelper.getLocalStartingLocation(this, "root");
                                startingLocationTitle = LocalTabHelper.getLocalStartingLocationTitle(this, "");
                                album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
                                if (LocalTabHelper.isNetworkPhotos(this)) {
                                    LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
                                }
                            }
                            // A root starting location plays every album ("multiSlideshow"); any
                            // other plays just that album ("slideshow").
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
			// Slashes become spaces so the title forms a single file name inside the download
			// directory.
			name = name.replace("/", " ");
			File f = new File(SDKHelper.getDownloadDirectory(this), name);
			String message = getString(com.bravazo.photos2.R.string.download_folder_sure);
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.menu_savelocally)
					.content(message)
					.positiveText(R.string.dialog_yes)
					.positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Confirming goes through onSave, which may first ask for storage
                            // permission.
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
            // An album's hidden flag is stored under "a" plus its id. Unhide writes false rather
            // than removing the key.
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

		// Delete is consumed without doing anything.
		case R.id.delete:
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 answers the storage request from onSave; code 2 switches to the local tab once
        // granted. A denial does nothing. Code 2 without a tab helper falls through to the
        // superclass.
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

    public void onSave() {
        // From API 29 the write permission is not requested; older versions ask for it and
        // continue in onRequestPermissionsResult with code 1.
        if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onSavePermission();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    public void onSavePermission() {
        SnapImage image = (SnapImage) getListAdapter().getItem(m_position);
        String name = (String) image.get("title");
        name = name.replace("/", " ");
        File f = new File(SDKHelper.getDownloadDirectory(this), name);
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);
        // The progress dialog is passed to the task. Cancelling the dialog cancels the task with
        // interruption.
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
     * Cancels the adapter's own loading, then calls restart on both thumbnail task classes.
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
     * Writes the albums with Java serialization, gzip-compressed, into the private file
     * "AlbumContext", replacing its contents. Null input writes nothing. Errors are only logged.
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
     * Reads what storeAlbums wrote. The file is deleted after a successful read, so the stored
     * albums are used once. A missing file returns null without logging. Other errors are logged.
     */
    public Object[] readAlbums() {
        Object []albums = null;
        try {
            FileInputStream fin = SDKHelper.openFileInput(this, "AlbumContext");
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
        }
        return albums;
    }

	public void toggleCategories(boolean populate) {
		// Flips the categories mode and saves it under "categories". Passing false saves the
		// change without reloading the list.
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

    @Override
    public void refresh() {

        String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
        if (LocalTabHelper.isServicePhotos(this)) {
            if (RemoteConfig.bool("recent_by_year") && startingLocation.equals("RECENT") && !SDKHelper.getSessionBoolean(this, "recents_override", false)) {
                // In recent-by-year mode, a refresh within 60,000 ms of the previous one shows the
                // slow-refresh error but still reloads. mLastRefresh changes only in this mode.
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
			return sort == 0 || sort == 12 ||
					sort == 3 || sort == 6;
        }

	/**
	 * Fast scroll is always off on TV and otherwise on by default. It starts disabled, and the
	 * listener turns it on only while a list longer than the threshold is scrolling.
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
					// The threshold is 30 items, or 20 in list mode. Shorter lists keep the sort
					// header and never get fast scroll.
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
						// At the top row with swipe to refresh on, fast scroll is switched off and
						// the sort header restored.
						if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
							grid.setFastScrollEnabled(false);
							fillSortHeader();
						} else {
							grid.setFastScrollEnabled(true);
							Object item = grid.getItemAtPosition(firstVisibleItem);
                            if (item instanceof SnapImage) {
								// Shows the first visible item's label for the current sort. A
								// null label leaves the index display unchanged.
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
	 * Shows the sort label of the selected item only while the grid has focus and a selection.
	 * Otherwise the sort header is shown.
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
