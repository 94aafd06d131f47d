/*
 * Starts image and album actions. Each view, save or send method shows a progress dialog through
 * MyProgressDialog, starts the matching async task and returns the dialog to the caller without
 * dismissing it. Both delete methods first ask for confirmation, and only after "yes" do they
 * create the dialog and hand it to the activity through IProgress. That activity must therefore
 * implement IProgress, or the cast throws ClassCastException. move starts MoveActivity for a
 * result instead.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.tasks.DeleteAsyncTask;
import com.bravazo.photos2.tasks.DeletePhotosAsyncTask;
import com.bravazo.photos2.tasks.GetImageSaveAsyncTask;
import com.bravazo.photos2.tasks.GetImageSendAsyncTask;
import com.bravazo.photos2.tasks.GetImagesSendAsyncTask;
import com.bravazo.photos2.tasks.SendImageUrlTask;
import com.bravazo.photos2.tasks.ShowImageCommentsAsyncTask;
import com.bravazo.photos2.tasks.ShowImageEXIFAsyncTask;
import com.bravazo.photos2.tasks.ShowImageStatsAsyncTask;

import java.util.List;

public class ImageContextMenu
	{
	/**
	 * Loads comments for one image; showAlbumComments runs the same task type with a null image.
	 */
	public static MaterialDialog showImageComments(final Activity activity, SmugMug smugmug, SmugAlbum album, SmugImage image)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String lc = activity.getResources().getString(R.string.loadcomments);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, lc, true, false);
		new ShowImageCommentsAsyncTask(activity, album, smugmug, image).execute();
		return progressDialog;
		}

	public static MaterialDialog showAlbumComments(final Activity activity, SmugMug smugmug, SmugAlbum album)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String lc = activity.getResources().getString(R.string.loadcomments);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, lc, true, false);
		new ShowImageCommentsAsyncTask(activity, album, smugmug, null).execute();
		return progressDialog;
		}

		
	/**
	 * The boolean false marks an image request, where showAlbumStats passes true. Month and year
	 * pass straight to the task, and the "id" entry must be a String or the cast throws.
	 */
	public static MaterialDialog showImageStats(final Activity activity, SmugMug smugmug, SmugImage image, int month, int year)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String stats = activity.getResources().getString(R.string.loadinginfo);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, stats, true, false);
		String id = (String) ((image).get("id"));
		new ShowImageStatsAsyncTask(activity, false, smugmug, id, month, year).execute();
		return progressDialog;
		}

	public static MaterialDialog showAlbumStats(final Activity activity, SmugMug smugmug, SmugAlbum album, int month, int year)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String stats = activity.getResources().getString(R.string.loadinginfo);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, stats, true, false);
		String id = (String) ((album).get("id"));
		new ShowImageStatsAsyncTask(activity, true, smugmug, id, month, year).execute();
		return progressDialog;
		}

	/**
	 * Passes both the image and its "id" value to the EXIF task.
	 */
	public static MaterialDialog showImageInfo(final Activity activity, SmugMug smugmug, SmugAlbum album, SmugImage image)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String stats = activity.getResources().getString(R.string.loadinginfo);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, stats, true, false);
		String id = (String) ((image).get("id"));
		new ShowImageEXIFAsyncTask(activity, smugmug, album, image, id).execute();
		return progressDialog;
		}

	public static MaterialDialog saveImage(final Activity activity, SmugMug smugmug, SmugAlbum album, SmugImage image)
		{
		String title = activity.getResources().getString(R.string.saving);
		String text = activity.getResources().getString(R.string.savingtext);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, title, text, true, false);
		new GetImageSaveAsyncTask(activity, smugmug, album, image, "image").execute();
		return progressDialog;
		}

	public static MaterialDialog sendImage(final Activity activity, SmugMug smugmug, SmugAlbum album, SmugImage image)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String lc = activity.getResources().getString(R.string.loadphoto);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, lc, true, false);
		new GetImageSendAsyncTask(activity, smugmug, album, image, "image").execute();
		return progressDialog;
		}

	/**
	 * List variant of sendImage, running one task for all the images.
	 */
	public static MaterialDialog sendImages(final Activity activity, SmugMug smugmug, SmugAlbum album, List<SmugImage> images)
		{
		String loading = activity.getResources().getString(R.string.thumb_loading);
		String lc = activity.getResources().getString(R.string.loadphoto);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, lc, true, false);
		new GetImagesSendAsyncTask(activity, smugmug, album, images, "image").execute();
		return progressDialog;
		}

	/**
	 * Here menu_send is the dialog message and the loading text is its title.
	 */
	public static MaterialDialog sendImageURL(final Activity activity, SmugMug smugmug, SmugAlbum album, SmugImage image)
		{
		String lc = activity.getResources().getString(R.string.menu_send);
		String loading = activity.getResources().getString(R.string.thumb_loading);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, lc, true, false);
		new SendImageUrlTask(activity, smugmug, album, image).execute();
		return progressDialog;
		}

	/**
	 * The list goes into the intent as an Object array. The result comes back under request code
	 * 204, distinct from IAPUtils.REQUEST_CODE 1975.
	 */
	public static void move(final Activity activity, SmugMug smugmug, SmugAlbum album, List<SmugImage> image)
		{
		Intent intent = new Intent();
		intent.setClass(activity, MoveActivity.class);
		intent.putExtra("account", smugmug.getAccount());
		intent.putExtra("album", album);
		intent.putExtra("image", image.toArray());
		activity.startActivityForResult(intent, 204);
		}

	/**
	 * image is an id or null; null picks the album wording and a non-null id the photo wording.
	 * Nothing is shown or started unless the user taps yes.
	 */
	public static void delete(final Activity activity, final SmugMug smugmug, final SmugAlbum album, final String image)
		{
		int ays = R.string.message_areyousurealbum;
		if (image != null)
			ays = R.string.message_areyousurephoto;

		new AlertDialogWrapper.Builder(activity)
			.setTitle(R.string.menu_delete)
				.setMessage(ays)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						String deleting = activity.getResources().getString(R.string.deleting);

						MaterialDialog progressDialog;
						if (image == null)
							{
							String lc = activity.getResources().getString(R.string.deleteset);
							progressDialog = MyProgressDialog.show(activity, deleting, lc, true, false);
							}
						else
							{
							String lc = activity.getResources().getString(R.string.deletephoto);
							progressDialog = MyProgressDialog.show(activity, deleting, lc, true, false);
							}
					    ((IProgress)activity).setProgress(progressDialog);
						new DeleteAsyncTask(activity, smugmug, album, image).execute();
						}
					}).setNegativeButton(R.string.dialog_no, null).show();
		}

	/**
	 * Confirms with the image count, then runs one DeletePhotosAsyncTask, which also receives the
	 * progress dialog directly.
	 */
	public static void deleteMultiple(final Activity activity, final SmugMug smugmug, final SmugAlbum album, final List<SmugImage> images)
		{
		String message = activity.getResources().getString(R.string.message_areyousurephotos);
		// Every "#" in the text becomes the count, so three images give "3".
		message = message.replace("#", "" + images.size());
		new AlertDialogWrapper.Builder(activity)
			.setTitle(R.string.menu_delete)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						String deleting = activity.getResources().getString(R.string.deleting);
						String lc = activity.getResources().getString(R.string.deletephotos);
						MaterialDialog progressDialog = MyProgressDialog.show(activity, deleting, lc, true, false);
					    ((IProgress)activity).setProgress(progressDialog);
					    new DeletePhotosAsyncTask(activity, smugmug, album, images, progressDialog).execute();
						}
					}).setNegativeButton(R.string.dialog_no, null).show();
		}

	}
