/*
 * Moves a batch of images from one album to another on a background thread, then reloads the
 * target album's image list. While it works, doInBackground holds a partial wake lock, plus a
 * Wi-Fi lock when the active network is Wi-Fi, and releases both in its finally block. The loop
 * posts "Moving photo n of m" to the caller's dialog through runOnUiThread, using the shared
 * counter m_count. Any failure is stored in m_exception and shown by onPostExecute. On success,
 * onPostExecute finishes the activity with RESULT_OK, and it casts the activity to IProgress to
 * stop the progress display.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class MoveAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	/**
	 * Written by doInBackground and read by onPostExecute; it stays null only when every move and
	 * the reload succeeded.
	 */
	private UserException m_exception = null;
	private Activity m_activity = null;
	private SnapAlbum m_original;
	private SnapAlbum m_target;
	private SnapImage[] m_images;
	private MaterialDialog m_progress;
	private Bravazo m_bravazo;
	/**
	 * 1-based number of the photo being moved, which is also where the session retry resumes: if
	 * photo 3 of 5 fails, m_count is 3 and the retry starts at index 2.
	 */
	private int m_count = 1;

	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;
	
  public MoveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum original, SnapAlbum target, SnapImage[] image, MaterialDialog progress)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_original = original;
		m_target = target;
		m_images = image;
		m_progress = progress;
	}
  
  @Override
  protected Object doInBackground(Object...params)
  {
		try
		{
			if (isCancelled())
				return null;
			try
			{
				// Any failure while taking a lock is logged and swallowed, so the moves still run
				// without the lock.
				PowerManager pm = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName()+"WakeLock");
				if (!m_wakeLock.isHeld())
				{
					m_wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}
				// A Wi-Fi lock is taken only on Wi-Fi; on mobile data or with no active network
				// m_wifiLock stays null and the release step skips it.
				if (m_wifiLock == null || !m_wifiLock.isHeld())
				{
					ConnectivityManager connManager = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = connManager.getActiveNetworkInfo();
					if (info != null)
					{
						int type = info.getType();
						try
						{
							if (type == ConnectivityManager.TYPE_WIFI)
							{
								m_wifiLock = ((WifiManager)m_activity.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, this.getClass().getName()+"WifiLock");
								if (!m_wifiLock.isHeld())
								{
									m_wifiLock.acquire();
									Bravazo.log("acquired wifi lock");
								}
							}
						}
						catch (Throwable t)
						{
							Bravazo.log("unable to get wifi lock");
						}
					}
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("unable to get wake lock");
			}

			try
			{
				SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
				m_count = 1;
				for (SnapImage image: m_images)
				{
					// The runnable reads m_count when it runs on the UI thread, not when it is
					// posted.
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							m_progress.setContent("Moving photo " + m_count + " of " + m_images.length + "...");
						}
					});
					SnapImageOperations.move(m_activity, m_bravazo, m_bravazo.getAccount().getSession(), m_original, (String)image.get("id"), m_target);
					m_count++;
				}
				// Reloads the target album's images from its stored URL after the last move.
				m_bravazo.getImages(m_activity, m_target, 0, true, (String)m_target.get("URL"));
			}
			catch (UserException x)
			{
				// An invalid session clears the stored session time, logs in again and continues
				// the batch from the photo that failed, keeping the counter. Any other UserException
				// goes to the outer handler.
				if (x.getResourceText() == R.string.error_invalidsession)
				{
					SDKHelper.deleteSessionTime(m_activity);
					SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
					// m_count - 1 turns the 1-based counter into the array index of the photo that
					// failed, so photos already moved are not sent again; a second failure here
					// reaches the outer handlers.
					for (int i = m_count - 1; i < m_images.length; i++)
					{
						SnapImage image = m_images[i];
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								m_progress.setContent("Moving photo " + m_count + " of " + m_images.length + "...");
							}
						});
						SnapImageOperations.move(m_activity, m_bravazo, m_bravazo.getAccount().getSession(), m_original, (String)image.get("id"), m_target);
						m_count++;
					}
					m_bravazo.getImages(m_activity, m_target, 0, true, (String)m_target.get("URL"));
				}
				else
					throw x;
			}
		}
		catch (UserException x)
		{
			m_exception = x;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			// Wraps any non-UserException in the generic unexpected-error UserException and keeps
			// the original as its cause.
			m_exception = new UserException(R.string.error_unexpected);
	    m_exception.initCause(t);
		}
		finally
		{
			// Runs on success, failure and early cancel alike, and nulls each lock field after
			// releasing it.
			try
			{
				if (m_wakeLock != null)
				{
					m_wakeLock.release();
					m_wakeLock = null;
				}
				if (m_wifiLock != null)
				{
					m_wifiLock.release();
					m_wifiLock = null;
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("unable to release wifi lock");
			}
		}
		return null;
  }
  
  
  @Override
  protected void onPostExecute(Object result)
  {
  	((IProgress)m_activity).stopProgress();

  	if (isCancelled())
  		return;
  	
  	if (m_exception != null)
  	{
  		// A message derived from the exception is preferred; when there is none, the dialog falls
  		// back to the exception's resource text.
  		String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
  		if (message != null)
  		{
    		SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
  		}
  		else
  		{
  			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
  		}
  	}
  	else
  	{
  		if (!this.isCancelled())
  		{
    		// On success it shows the refreshing notice, returns RESULT_OK to the caller and
    		// closes the activity.
    		Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
  			m_activity.setResult(Activity.RESULT_OK);
  			m_activity.finish();
  		}
  	}
  }
}
