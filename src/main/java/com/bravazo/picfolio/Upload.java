/*
 * Builds the on-disk location for an uploaded or captured image. The directory is the data
 * directory property followed directly by the storage sub-location, and it is created if missing.
 * getURI wraps the default "upload.jpg" file as a file Uri.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

public class Upload {
    /**
     * Request code for the image capture result.
     */
    public static final int IMAGE_CAPTURE = 542;

    public static File getFile(Context context) {
        return getFile(context, "upload.jpg");
    }

    public static File getFile(Context context, String filename) {
        PreferenceManager.getDefaultSharedPreferences(context);
        String location = SDKHelper.getDataDirectoryProperty(context);
        String subLocation = SDKHelper.getStorageLocation(context, false);
        // The two strings are joined with no separator added, so any slash has to come from the
        // values themselves. The File is returned whether or not mkdirs succeeds, and the file
        // itself is not created.
        File dir = new File(location + subLocation);
        dir.mkdirs();
        File result = new File(dir, filename);
        return result;
    }

    public static Uri getURI(Activity activity) {
        return Uri.fromFile(Upload.getFile(activity));
    }
}
