/*
 * Clears the downloaded-files storage and recomputes the sync statistics. doInBackground deletes
 * the storage directory tree, recreates the empty directory, counts what remains and writes album,
 * thumbnail and photo counts and sizes to preferences keyed by the current user. Errors are only
 * printed. onPostExecute always stops the progress indicator and repopulates SyncStatsActivity.
 */
package com.bravazo.photos2.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.SyncStatsActivity;

import java.io.File;

public class DeleteDownloadsAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private SyncStatsActivity m_activity = null;

    public DeleteDownloadsAsyncTask(SyncStatsActivity activity) {
        m_activity = activity;
    }

    @Override
    protected Object doInBackground( Object... arg0) {
        try {
            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(m_activity);
            String location = SDKHelper.getDataDirectoryProperty(m_activity);
            File ad = new File(location + SDKHelper.getStorageLocation(m_activity));
            delete(ad);
            // delete removes the directory itself, so it is created again here.
            ad.mkdir();
            int albums = 0;
            // The album count is the number of entries directly in the directory; it stays 0 after
            // a full delete but can be higher if cancellation left entries behind.
            String names[] = ad.list();
            if (names != null && names.length != 0) {
                albums = names.length;
            }
            Counter counter = new Counter();
            // Counting still runs so the stored statistics match whatever files remain.
            count(ad, counter);
            // Statistic keys get the current user's name appended; with no user, for example, the
            // key is plain "SyncAlbums".
            String user = prefs.getString("currentUser", null);
            if (user == null) {
                user = "";
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SyncAlbums" + user, albums);
            editor.putInt("SyncThumbnails"+ user, counter.thumbnails);
            editor.putInt("SyncPrints"+ user, counter.photos);
            editor.putLong("SyncThumbSize"+ user, counter.thumbnailSizes);
            editor.putLong("SyncPrintSize"+ user, counter.photoSizes);
            SDKHelper.commit(editor);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        m_activity.stopProgress();
        m_activity.populate();
    }

    /**
     * Depth-first delete, contents before the directory; a cancellation returns early and leaves
     * the rest in place.
     */
    private void delete(File directory) {
        if (directory != null) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isCancelled()) {
                        return;
                    }
                    if (file.isDirectory()) {
                        delete(file);
                    } else {
                        Log.i("picfolio", "SyncService - Deleting file: " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
            directory.delete();
        }
    }

    /**
     * Running totals shared by every level of the recursive count.
     */
    class Counter {
        int thumbnails = 0;
        int photos = 0;
        long thumbnailSizes = 0;
        long photoSizes = 0;
    }
    /**
     * Walks the tree recursively and adds each file to the thumbnail or photo totals; a
     * cancellation stops it with partial totals.
     */
    private void count(File directory, Counter counter) {
        if (directory != null) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isCancelled()) {
                        return;
                    }
                    if (file.isDirectory()) {
                        count(file, counter);
                    } else {
                        // Thumbnail files carry "-Ti" in their name
                        if (file.getName().indexOf("-Ti") > 0) {
                            counter.thumbnails++;
                            counter.thumbnailSizes += file.length();
                        } else {
                            counter.photos++;
                            counter.photoSizes += file.length();
                        }
                    }
                }
            }
        }
    }
}
