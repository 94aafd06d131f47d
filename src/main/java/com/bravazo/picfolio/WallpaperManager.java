package com.bravazo.picfolio;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.SetWallpaperAsyncTask;

/**
 * Sets a photo as the home-screen wallpaper. SetWallpaperAsyncTask fetches the full image through
 * Bravazo and hands it to android.app.WallpaperManager; the returned progress dialog is closed by
 * the activity's stopProgress when it is done.
 */
public class WallpaperManager {

	public static MaterialDialog setWallpaper(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.loading), true, false);
		String url = image.getURLForType(activity, (String) album.get("URL"), SnapImage.TYPE_IMAGE);
		image.put(SnapImage.PROP_TYPE, SnapImage.TYPE_IMAGE); // the task takes its size label from the image's "Type"
		new SetWallpaperAsyncTask(activity, bravazo, album, image, url).execute();
		return progress;
	}
}
