/*
 * Moves a set of images from one album to another on a background thread, then reloads the target
 * album's images. While it runs it holds a partial wake lock and, when the active network is
 * Wi-Fi, a Wi-Fi lock; the finally block releases both on every exit path. If a move fails with an
 * invalid session, it logs in once more and resumes from the image that failed. Failures are
 * stored in m_exception, and onPostExecute either shows them in a dialog or finishes the activity
 * with RESULT_OK.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

public class MoveAsyncTask extends CustomAsyncTask<Object, Void, Object> {

	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_original = null;
	private SmugAlbum m_target = null;
	private SmugImage[] m_images = null;
	private MaterialDialog m_progress = null;
	/**
	 * 1-based position of the image being moved. The progress text shows it, and the retry loop
	 * uses it to resume: if the third image fails, m_count is 3 and the loop restarts at index 2.
	 */
	private int m_count = 1;
	
	private UserException m_exception = null;

	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;
	
	public MoveAsyncTask(Activity activity, SmugMug smugmug, SmugAlbum original, SmugAlbum target, SmugImage[] images, MaterialDialog progress) {
		m_activity = activity;
		m_smugMug = smugmug;
		m_original = original;
		m_target = target;
		m_images = images;
		m_progress = progress;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (isCancelled())
				return null;

			try {
				PowerManager powerManager = (PowerManager) m_activity.getSystemService(Activity.POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen is off. The tag is
				// built from the class name.
				m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
				if (!m_wakeLock.isHeld()) {
					m_wakeLock.acquire();
					SmugMug.log("acquired wake lock");
				}
				if (m_wifiLock == null || !m_wifiLock.isHeld()) {
					// for WAN, dont need this
					ConnectivityManager connManager = (ConnectivityManager) m_activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
					NetworkInfo netinfo = connManager.getActiveNetworkInfo();
					// With no active network, no Wi-Fi lock is taken, and the login below is left
					// to fail on its own.
					if (netinfo == null) {
						
					}
					else if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
						try {
							WifiManager wifiManager = (WifiManager) m_activity.getSystemService(Activity.WIFI_SERVICE);
							// WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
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
				// Reset before the loop so the count starts at the first image.
				m_count = 1;
				for (SmugImage smugImage : m_images) {
					m_activity.runOnUiThread(new Runnable() {
						public void run() {
							m_progress.setMessage("Moving photo " + m_count + " of " + m_images.length + "...");
						}
					});
					SmugImageOperations.move(m_activity, m_smugMug, m_smugMug.getAccount().getSession(), m_original, (String)smugImage.get("id"), m_target);
					m_count++;
				}
				// Reached only after every move succeeded. It reloads the target album's image
				// list.
				m_smugMug.getImages(m_activity, m_target, 0, true, (String)m_target.get("URL"));
			}
			catch (UserException uex) {
				// On an invalid session a new login is made and the move continues from the image
				// that failed. Any other UserException goes to the outer handler.
				if (uex.getResourceText() == R.string.error_invalidsession) {
					// Clears the stored session time before the second login, and only this one
					// retry is made. A second invalid-session error goes to the outer handler.
					SDKHelper.deleteSessionTime(m_activity);
					SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
					for (int i = m_count - 1; i < m_images.length; i++) {
						SmugImage smugImage = m_images[i];
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
								m_progress.setMessage("Moving photo " + m_count + " of " + m_images.length + "...");
							}
						});
						SmugImageOperations.move(m_activity, m_smugMug, m_smugMug.getAccount().getSession(), m_original, (String)smugImage.get("id"), m_target);
						m_count++;
					}
					m_smugMug.getImages(m_activity, m_target, 0, true, (String)m_target.get("URL"));
				}
				else {
					throw uex;
				}
			}
		}
		catch (UserException uex) {
			m_exception = uex;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			// The original Throwable is logged, and the user sees only the generic
			// unexpected-error text.
			m_exception = new UserException(R.string.error_unexpected);
		}
		finally {
			// The locks are null when the task returns early on cancel, so the null checks skip
			// the release calls.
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

	@Override
	protected void onPostExecute(Object result) {
		((IProgress)m_activity).stopProgress();
		// A cancelled task shows nothing beyond stopping progress.
		if (isCancelled()) {
		}
		else if (m_exception != null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled()) {
			// Shows the refreshing message, then closes the activity with RESULT_OK so the caller
			// can react to the move.
			Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
}
