/*
 * Imports every item of a picker session into a local album. doInBackground registers the album if
 * needed, then downloadFromIndex lists the session and can first check that estimated thumbnail,
 * lightbox and video sizes fit in free space minus a reserve. It then downloads each item into a
 * dot-prefixed per-album, per-item directory, records it, and reports progress and free storage to
 * the wizard activity. Item URLs expire, so once the configured time has passed since the last
 * listing, the method lists the session again and recurses from the current index. The finally
 * block deletes the session unless the failure is the size warning. onPostExecute then offers to
 * retry without the space check, or shows the low-storage dialog, or clears caches, marks the
 * account migrated on first use and finishes.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.photos2.R;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.ImportWizardActivity;
import com.bravazo.picfolio.PickerSession;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportGooglePhotosAsyncTask extends CustomAsyncTask<Object, Void, PickerSession>
{
	private ImportWizardActivity m_activity;
	private Bravazo m_bravazo;
	private UserException m_exception = null;
	/**
	 * Time of the most recent session listing, which the expiry check measures from.
	 */
	private long mLastRefreshTime = 0;
	private String mSessionId;
	private String mAlbumId;
	/**
	 * These three sizes are set only when the up-front space check fails, and they feed the
	 * size-warning dialog text.
	 */
	private long mCheckHadFree = 0;
	private long mCheckRequired = 0;
	private long mCheckVideoRequired = 0;
	/**
	 * When false, the up-front space check is skipped; the retry started from the size-warning
	 * dialog passes false.
	 */
	private boolean mCheckSpace = false;
	private long mCheckImportCount = 0;
	/**
	 * Free bytes measured after the latest item; if StatFs fails before any measurement it stays
	 * 0, which makes the minimum-storage check below fail.
	 */
	private long mSpaceAvailable = 0;

	public ImportGooglePhotosAsyncTask(ImportWizardActivity activity, Bravazo bravazo, String session, String albumId, boolean checkSpace)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		mAlbumId = albumId;
		mSessionId = session;
		mCheckSpace = checkSpace;
	}

	@Override
	protected PickerSession doInBackground(Object... params)
	{
		try
		{
			if (!m_bravazo.hasImportedAlbum(m_activity, mAlbumId))
			{
				JSONObject jo = new JSONObject();
				jo.put("id", mAlbumId);
				// The title is the URL-decoded id, so an id of "My%20Trip" gets the title "My
				// Trip".
				jo.put("title", Uri.decode(mAlbumId));
				m_bravazo.addImportedAlbum(m_activity, jo);
			}

			if (isCancelled())
				return null;

			// Index 0 is the only start that runs the space check.
			downloadFromIndex(0);
		}
		catch (UserException uex)
		{
			m_exception = uex;
		}
		catch (Throwable ex)
		{
			Bravazo.log("Exception happened during StartPickerAsyncTask", ex);
			m_exception = new UserException(com.bravazo.picfolio.R.string.error_unexpected);
			m_exception.initCause(ex);
		}
		finally
		{
			try
			{
				// keep the session when the user may still continue despite the size warning
				if (m_exception == null || m_exception.getResourceText() != R.string.import_size_problem)
				{
					SnapImageOperations.deletePickerSession(m_activity, m_bravazo, mSessionId);
				}
			}
			catch (Throwable th)
			{
				// A cleanup failure is only logged and does not replace m_exception.
				Bravazo.log("", th);
			}
		}
		// The result is always null; the outcome is carried by m_exception.
		return null;
	}

	private void downloadFromIndex(int idx) throws UserException, JSONException
	{
		long nextUrlTime = System.currentTimeMillis();
		// Resetting the refresh time here starts a new expiry window with each listing, including
		// the listings made by recursive calls.
		mLastRefreshTime = nextUrlTime;

		SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
		JSONArray newArray = SnapImageOperations.listPickerSession(m_activity, m_bravazo, mSessionId);
		Bravazo.log("Dana - importing photos: " + newArray.length() + " from index: " + idx);

		SnapAlbum album = new SnapAlbum();
		album.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_IMPORTED);

		String path = SDKHelper.getDataDirectoryProperty(m_activity);
		String subdir = "." + mAlbumId + "/";
		File root = new File(path + SDKHelper.getStorageLocation(m_activity, true) + subdir);
		root.mkdirs();
		if (isCancelled())
			return;

		List<SnapImage> images = SnapImageOperations.fromJSON(m_activity, album, newArray, false);
		// Re-listings after expiry start at a non-zero index, so the space check runs at most once
		// per task.
		if (idx == 0 && mCheckSpace)
		{
			long imageCount = 0;
			long videoCount = 0;
			for (SnapImage image : images)
			{
				if (image.isVideo())
				{
					videoCount++;
				}
				else
					imageCount++;
			}
			mCheckImportCount = imageCount + videoCount;
			// For example, 10 images and 2 videos need 10 × (thumbnail estimate + lightbox
			// estimate) + 2 × video estimate bytes.
			long required = MigrationAsyncTask.estimatedThumbnailSize(m_activity) * imageCount + imageCount * MigrationAsyncTask.estimatedLightboxSize(m_activity) + MigrationAsyncTask.estimatedVideoSize(m_activity) * videoCount;
			File test = new File(root.getPath());
			StatFs testStats = new StatFs(test.getPath());
			long fs = testStats.getBlockSizeLong();
			long availableBlocks = testStats.getAvailableBlocksLong();
			long free = fs * availableBlocks;
			FirebaseCrashlytics.getInstance().setCustomKey("free_storage", free);
			// The reserve is kept back from free space: with 500 MB free and a 100 MB reserve, a
			// required 450 MB exceeds 400 MB and raises the size warning.
			if (required > free - MigrationAsyncTask.calculateReserve())
			{
				mCheckVideoRequired = videoCount * MigrationAsyncTask.estimatedVideoSize(m_activity);
				mCheckRequired = required;
				mCheckHadFree = free;
				Bravazo.log("Import of " + required + " will not fit in " + free + " leaving reserve " + MigrationAsyncTask.calculateReserve());
				throw new UserException(R.string.import_size_problem);
			}
		}

		int cnt = 0;
		for (SnapImage image : images)
		{
			// Items before idx were imported in an earlier pass; matching is by position in the
			// new listing.
			if (cnt < idx)
			{
				cnt++;
				continue;
			}
			// photo URLs expire, so list the session again and resume from this index
			long expired = System.currentTimeMillis() - RemoteConfig.number("photo_url_expire") * 60L * 1000;
			// With photo_url_expire set to 50, the window is 50 × 60 × 1000 = 3,000,000 ms after
			// the last listing.
			if (expired > mLastRefreshTime)
			{
				Bravazo.log("Dana - over expiration time, so redownloading selection");
				// The recursive call imports the rest from position cnt with fresh URLs, and the
				// break stops this pass from continuing with the old list; each expiry adds one
				// level of recursion.
				downloadFromIndex(cnt);
				break;
			}

			if (isCancelled())
				return;

			SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
			File photoRoot = new File(root.getAbsolutePath() + "/." + image.get("id") + "/");
			photoRoot.mkdirs();
			HttpHelpers.importGooglePhoto(m_activity, m_bravazo.getAccount(), this, photoRoot, image, false);
			if (image.get("video_url") != null)
			{
				if (isCancelled())
					return;
				// Items with a video_url get a second download into the same directory, with the
				// flag set to true.
				HttpHelpers.importGooglePhoto(m_activity, m_bravazo.getAccount(), this, photoRoot, image, true);
			}
			// Uses the raw JSON at the same position as the parsed image, so the two lists must
			// line up index by index.
			m_bravazo.addImportedPhoto(m_activity, mAlbumId, newArray.getJSONObject(cnt));
			cnt++;
			if (isCancelled())
				return;

			// cnt has already been incremented, so cnt - 1 is the index just imported.
			Bravazo.log("Dana - imported image " + (cnt - 1));
			File test = new File(path + SDKHelper.getStorageLocation(m_activity, true));
			// If StatFs throws, free stays -1 and is passed to updateStorage as -1, while
			// mSpaceAvailable keeps its earlier value.
			long free = -1;
			try
			{
				StatFs testStats = new StatFs(test.getPath());
				long fs = testStats.getBlockSizeLong();
				long availableBlocks = testStats.getAvailableBlocksLong();
				free = fs * availableBlocks;
				mSpaceAvailable = free;
			}
			catch (Throwable th)
			{
				Bravazo.log("", th);
			}
			m_activity.updateProgress(cnt, images.size());
			m_activity.updateStorage(free);
			// The minimum is configured in megabytes: 200 becomes 200 × 1024 × 1024 = 209,715,200
			// bytes. The check runs after an item is saved, so items already imported stay in
			// place.
			if (mSpaceAvailable < RemoteConfig.number("min_storage_allowed") * 1024L * 1024)
			{
				throw new UserException(R.string.import_storage_too_low);
			}
			if (isCancelled())
				return;
		}
	}

	@Override
	protected void onPostExecute(PickerSession result)
	{
		// Progress is stopped before the cancellation check, so a cancelled task still clears it.
		m_activity.stopProgress();
		if (isCancelled())
			return;

		// On low storage, OK clears the image caches and finishes with RESULT_OK, but the account
		// is not marked migrated.
		if (m_exception != null && m_exception.getResourceText() == R.string.import_storage_too_low)
		{
			String title = m_activity.getResources().getString(R.string.error_title);
			String detail = m_activity.getResources().getString(R.string.import_storage_too_low, SystemUtils.convertBytesToReadableSizeNoDecimals(mSpaceAvailable));

			MaterialDialog moreInfoDialog = new MaterialDialog.Builder(m_activity).title(title).content(detail).positiveText(com.bravazo.picfolio.R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					m_bravazo.clearImageListCache();
					m_bravazo.clearImageUrlCache();
					m_bravazo.clearImageCaches();
					m_activity.setResult(Activity.RESULT_OK);
					m_activity.finish();
				}
			}).canceledOnTouchOutside(false).cancelable(false).build();
			SharedConstants.roundCorners(moreInfoDialog);
			moreInfoDialog.show();
			return;
		}

		// Yes reruns the import on the kept session with the space check off; No deletes the
		// session in its own task and finishes the activity.
		if (m_exception != null && m_exception.getResourceText() == R.string.import_size_problem)
		{
			String title = m_activity.getResources().getString(R.string.import_google_photos);
			String detail = m_activity.getResources().getString(R.string.import_size_problem, SystemUtils.convertBytesToReadableSizeNoDecimals(mCheckRequired), SystemUtils.convertBytesToReadableSizeNoDecimals(mCheckHadFree));
			// The video note is added only when videos contributed to the estimate.
			if (mCheckVideoRequired > 0)
			{
				detail += "\n\n" + m_activity.getResources().getString(R.string.migration_videos, SystemUtils.convertBytesToReadableSizeNoDecimals(mCheckVideoRequired), "" + RemoteConfig.number("estimated_video_size_for_length"));
			}
			detail += "\n\n" + m_activity.getResources().getString(R.string.import_size_problem_continue);

			MaterialDialog moreInfoDialog = new MaterialDialog.Builder(m_activity).title(title).content(detail).positiveText(com.bravazo.picfolio.R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					new ImportGooglePhotosAsyncTask(m_activity, m_bravazo, mSessionId, mAlbumId, false).execute();
				}
			}).negativeText(com.bravazo.picfolio.R.string.dialog_no).onNegative(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					new DeleteImportSessionAsyncTask(m_activity, m_bravazo, mSessionId).execute();
					m_activity.finish();
				}
			}).negativeFocus(true).canceledOnTouchOutside(false).cancelable(false).build();
			SharedConstants.roundCorners(moreInfoDialog);
			moreInfoDialog.show();
			return;
		}

		// Reached on success and on any error other than the two handled above.
		m_bravazo.clearImageListCache();
		m_bravazo.clearImageUrlCache();
		m_bravazo.clearImageCaches();

		m_activity.setResult(Activity.RESULT_OK);
		// The flag is read before it is set below, so the final branch can still tell whether this
		// was the first picker import.
		boolean migratedToPicker = m_bravazo.getAccount().isMigratedToPicker();
		if (!migratedToPicker)
		{
			try
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
				SDKHelper.setSessionString(m_activity, "startingLocation", "root");
				Bravazo.log("Dana - setting account to migrated");
				Bravazo.INSTANCE.getAccount().setMigratedToPicker(true);
				// Rewrites the account file so that it holds only the current account, now flagged
				// as migrated.
				FileOutputStream fos = SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE);
				List<Account> accounts = new ArrayList<>();
				accounts.add(Bravazo.INSTANCE.getAccount());
				AccountFile.write(m_activity, pref, fos, accounts);
			}
			catch (Throwable th)
			{
				Bravazo.log("Dana -", th);
			}
		}

		if (m_exception != null)
		{
			// A message from PhotoUtils is shown first; otherwise checkException may handle the
			// error, and if it does not, a generic dialog is shown. The activity is not finished
			// on this path.
			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null)
			{
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(com.bravazo.picfolio.R.string.dialog_error), message);
			}
			else
			{
				if (!Constants.checkException(m_exception, m_activity, m_bravazo, false))
				{
					Constants.showOKDialog(m_activity, com.bravazo.picfolio.R.string.dialog_error, m_exception.getResourceText());
				}
			}
		}
		else
		{
			// On a first-time migration the activity finishes only after the completion dialog's
			// OK; otherwise it finishes at once.
			if (!migratedToPicker)
			{
				Constants.showOKDialog(m_activity, R.string.success, R.string.migration_complete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						m_activity.finish();
					}
				});
			}
			else
			{
				m_activity.finish();
			}
		}
	}
}
