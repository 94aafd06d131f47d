/*
 * Removes a stored account. doInBackground recursively deletes the user's directory under the data
 * directory, then rewrites the "userAccounts" preference without that user name. Errors are only
 * logged, and onPostExecute always stops the progress indicator and refreshes AccountsActivity,
 * whatever happened.
 */
package com.bravazo.photos2.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.photos2.AccountsActivity;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.operations.SmugMug;

import java.io.File;
import java.util.StringTokenizer;

public class DeleteAccountAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private AccountsActivity m_activity = null;
    private String m_user = null;

    public DeleteAccountAsyncTask(AccountsActivity activity, String user) {
        m_activity = activity;
        m_user = user;
    }

    @Override
    protected Object doInBackground( Object... arg0) {
        try {
            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(m_activity);
            String location = SDKHelper.getDataDirectoryProperty(m_activity);
            // The user name is URI-encoded before it is used as part of the directory name.
            File ad = new File(location + "photos2/files/USER_" + Uri.encode(m_user) + "/");
            delete(ad);
            // Rebuild the stored account list without the deleted user
            String list = prefs.getString("userAccounts", null);
            // With no stored list, only the files are removed.
            if (list != null) {
                SharedPreferences.Editor editor = prefs.edit();
                String newList = "";
                // StringTokenizer treats each of the characters <, & and > as a delimiter and
                // skips empty tokens; for example "a<&&>b<&&>c" with user b becomes "a<&&>c".
                StringTokenizer tokenizer = new StringTokenizer(list,"<&&>");
                while (tokenizer.hasMoreElements()) {
                    String name = tokenizer.nextToken();
                    if (!m_user.equals(name)) {
                        if (newList.equals("")) {
                            newList = name;
                        } else {
                            newList = newList + "<&&>" + name;
                        }
                    }
                }
                // Removing the only account stores an empty string rather than removing the key.
                editor.putString("userAccounts", newList);
                SDKHelper.commit(editor);
            }
        } catch (Throwable t) {
            SmugMug.log("", t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        m_activity.stopProgress();
        m_activity.refresh();
    }

    /**
     * Depth-first: contents are deleted before the directory, because File.delete only removes
     * empty directories. On cancellation it returns early, leaving the rest of the tree and the
     * directory in place.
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
}
