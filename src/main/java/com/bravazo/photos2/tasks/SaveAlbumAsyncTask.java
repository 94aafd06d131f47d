/*
 * Downloads every image of an album into a local directory on a background thread. Each file is
 * named by its image id: a video is saved as .mp4 from its Video320URL, and any other image as
 * .jpg from its URL. Locking and error capture work as in the move task: a partial wake lock, a
 * Wi-Fi lock only on Wi-Fi, both released in finally, and failures stored in m_exception. After an
 * invalid session, it logs in again and postLogin starts over from the first image. A successful
 * run leaves the UI as it is apart from stopping progress.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IMediaScanner;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object> {

	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private MaterialDialog m_progress = null;
	private File m_directory = null;
	/**
	 * 1-based number of the file being saved. postLogin resets it, so a retry after an invalid
	 * session counts from 1 again.
	 */
	private int m_count = 1;
	
	private UserException m_exception = null;

	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;
	
	public SaveAlbumAsyncTask(Activity activity, SmugMug smugmug, SmugAlbum album, File directory, MaterialDialog progress) {
		m_album = album;
		m_activity = activity;
		m_smugMug = smugmug;
		m_directory = directory;
		m_progress = progress;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (isCancelled())
				return null;

			try {
				PowerManager powerManager = (PowerManager) m_activity.getSystemService(Activity.POWER_SERVICE);
				m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
				if (!m_wakeLock.isHeld()) {
					m_wakeLock.acquire();
					SmugMug.log("acquired wake lock");
				}
				if (m_wifiLock == null || !m_wifiLock.isHeld()) {
					// for WAN, dont need this
					ConnectivityManager connManager = (ConnectivityManager) m_activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
					NetworkInfo netinfo = connManager.getActiveNetworkInfo();
					if (netinfo == null) {
						
					}
					else if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
						try {
							WifiManager wifiManager = (WifiManager) m_activity.getSystemService(Activity.WIFI_SERVICE);
							m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
							if (!m_wifiLock.isHeld()) {
								m_wifiLock.acquire();
								SmugMug.log("acquired wifi lock");
							}
						}
						catch (Throwable t) {
							SmugMug.log("unable to get wifi lock");
						}
					}
				}
			}
			catch (Throwable t) {
				SmugMug.log("unable to get wake lock");
			}

	        try {
				SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
				postLogin();
			}
	        catch (UserException uex) {
				// The retry reruns postLogin from the start, so files saved before the session
				// expired are downloaded again.
				if (uex.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(m_activity);
					SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
					postLogin();
				}
				else
					throw uex;
	        }
		}
		catch (UserException uex) {
			m_exception = uex;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		finally {
			try {
				if (m_wakeLock != null) {
					m_wakeLock.release();
					m_wakeLock = null;
				}
				if (m_wifiLock != null) {
					m_wifiLock.release();
					m_wifiLock = null;
				}
			}
			catch (Throwable t) {
				SmugMug.log("unable to release wifi lock");
			}
		}
		return null;
	}

	private void postLogin() throws UserException {
		m_count = 1;
		// Creates any missing parent directories. Its return value is ignored, so a failure shows
		// up later when a file is written.
		m_directory.mkdirs();
		JSONArray images = SmugImageOperations.getImages(m_activity, m_smugMug, m_smugMug.getAccount(), m_album, null, 0, true);
		try {
			for (int i = 0; i < images.length(); i++) {
				// Final copies let the UI runnable show this iteration's number even if it runs
				// after m_count has advanced. On the third pass, count is 3 and the text reads
				// "Saving photo 3 of N".
				final JSONArray finalImages = images;
				final int count = m_count;
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						m_progress.setMessage("Saving photo " + count + " of " + finalImages.length() + "...");
					}
				});
				JSONObject image = images.getJSONObject(i);
				// A key that is present but holds JSON null counts as absent, so that image is
				// saved as a .jpg from its URL.
				if (image.has("Video320URL") && !image.isNull("Video320URL")) {
					File file = new File(m_directory, image.get("id") + ".mp4");
					SmugMug.downloadBitmap(m_activity, this, m_smugMug.getAccount(), file, image.getString("Video320URL"));
					// Below API 19, a media-mounted broadcast for the folder is sent. From API 19
					// on, only the IMediaScanner call below runs, and only if the activity
					// implements it.
					if (SDKHelper.VERSION < 19)
						m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getParentFile())));
					if (m_activity instanceof IMediaScanner)
						((IMediaScanner)m_activity).scan(file.getAbsolutePath());
				}
				else {
					File file = new File(m_directory, image.get("id") + ".jpg");
					SmugMug.downloadBitmap(m_activity, this, m_smugMug.getAccount(), file, image.getString("URL"));
					if (SDKHelper.VERSION < 19)
						m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getParentFile())));
					if (m_activity instanceof IMediaScanner)
						((IMediaScanner)m_activity).scan(file.getAbsolutePath());
				}
				m_count++;
			}
		} catch (JSONException e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		((IProgress)m_activity).stopProgress();
		// Both a cancelled run and a successful one end here, with only the progress stopped.
		if (isCancelled()) {
		}
		else if (m_exception != null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled()) {
		}
	}
}
