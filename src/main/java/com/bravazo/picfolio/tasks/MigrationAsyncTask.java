/*
 * Counts which thumbnails, full-size images and videos of the account's starting albums are
 * missing from local storage, per album and in total. In estimate mode it only counts; otherwise
 * it also downloads missing files into the storage location, moves them into the import location,
 * registers imported albums and rewrites the account file marked as migrated. doInBackground
 * clears old caches, snapshots every existing file path into mFilenames and reads free space
 * before inspectAlbum and inspectImage run, because their presence checks consult that snapshot.
 * The calculate methods multiply the counts by per-item byte estimates from remote config, and
 * onPostExecute hands the task to the activity or finishes it.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.photos2.R;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.MigrateAlbumsActivity;
import com.bravazo.picfolio.MigrationWizardActivity;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	/**
	 * Directory strings are filled lazily by the first inspectImage call and shared by every
	 * instance; nothing in this class resets them, so later storage-location changes are not seen
	 * by inspectImage.
	 */
	static String sDataDirectory;
	static String sStorageDirectory;
	static String sImportDirectory;
	
	private MigrationWizardActivity mActivity = null;
	private Bravazo m_bravazo = null;
	private UserException m_exception = null;
	/**
	 * True means count only; false also downloads, moves files, registers imported albums and
	 * rewrites the account file.
	 */
	public boolean mEstimate = true;
	/**
	 * Per-item byte estimates are set at the start of doInBackground and used by every calculate
	 * method.
	 */
	public long mEstimatedThumbnailSize = 0;
	public long mEstimatedLightboxSize = 0;
	public long mEstimatedVideoSize = 0;
	public long mNumberOfVideos = 0;
	public long mNumberOfThumbnails = 0;
	public long mNumberOfLightbox = 0;
	public long mTotalImages = 0;
	public boolean mFilteredSlideshow = false;
	/**
	 * Absolute paths of all files under the storage and import directories, captured once before
	 * inspection; files written during the run are not added to it.
	 */
	public HashSet<String> mFilenames = new HashSet<String>();
	public long mStorageFree = 0;
	/**
	 * Bytes already present locally per album id, summed from the lengths of files found during
	 * inspection.
	 */
	public Map<String, Long> mAlbumAllocatedSizes = new HashMap<String, Long>();
	public Map<String, Long> mAlbumNeededThumbnails = new HashMap<String, Long>();
	public Map<String, Long> mAlbumNeededLightbox = new HashMap<String, Long>();
	public Map<String, Long> mAlbumNeededVideos = new HashMap<String, Long>();
	public Map<String, Long> mAlbumImageCount = new HashMap<String, Long>();
	/**
	 * When set and the starting entries are albums, MigrateAlbumsActivity.mSelectedToMigrate
	 * replaces the derived album list.
	 */
	public boolean mUseSelection = false;
	public boolean mCanSelectAlbums = false;

	public MigrationAsyncTask(MigrationWizardActivity activity, boolean estimate, boolean useSelection) {
		this.mActivity = activity;
		// The instance is captured here; the non-estimate run replaces Bravazo.INSTANCE at the
		// end, but this task keeps using the reference it took.
		this.m_bravazo = Bravazo.INSTANCE;
		this.mEstimate = estimate;
		mUseSelection = useSelection;
	}


	public MigrationAsyncTask(MigrationWizardActivity activity, boolean estimate) {
		this(activity, estimate, false);
	}


	@Override
	protected Object doInBackground(Object... params) {
		try {
			PrefetchAlbumContentAsyncTask.mCancel = true;
			// Without a connection a user-facing error is stored and null returned; onPostExecute
			// shows the error.
			if (!SDKHelper.isConnected(mActivity)) {
				m_exception = new UserException(R.string.error_no_internet_available);
				return null;
			}
			mEstimatedThumbnailSize = estimatedThumbnailSize(mActivity);
			mEstimatedLightboxSize = estimatedLightboxSize(mActivity);
			mEstimatedVideoSize = estimatedVideoSize(mActivity);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

			// Failures while clearing the old external cache are logged and ignored so the run
			// continues.
			try {
				String storageLocation = prefs.getString("storageLocation", null);
				if (storageLocation != null) {
					// A stored path like "/sdcard" becomes "/sdcard/Android/data/com.bravazo."
					// followed by LOG_TAG.
					if (!storageLocation.endsWith("/Android/data/com.bravazo.")) {
						storageLocation += "/Android/data/com.bravazo.";
					}
					storageLocation += SharedConstants.LOG_TAG;
					File dir = new File(storageLocation);
					if (dir.exists() && dir.canWrite()) {
						dir = new File(dir, "cache");
					}
					delete(dir);
				}
			}
			catch (Throwable e) {
				Bravazo.log("", e);
			}

			try {
				// The video-cache folder under the app's internal cache directory is emptied and
				// removed when writable.
				File file = new File(mActivity.getCacheDir(), "video-cache");
				if (file.exists() && file.canWrite()) {
					delete(file);
				}
			}
			catch (Throwable e) {
				Bravazo.log("", e);
			}

			String dataHome = SDKHelper.getDataDirectoryProperty(mActivity);
			File storage = new File(dataHome + SDKHelper.getStorageLocation(mActivity, false));

			try {
				// The snapshot must exist before any inspectImage call, which tests presence
				// against it rather than the disk.
				mFilenames = calculateFilenames();
				StatFs stat = new StatFs(storage.getPath());
				// Free bytes are block size times available blocks, e.g. 4096 × 1,000,000 =
				// 4,096,000,000.
				mStorageFree = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				FirebaseCrashlytics.getInstance().setCustomKey("free_storage", mStorageFree);
			}
			catch (Throwable t) {
				Bravazo.log("", t);
			}

			// An empty list or one starting with an album is rebuilt into albums; otherwise the
			// entries are images at the starting location, which the non-estimate run registers as
			// an imported album.
			SnapAlbum[] startingAlbums = m_bravazo.getStartingAlbums(mActivity, false, LocalTabHelper.TYPE_SERVICE);
			
			if (startingAlbums.length == 0 || startingAlbums[0].isAlbum()) {
				if (mUseSelection) {
					startingAlbums = new SnapAlbum[MigrateAlbumsActivity.mSelectedToMigrate.size()];
					MigrateAlbumsActivity.mSelectedToMigrate.toArray(startingAlbums);
				}
				else {
					// A recent album is expanded into per-year albums unless the session starts at
					// "RECENT" with recents_override set.
					boolean recents_override = SDKHelper.getSessionString(mActivity, "startingLocation", "root").equals("RECENT") && SDKHelper.getSessionBoolean(mActivity, "recents_override", false);
					List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
					int ssAlbums = prefs.getInt("ssAlbums", 0);
					// With no slideshow filter, every album except "other" albums is taken.
					if (ssAlbums == 0) {
						for (SnapAlbum a : startingAlbums) {
							if (!SnapAlbumOperations.isOtherAlbum(a)) {
								if (a.isRecent() && !recents_override)
									albums.addAll(SnapAlbumOperations.getAllYears(mActivity));
								else
									albums.add(a);
							}
						}
					}
					else {
						// slideshowLoad fills map with the positions to keep, and an empty map
						// keeps all. index counts positions in startingAlbums, so it advances for
						// skipped entries too: a map holding 0 and 2 keeps the first and third
						// albums.
						mFilteredSlideshow = true;
						HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
						AlbumListAdapter.slideshowLoad(mActivity, map, startingAlbums, LocalTabHelper.TYPE_SERVICE);
						int index = 0;
						for (SnapAlbum a : startingAlbums) {
							if (a instanceof SnapAlbum || a.isAlbum()) {
								if (!map.isEmpty()) {
									if (!map.containsKey(index)) {
										index++;
										continue;
									}
								}
						
								if (a instanceof SnapAlbum) {						
									SnapAlbum xx = (SnapAlbum)a;
									if (a.isRecent() && !recents_override)
										albums.addAll(SnapAlbumOperations.getAllYears(mActivity));
									else
										albums.add((SnapAlbum)a);
								}
								else {
									albums.add(a.toAlbum());
								}
							}
							index++;
						}
					}
					startingAlbums = new SnapAlbum[albums.size()];
					albums.toArray(startingAlbums);
				}
			}
			else if (!mEstimate) {
				String startingLocation = SDKHelper.getSessionString(mActivity, "startingLocation", "root");
				if (!m_bravazo.hasImportedAlbum(mActivity, startingLocation)) {
					JSONObject json = new JSONObject();
					json.put("id", startingLocation);
					json.put("title", SDKHelper.getSessionString(mActivity, "startingLocationLabel", "No Label"));
					m_bravazo.addImportedAlbum(mActivity, json);
				}
			}
			if (startingAlbums.length > 0 && startingAlbums[0].isAlbum()) {
				String startingLocation = SDKHelper.getSessionString(mActivity, "startingLocation", "root");
				// At the root location, selection is offered as soon as one album is neither
				// recent nor a year album; at any other location it is off.
				if ("root".equals(startingLocation)) {
					for (SnapAlbum a : startingAlbums) {
						if (a.isRecent()) {
							
						}
						else if (a.isYear()) {
							
						}
						else {
							mCanSelectAlbums = true;
							break;
						}
					}
				}
				else {
					mCanSelectAlbums = false;
				}	
			}
			Bravazo.log("Casey - migrating albums: " + startingAlbums.length);
			// Cancellation is checked between albums; returning null makes onPostExecute return
			// early.
			for (SnapAlbum a : startingAlbums) {
				if (isCancelled())
					return null;
				inspectAlbum(a);
			}
			if (isCancelled())
				return null;
			
			// Computed only for the log, e.g. 100 thumbnails × 20,000 + 100 images × 300,000 + 2
			// videos × 5,000,000 = 42,000,000 bytes.
			long required = mNumberOfThumbnails * mEstimatedThumbnailSize + mNumberOfLightbox * mEstimatedLightboxSize + mNumberOfVideos * mEstimatedVideoSize;
			Bravazo.log("Casey - thumbs: " + mNumberOfThumbnails + " lightbox: " + mNumberOfLightbox + " videos: " + mNumberOfVideos + " required: " + required + " free: " + mStorageFree);

			// Caches are cleared, then the account is flagged and written before Bravazo.INSTANCE
			// is rebuilt, so the new instance sees the migrated account.
			if (!mEstimate) {
				m_bravazo.clearImageCaches();
				if (isCancelled())
					return null;
				m_bravazo.getAccount().setMigratedToPicker(true);
				// The account file is opened in private mode and written with a one-element list
				// holding the current account.
				FileOutputStream fos = SDKHelper.openFileOutput(mActivity, AccountFile.FILENAME, Context.MODE_PRIVATE);
				List<Account> data = new ArrayList<Account>();
				data.add(m_bravazo.getAccount());
				AccountFile.write(mActivity, prefs, fos, data);
				Bravazo.INSTANCE = Bravazo.getInstance(mActivity, m_bravazo.getAccount());
			}
		}
		catch (UserException e) {
			// A UserException is kept as is; any other throwable becomes a generic
			// unexpected-error message with the original attached as cause.
			m_exception = e;
		}
		catch (Throwable t) {
			Bravazo.log("Exception during calcSpaceTask", t);
			m_exception = new UserException(com.bravazo.picfolio.R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	/**
	 * Both the storage and the import locations go into one set, so a path under either location
	 * is found by inspectImage.
	 */
	public HashSet<String> calculateFilenames() {
		String dataHome = SDKHelper.getDataDirectoryProperty(mActivity);
		File storage = new File(dataHome + SDKHelper.getStorageLocation(mActivity, false));
		HashSet<String> set = new HashSet<String>();
		walkDirectory(storage, set);
		storage = new File(dataHome + SDKHelper.getStorageLocation(mActivity, true));
		walkDirectory(storage, set);
		return set;
	}


	/**
	 * listFiles returns null for a non-directory or on an I/O error, so such entries add nothing;
	 * only regular file paths are added.
	 */
	public void walkDirectory(File directory, HashSet<String> set) {
		if (directory != null) {
			File[] files = directory.listFiles();
			
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory())
						walkDirectory(f, set);
					else
						set.add(f.getAbsolutePath());
				}
			}
		}
	}


	/**
	 * Album entries have their images fetched and inspected one by one, with per-image failures
	 * logged so the rest continue. A non-album entry is inspected as a single image filed under
	 * the session's starting-location id.
	 */
	public void inspectAlbum(SnapAlbum a) throws UserException, JSONException, IOException {
		if (a.isAlbum()) {
			String id = (String)a.get("id");
			List<SnapImage> images = m_bravazo.getImages(mActivity, a, 0, false, null);
			if (!mEstimate && !images.isEmpty()) { // don't add empty albums
				if (!m_bravazo.hasImportedAlbum(mActivity, id)) {
					JSONObject json = new JSONObject();
					json.put("id", id);
					json.put("title", (String)a.get("title"));
					m_bravazo.addImportedAlbum(mActivity, json);
				}
			}
			// The count is recorded in both modes, including 0 for an empty album.
			mAlbumImageCount.put(id, (long)images.size());
			for (SnapImage i : images) {
				try {
					if (isCancelled())
						return;
					inspectImage(id, i);
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
		}
		else {
			String id = SDKHelper.getSessionString(mActivity, "startingLocation", "root");
			inspectImage(id, a);
		}
	}


	/**
	 * Files live under data home, then the storage or import directory, then "." plus album id,
	 * then "." plus image id. Each of thumbnail, image and video is either counted as needed (and
	 * downloaded when migrating) or, if present, added to the album's allocated size.
	 */
	public void inspectImage(String id, SnapImage i) throws UserException, IOException {
		mTotalImages++;
		
		String dataHome = sDataDirectory;
		if (dataHome == null) {
			dataHome = SDKHelper.getDataDirectoryProperty(mActivity);
			sDataDirectory = dataHome;
		}
		if (sStorageDirectory == null)
			sStorageDirectory = SDKHelper.getStorageLocation(mActivity, false);
		if (sImportDirectory == null)
			sImportDirectory = SDKHelper.getStorageLocation(mActivity, true);
		String albumDirectory = "." + id + "/";
		File storageFile = new File(dataHome + sStorageDirectory + albumDirectory);
		File importFile = new File(dataHome + sImportDirectory + albumDirectory);
		
		File storageSubDir = new File(storageFile.getAbsolutePath() + "/." + i.get("id") + "/");
		File importSubDir = new File(importFile.getAbsolutePath() + "/." + i.get("id") + "/");

		// When estimating, presence is only checked where the per-image folder already exists;
		// when migrating the folders are created and both checks always run.
		boolean needsStorageCheck = storageSubDir.isDirectory();
		boolean needsImportCheck = importSubDir.isDirectory();
		if (!mEstimate) {
			storageSubDir.mkdirs();
			importSubDir.mkdirs();
			needsStorageCheck = true;
			needsImportCheck = true;
		}

		File storageThumbnail = new File(storageSubDir, PhotoUtils.conformFilename(i.getFileName("thumbnail"), i.m_data, true));
		File importThumbnail = new File(importSubDir, PhotoUtils.conformFilename(i.getFileName("thumbnail"), i.m_data, false));

		boolean thumbnailExists = false;
		if (needsImportCheck)
			thumbnailExists = mFilenames.contains(importThumbnail.getAbsolutePath());
		
		// A thumbnail is needed only when absent from both snapshots. In estimate mode with no
		// storage subfolder, the left side is true, so it is needed unless the import copy is
		// listed.
		if ((!needsStorageCheck || !mFilenames.contains(storageThumbnail.getAbsolutePath())) && !thumbnailExists) {
			mNumberOfThumbnails++;
			Long l = mAlbumNeededThumbnails.get(id);
			if (l == null)
				l = 0L;
			l++;
			mAlbumNeededThumbnails.put(id, l);
			if (!mEstimate) {
				storageThumbnail.getParentFile().mkdirs();
				// A login runs before each download.
				SnapBasicOperations.login(mActivity, m_bravazo.getAccount(), null);
				Bravazo.downloadBitmap(mActivity, this, m_bravazo, storageThumbnail, i.getURLForType(mActivity, null, "thumbnail"), id, i, true);
			}
		}
		else {
			// A present file adds its length to the album's allocated bytes, preferring the
			// storage copy; File.length gives 0 for a file that does not exist.
			Long l = mAlbumAllocatedSizes.get(id);
			if (l == null)
				l = 0L;
			if (storageThumbnail.exists())
				mAlbumAllocatedSizes.put(id, l + storageThumbnail.length());
			else
				mAlbumAllocatedSizes.put(id, l + importThumbnail.length());
		}
		// A storage copy, freshly downloaded or already there, is moved to the import folder
		// unless the import copy was already in the snapshot.
		if (!mEstimate) {
			if (storageThumbnail.exists()) {
				if (!thumbnailExists)
					move(storageThumbnail, importThumbnail);
			}
		}

		File storageImage = new File(storageSubDir, PhotoUtils.conformFilename(i.getFileName("image"), i.m_data, false));
		File importImage = new File(importSubDir, PhotoUtils.conformFilename(i.getFileName("image"), i.m_data, false));
		boolean needsImport = false;
		if (needsImportCheck)
			needsImport = mFilenames.contains(importImage.getAbsolutePath());
		
		if ((!needsStorageCheck || !mFilenames.contains(storageImage.getAbsolutePath())) && !needsImport) {
			mNumberOfLightbox++;
			Long l = mAlbumNeededLightbox.get(id);
			if (l == null)
				l = 0L;
			l++;
			mAlbumNeededLightbox.put(id, l);
			if (!mEstimate) {
				storageImage.getParentFile().mkdirs();
				SnapBasicOperations.login(mActivity, m_bravazo.getAccount(), null);
				Bravazo.downloadBitmap(mActivity, this, m_bravazo, storageImage, i.getURLForType(mActivity, null, "image"), id, i, true);
			}
		}
		else {
			Long l = mAlbumAllocatedSizes.get(id);
			if (l == null)
				l = 0L;
			if (storageImage.exists())
				mAlbumAllocatedSizes.put(id, l + storageImage.length());
			else
				mAlbumAllocatedSizes.put(id, l + importImage.length());
		}
		if (!mEstimate) {
			if (storageImage.exists()) {
				if (!needsImport)
					move(storageImage, importImage);
			}
		}

		// Videos are checked only in the import folder, named after the image file plus ".mp4";
		// they are downloaded beside the storage image, then moved.
		if (i.isVideo()) {
			File imageFile = new File(importSubDir, PhotoUtils.conformFilename(i.getFileName("image"), i.m_data, false));
			File videoFile = new File(importSubDir, imageFile.getName() + ".mp4");
			boolean needsVideo = false;
			if (needsImportCheck)
				needsVideo = mFilenames.contains(videoFile.getAbsolutePath());
			
			if (!needsVideo) {
				mNumberOfVideos++;
				Long l = mAlbumNeededVideos.get(id);
				if (l == null)
					l = 0L;
				l++;
				mAlbumNeededVideos.put(id, l);
				File storageVideo = new File(storageImage.getAbsoluteFile() + ".mp4");
				if (!mEstimate) {
					storageVideo.getParentFile().mkdirs();
					SnapBasicOperations.login(mActivity, m_bravazo.getAccount(), null);
					// getVideoUrl receives a minimal album carrying only the id, which also serves
					// as its title.
					SnapAlbum album = new SnapAlbum();
					album.put("id", id);
					album.put("title", id);
					String routeOverrideString = SnapImageOperations.getVideoUrl(mActivity, m_bravazo, album, i);
					HttpHelpers.download(m_bravazo.getAccount(), this, m_bravazo, storageVideo, routeOverrideString, id, i, PreferenceManager.getDefaultSharedPreferences(mActivity), false, true, false);
					if (storageVideo.exists()) {
						if (!needsVideo)
							move(storageVideo, videoFile);
					}
				}
			}
		}
	
		// After each image when migrating, free space is re-read and the running image total and
		// free bytes are pushed to the activity.
		if (!mEstimate) {
			try {
				File dataDir = new File(dataHome + SDKHelper.getStorageLocation(mActivity, false));
				StatFs stat = new StatFs(dataDir.getPath());
				mStorageFree = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				FirebaseCrashlytics.getInstance().setCustomKey("free_storage", mStorageFree);
			}
			catch (Throwable t) {
				Bravazo.log("", t);
			}
			mActivity.updateProgress(mTotalImages);
			mActivity.updateStorage(mStorageFree);
		}
	}


	public void move(File source, File dest) throws IOException {
		// Guava's Files.move throws IOException on failure, which propagates out of inspectImage
		// to inspectAlbum's per-image catch.
		Files.move(source, dest);
		Bravazo.log("Casey - moved file: " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
	}
	@Override
	protected void onPostExecute(Object result) {
		// Progress is stopped first, even for a cancelled task.
		mActivity.stopProgress();
		if (isCancelled())
			return;
		if (m_exception != null) {
			// The message from exceptionMessage is shown when available, otherwise the exception's
			// resource text.
			String reason = PhotoUtils.exceptionMessage(mActivity, m_exception, null);
			if (reason != null)
				SharedConstants.okDialog(mActivity, mActivity.getResources().getString(com.bravazo.picfolio.R.string.dialog_error), reason);
			else
				Constants.showOKDialog(mActivity, com.bravazo.picfolio.R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled()) {
			// In estimate mode the activity receives this task and reads its public counts;
			// otherwise the wizard finishes with RESULT_OK.
			if (mEstimate)
				mActivity.showResults(this);
			else {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		}
	}
	
	public static long estimatedThumbnailSize(Context context) {
		long estimatedThumbnailSize = RemoteConfig.number("estimated_thumbnail_200");
		// The 200 estimate is the default; TVs and tablets use the 320 one.
		if (SDKHelper.isTV(context) || SDKHelper.isTablet(context))
			estimatedThumbnailSize = RemoteConfig.number("estimated_thumbnail_320");
		return estimatedThumbnailSize;
	}
	
	public static long estimatedLightboxSize(Context context) {
		WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// Buckets by the longer screen side: above 2500 uses 2200, 1920 or more uses 1920, above
		// 1800 or a TV uses 1800, below 1300 uses 1280, and 1300 to 1800 keeps 1600. A 1080×2400
		// screen has longer side 2400, giving the 1920 estimate.
		wm.getDefaultDisplay().getMetrics(metrics);
		int largestLength  = metrics.widthPixels;
		if (metrics.heightPixels > metrics.widthPixels)
			largestLength = metrics.heightPixels;

		long estimatedLightboxSize = RemoteConfig.number("estimated_lightbox_1600");
		if (largestLength > 2500)
			estimatedLightboxSize = RemoteConfig.number("estimated_lightbox_2200");
		else if (largestLength >= 1920)
			estimatedLightboxSize = RemoteConfig.number("estimated_lightbox_1920");
		else if (largestLength > 1800 || SDKHelper.isTV(context))
			estimatedLightboxSize = RemoteConfig.number("estimated_lightbox_1800");
		else if (largestLength < 1300)
			estimatedLightboxSize = RemoteConfig.number("estimated_lightbox_1280");
		return estimatedLightboxSize;
	}

	public static long estimatedVideoSize(Context context) {
		return RemoteConfig.number("estimated_video_size");
	}

	/**
	 * Estimated bytes still to fetch for one album; an album with no recorded need counts 0 for
	 * that type.
	 */
	public long calculateAlbumSize(String albumId) {
		Long l = mAlbumNeededThumbnails.get(albumId);
		if (l == null)
			l = 0L;
		Long l2 = mAlbumNeededLightbox.get(albumId);
		if (l2 == null)
			l2 = 0L;
		Long l3 = mAlbumNeededVideos.get(albumId);
		if (l3 == null)
			l3 = 0L;

		return (l * mEstimatedThumbnailSize) + (l2 * mEstimatedLightboxSize) + (l3 * mEstimatedVideoSize);
	}
	
	public long calculateRequiredStorage() {
		return calculateRequiredPhotoStorage() + calculateRequiredVideoStorage();
	}

	public long calculateRequiredPhotoStorage() {
		return (mNumberOfThumbnails * mEstimatedThumbnailSize) + (mNumberOfLightbox * mEstimatedLightboxSize);
	}

	public long calculateRequiredVideoStorage() {
		return (mNumberOfVideos * mEstimatedVideoSize);
	}

	public static long calculateReserve() {
		// The reserve is configured in megabytes, so 200 becomes 209,715,200 bytes.
		return RemoteConfig.number("estimate_reserve") * 1024L * 1024L;
	}

	public boolean doesFit() {
		// Fits only when estimate plus reserve is strictly below the measured free bytes.
		return calculateRequiredPhotoStorage() + calculateRequiredVideoStorage() + calculateReserve() < mStorageFree;
	}

	public boolean fitsEasily() {
		long required = calculateRequiredPhotoStorage() + calculateRequiredVideoStorage() + calculateReserve();
		// Integer division means free space must be at least eleven times the requirement: 100 MB
		// required with 1,099 MB free gives 10, false; 1,100 MB gives 11, true. Zero required
		// counts as fitting.
		if (required == 0 || mStorageFree / required > 10)
			return true;
		else
			return false;
	}
	
	public long numberOfVideos() {
		return mNumberOfVideos;
	}

	public long storageFree() {
		return mStorageFree;
	}
	
	/**
	 * Children are removed depth first before the folder itself; cancellation stops midway and
	 * leaves the folder partly emptied, and File.delete results are not checked.
	 */
	private void delete(File file) {
		if (file != null) {
			File[] list = file.listFiles();
			if (list != null) {
				for (File f : list) {
					if (isCancelled())
						return;
					if (f.isDirectory()) {
						delete(f);
					}
					else {
						f.delete();
					}
				}
			}
			file.delete();
		}
	}
}
