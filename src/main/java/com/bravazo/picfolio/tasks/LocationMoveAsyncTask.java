/*
 * Moves the app's files from one storage location to another on a background thread, then saves
 * the new location in the default preferences only if the whole move finished. doInBackground
 * holds a partial wake lock and sets the "piccancel" system property for the length of the move,
 * and a finally block undoes both. It walks the top-level entries with album progress and each
 * subfolder's files with image progress, and hands every item to move(). Any failure posts an
 * error dialog that finishes the activity itself, so onPostExecute only finishes the activity when
 * no failure was recorded.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.LocationMoveActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LocationMoveAsyncTask extends AsyncTask<Object, Void, Object> {
	private LocationMoveActivity m_activity = null;
	private String m_oldLocation;
	private String m_newLocation;
	/**
	 * Set by cancel() from another thread and polled before each entry, so a cancel takes effect
	 * only after the current file; files already moved stay at the new location while the saved
	 * setting keeps the old one.
	 */
	private volatile boolean m_cancel = false;
	/**
	 * Non-null once an error dialog has been posted; onPostExecute then leaves setting the result
	 * and finishing to that dialog's button.
	 */
	private Throwable m_exception = null;
	
	public LocationMoveAsyncTask(LocationMoveActivity activity, String oldLocation, String newLocation) {
		super();
		m_activity = activity;
		m_oldLocation = oldLocation;
		m_newLocation = newLocation;
	}

    public void cancel() {
    	m_cancel = true;
    }

    @Override
    protected Object doInBackground(Object... params) {
    	// An early cancel returns before the try block, so neither the wake lock nor the property
    	// is touched, and onPostExecute reports RESULT_CANCELED.
    	if (m_cancel)
    		return null;
    	PowerManager.WakeLock wakeLock = null;
    	boolean moved = false;
    	try {
	        PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
	        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "piccancelWakeLock");
	        if (wakeLock!= null && !wakeLock.isHeld()) {
	        	wakeLock.acquire();
	        	Bravazo.log("acquired wake lock");
	        }
    	} catch (Throwable t) {
    		Bravazo.log("unable to get wake lock", t);
    	}
    	try {
	        System.setProperty("piccancel", "true");
	        // The property is set and held for a second before any file is touched.
	        Thread.sleep(1000);
	        String oldPrefix = SDKHelper.getStorageLocationPrefix(m_oldLocation);
	        String newPrefix = SDKHelper.getStorageLocationPrefix(m_newLocation);
	        
	        // The parts are joined as plain strings with no separator added, so any separators
	        // must come from the location or the prefix.
	        File src = new File(m_oldLocation + oldPrefix + SDKHelper.getAppId() + "/files/");
	        File dst = new File(m_newLocation + newPrefix + SDKHelper.getAppId() + "/files/");
	        if (!dst.exists() && !dst.mkdirs()) {
                m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MaterialDialog md2 = new MaterialDialog.Builder(m_activity)
				                .title(R.string.title_error)
				                .content("Unable to create directories at new location.  Is the location read only?")
				                .positiveText(R.string.dialog_ok)
				                .positiveFocus(true)
				                .onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										m_activity.setResult(Activity.RESULT_CANCELED);
										m_activity.finish();
									}
				                })
				                .cancelable(false)
				                .build();
						md2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						md2.show();
					}
                });
	        	m_exception = new Throwable("Unable to create directories at new location.");
	        	return null;
	        }
	        int count = 1;
	        int totalCount = 0;
	        int imageCount = 0;
	        int imageTotalCount = 0;
	        // list() returns null for a missing or unreadable folder; the loop is then skipped,
	        // the move still counts as complete and the new location is saved.
	        String filelist[] = src.list();
	        if (filelist != null) {
		        totalCount = filelist.length;
		        for (String filename : filelist) {
		        	// Progress is reported before the cancel and skip checks, so skipped names
		        	// count too: with 3 entries the calls are 1/3, 2/3 and 3/3.
		        	m_activity.updateAlbumProgress(count++, totalCount);
		        	if (m_cancel)
		        		return null;
		        	// Entries with these names are never copied and stay at the old location.
		        	if (filename != null && (filename.startsWith("GPALBUMS") || filename.startsWith("GPIMAGES") || filename.startsWith("GPCONTACTLIST") || filename.equals("GPCONTACT_")))
		        		continue;
		            File srcFile = new File(src, filename);
		            File dstFile = new File(dst, filename);
		            // Only this first level of subfolder gets image progress; anything deeper is
		            // handled by move() recursing.
		            if (srcFile.isDirectory()) {
		            	dstFile.mkdirs();
		            	String filelist2[] = srcFile.list();
		            	if (filelist2 != null) {
			            	// The image counter restarts for each subfolder: a folder with 4 files
			            	// reports 1/4 through 4/4.
			            	imageTotalCount = filelist2.length;
			            	imageCount = 1;
			            	for (String filename2 : filelist2) {
			                	m_activity.updateImageProgress(imageCount++, imageTotalCount);
			                	if (m_cancel)
			                		return null;
			                	File srcFile2 = new File(srcFile, filename2);
			                	File dstFile2 = new File(dstFile, filename2);
			                	move(srcFile2, dstFile2);
			            	}
		            	}
		            	// File.delete() removes a folder only when it is empty, so a folder that
		            	// still holds a file not moved here stays in place; the result is ignored.
		            	srcFile.delete();
		            }
		            else
		            	move(srcFile, dstFile);
		        }
	        }
	        moved = true;
	        // A non-null result is what onPostExecute reads as success.
	        return new Object();
    	} catch (Throwable t) {
    		// Any error from move(), apart from a missing file, lands here and stops the whole
    		// move; the settings keep the old location.
    		m_exception = t;
            final Throwable error = t;
            m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MaterialDialog md2 = new MaterialDialog.Builder(m_activity)
			                .title(R.string.title_error)
			                .content("An error occurred during the move: " + error.getLocalizedMessage())
			                .positiveText(R.string.dialog_ok)
			                .positiveFocus(true)
			                .onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									m_activity.setResult(Activity.RESULT_CANCELED);
									m_activity.finish();
								}
			                })
			                .cancelable(false)
			                .build();
					md2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					md2.show();
				}
            });
    		Bravazo.log("Exception during move", t);
    	} finally {
	        // Runs on every exit after the start: success, cancel, error and failed mkdirs. The
	        // new location is saved only after a complete move.
	        if (moved) {
		        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_activity).edit();
		        editor.putString("storageLocation", m_newLocation);
		        SDKHelper.commit(editor);
	        }
	        System.getProperties().remove("piccancel");
	        if (wakeLock != null)
	        	wakeLock.release();
    	}
    	return null;
    }
    
    /**
     * Recursively moves one file or folder by copying and then deleting the source. Folders are
     * created at the destination, filled entry by entry and then deleted if empty.
     */
    public void move(File src, File des) throws Throwable {
    	try {
	        if (src.isDirectory()) {
	        	des.mkdirs();
	            String filelist[] = src.list();
	            if (filelist != null) {
		            for (String filename : filelist) {
		                File srcFile = new File(src, filename);
		                File dstFile = new File(des, filename);
		                move(srcFile, dstFile);
		            }
	            }
	            src.delete();
	        }
	        else if (! des.exists()) {
	            FileInputStream fis = new FileInputStream(src);
	            try {
		            FileOutputStream fos = new FileOutputStream(des);
		            try {
						byte []buf = new byte[8192];
						int len=0;
						// read() returns -1 at end of stream, which ends the loop.
						while ((len = fis.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
						fos.flush();
		            } finally {
						fos.close();
		            }
	            } finally {
					fis.close();
	            }
				// Reached only after both streams closed without error, so a failed copy never
				// loses the source.
				src.delete();		// delete source file.
	        }
    	}
    	catch (FileNotFoundException e) {
    		// A missing file is logged and skipped; its source is not deleted, and the move
    		// continues with the next entry.
    		Bravazo.log("Move exception: ", e);
    	}
	}

    @Override
    protected void onPostExecute(Object result) {
    	// A recorded failure means a dialog is already showing that will finish the activity.
    	if (m_exception != null)
    		return;
    	if (result != null)
    		m_activity.setResult(Activity.RESULT_OK);
    	else
    		m_activity.setResult(Activity.RESULT_CANCELED);
    	m_activity.finish();
    }
}
