/*
 * Saves each image of one album on a background thread, updating a progress dialog and ending with
 * either an error dialog or a review prompt. doInBackground takes a partial wake lock, and also a
 * Wi-Fi lock when the active network is Wi-Fi. It then logs in, retrying once after clearing the
 * stored session time if the session is reported invalid, and calls postLogin. A finally block
 * releases both locks. postLogin fetches the album's image list, turns it into SnapImage objects
 * and runs GetImageSaveAsyncTask's background work directly for each one, in order. Any failure is
 * stored in m_exception, which onPostExecute reads on the UI thread to pick the dialog.
 */
package com.bravazo.picfolio.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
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
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class SaveAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    /**
     * Album being saved; postLogin reads its "id" and "title" keys.
     */
    private	SnapAlbum m_album = null;

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; null there means
     * the save finished without error.
     */
    private	UserException	m_exception = null;
    private	Activity m_activity = null;
    private Bravazo m_bravazo = null;
    /**
     * 1-based number of the photo currently being saved, shown in the progress text; postLogin
     * resets it to 1 each time it runs.
     */
    private int m_count = 1;
    /**
     * Both locks are held only while doInBackground runs; the finally block releases them and sets
     * the fields back to null.
     */
    private	WifiManager.WifiLock    m_wifiLock = null;
    private	PowerManager.WakeLock   m_wakeLock = null;
    private MaterialDialog m_progress;
    /**
     * Created with mkdirs only when SDK_INT is below 29.
     */
    private File m_directory;

    /**
     * Always returns null; the outcome reaches onPostExecute only through m_exception. A failure
     * to get either lock is logged and swallowed, so the save still runs without the lock.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected Object doInBackground(final Object... arg) {
        try {
            if (isCancelled())
                return null;

            try {
                PowerManager pm = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
                if (!m_wakeLock.isHeld()) {
                    m_wakeLock.acquire();
                    Bravazo.log("acquired wake lock");
                }
                // obtain wifi locks
                if (m_wifiLock == null || !m_wifiLock.isHeld()) {
                    ConnectivityManager conMgr = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                    if (netInfo != null) {
                        int type = netInfo.getType();
                        try {
                            if (type == ConnectivityManager.TYPE_WIFI) {
                                WifiManager mgr = (WifiManager)m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                m_wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
                                if (!m_wifiLock.isHeld()) {
                                    m_wifiLock.acquire();
                                    Bravazo.log("acquired wifi lock");
                                }
                            }
                        }
                        catch (Throwable t2) {
                            Bravazo.log("unable to get wifi lock");
                        }
                    }
                }
            }
            catch (Throwable t) {
                Bravazo.log("unable to get wake lock");
            }

            try {
                // If login fails with error_invalidsession, the stored session time is deleted and
                // login is tried exactly once more; a second failure, or any other UserException,
                // propagates to the outer catch.
                SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
            }
            catch	(UserException ue1) {
                if (ue1.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(m_activity);
                    SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
                }
                else
                    throw ue1;
            }
            postLogin();
        }
        catch	(UserException	ue) {
            m_exception = ue;
        }
        catch	(Throwable	t) {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        }
        finally {
            // Running this in finally drops the locks on success, on a UserException and on any
            // other Throwable alike; a failure while releasing is only logged.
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
            catch (Throwable t3) {
                Bravazo.log("unable to release wifi lock");
            }
        }
        return null;
    }

    /**
     * UserException from getImages propagates unchanged; anything thrown inside the save loop is
     * rethrown as error_json.
     */
    private void postLogin() throws UserException{
        m_count = 1;
        if (android.os.Build.VERSION.SDK_INT < 29) {
            m_directory.mkdirs();
        }

        final JSONArray images = SnapImageOperations.getImages(m_activity, m_bravazo, m_bravazo.getAccount(), m_album);
        String id = (String) m_album.get("id");
        String title = (String) m_album.get("title");
        // Slashes are turned into spaces before the title is passed to each save, e.g. "A/B"
        // becomes "A B".
        title = title.replace("/", " ");

        final String albumTitle = title;
        List filesList = SnapImageOperations.fromJSON(m_activity, m_album, images, false);
        try {
            // Images are saved one after another on this worker thread, because doInBackground is
            // called directly instead of executing a new task; the next image starts only after
            // the previous call returns.
            for (int i = 0; i < filesList.size(); i++) {
                Bravazo.log("Alex - saving photo: " + i + " of " + filesList.size());
                // Dialog text has to be set on the UI thread. The runnable uses the count taken
                // when it is posted.
                final int count = m_count;
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        m_progress.setContent("Saving photo " + count + " of " + images.length()  + "...");
                    }
                });
                SnapImage snapImage = (SnapImage) filesList.get(i);
                new GetImageSaveAsyncTask(m_activity, m_bravazo, m_album, snapImage, "image", albumTitle).doInBackground();
                m_count++;
            }
        }
        catch (final Throwable t) {
            Bravazo.log("Alex -", t);
            throw new UserException(R.string.error_json, t);
        }
    }

    /**
     * progress must be non-null because postLogin updates it; directory is used only below API 29.
     */
    public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, File directory, MaterialDialog progress) {
        m_album = album;
        m_activity = activity;
        m_bravazo = bravazo;
        m_directory = directory;
        m_progress = progress;
    }

    @Override
    protected void onPostExecute(Object o) {
        ((IProgress)m_activity).stopProgress();
	    if (isCancelled()) {
	        return;
	    }

	    if (m_exception != null) {
            // A message built by PhotoUtils is preferred; when it returns null, the exception's
            // own resource text is shown instead.
            String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
            if (msg != null)
                SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg);
	        else
	            Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
	    }
	    else {
	        // On success, the review score and the TV flag are passed with the store constant to
	        // ReviewUtils.savePhotos.
	        if (!isCancelled()) {
                int score = ReviewUtils.score(m_activity);
                ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, score);
	        }
	    }
	};
}
