/*
 * Static helpers behind image and album menu actions. The comment, info, save and send methods
 * each show a modal progress dialog, start the matching async task and return the dialog, so the
 * caller keeps it. move starts MoveActivity for a result. delete and deleteMultiple first show a
 * yes/no dialog; on yes they show a progress dialog, pass it to the activity through
 * IProgress.setProgress and start the delete task. The activity given to those two must therefore
 * implement IProgress, or the cast throws ClassCastException.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.DeleteAsyncTask;
import com.bravazo.picfolio.tasks.DeletePhotosAsyncTask;
import com.bravazo.picfolio.tasks.GetImageSaveAsyncTask;
import com.bravazo.picfolio.tasks.GetImageSendAsyncTask;
import com.bravazo.picfolio.tasks.GetImagesSendAsyncTask;
import com.bravazo.picfolio.tasks.SendImageUrlTask;
import com.bravazo.picfolio.tasks.ShowImageCommentsAsyncTask;
import com.bravazo.picfolio.tasks.ShowImageEXIFAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;

public class ImageContextMenu {
	public static MaterialDialog showImageComments(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final SnapImage mImage) {
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		ShowImageCommentsAsyncTask task = new ShowImageCommentsAsyncTask(activity, mAlbum, mBravazo, mImage);
		// The dialog is already shown when the task starts, and it is not passed to the task.
		task.execute();
		return progressDialog;
	}
	
	public static MaterialDialog showAlbumComments(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum) {
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		// Album comments reuse the image comments task with a null image.
		ShowImageCommentsAsyncTask task = new ShowImageCommentsAsyncTask(activity, mAlbum, mBravazo, null);
		task.execute();
        return progressDialog;
	}
	
	public static MaterialDialog showImageInfo(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final SnapImage mImage) {
        final MaterialDialog	progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name),
				activity.getResources().getString(R.string.loading), true, false);
		// The image's "id" entry is cast to String. A non-string value throws ClassCastException
		// here, and null is passed on.
		String key = (String) mImage.get("id");
		ShowImageEXIFAsyncTask task = new ShowImageEXIFAsyncTask(activity, mBravazo, mAlbum, mImage, key);
		task.execute();
        return progressDialog;
	}
	
	public static MaterialDialog saveImage(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final SnapImage mImage) {
        final MaterialDialog	progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name),
        		activity.getResources().getString(R.string.savingtext), true, false);
		GetImageSaveAsyncTask task = new GetImageSaveAsyncTask(activity, mBravazo, mAlbum, mImage, "image");
		task.execute();
        return progressDialog;
	}
	
	public static MaterialDialog sendImage(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final SnapImage mImage) {
        MaterialDialog	progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), 
        		activity.getResources().getString(R.string.loading), true, false);
		GetImageSendAsyncTask task = new GetImageSendAsyncTask(activity, mBravazo, mAlbum, mImage, "image");
		task.execute();
        return progressDialog;
	}
	
	public static MaterialDialog sendImages(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final List<SnapImage> mImages) {
        MaterialDialog	progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), 
        		activity.getResources().getString(R.string.loading), true, false);
		GetImagesSendAsyncTask task = new GetImagesSendAsyncTask(activity, mBravazo, mAlbum, mImages, "image");
		task.execute();
        return progressDialog;
	}
	
	public static MaterialDialog sendImageURL(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final SnapImage mImage) {
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), 
        		activity.getResources().getString(R.string.menu_send), true, false);
        SendImageUrlTask task = new SendImageUrlTask(activity, mBravazo, mAlbum, mImage);
        task.execute();
        return progressDialog;
	}

	public static void move(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final List<SnapImage> mImages) {
        Intent intent = new Intent();
 	    intent.setClass(activity, MoveActivity.class);
 	    intent.putExtra("account", mBravazo.getAccount());
 	    intent.putExtra("album", mAlbum);
 	    // toArray yields an Object[], so the extra is stored as a serializable array and each
 	    // image must itself be serializable.
 	    Object[] result = mImages.toArray(); 
 	    intent.putExtra("image", result);
 		// Request code 204 lets the calling activity's onActivityResult tell this result apart
 		// from others.
 		activity.startActivityForResult(intent, 204);
	}
	
	public static void delete(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final String mKey, final SnapImage mImage) {
		int title = R.string.menu_delete;
		int content =  R.string.message_areyousure;
		// A local image switches both title and message to the photos2 resources. A null image
		// keeps the default menu_delete texts.
		if (mImage != null && PhotoUtils.isLocal(mImage.m_data)) {
			title =  com.bravazo.photos2.R.string.action_delete;
			content =  com.bravazo.photos2.R.string.delete_areyousure;
		}
		
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
		.title(title)
		.content(content)
		.positiveText(R.string.dialog_yes)
		.positiveFocus(true)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
				MaterialDialog progressDialog = null; 
				String title = activity.getResources().getString(R.string.app_name);
				if (mKey == null) {
					String content = activity.getResources().getString(R.string.deleting);
					progressDialog = MyProgressDialog.show(activity, title, content, true, false);
				} else {
					String content = activity.getResources().getString(R.string.deleting);
					progressDialog = MyProgressDialog.show(activity, title, content, true, false);
				}
				((IProgress)activity).setProgress(progressDialog);
				// mKey and mImage go to the task as given, and either may be null.
				DeleteAsyncTask task = new DeleteAsyncTask(activity, mBravazo, mAlbum, mKey, mImage);
				task.execute();
			}
		})
		.negativeText(R.string.dialog_no)
		.build();
		// The rounded background is applied to the built dialog's window before it is shown.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}
	
	public static void deleteMultiple(final Activity activity, final Bravazo mBravazo, final SnapAlbum mAlbum, final List<SnapImage> mImages) {
		// Every "#" in the message becomes the list size, so three images give "3" in its place.
		// The list must not be null.
		String content =  activity.getResources().getString(R.string.message_areyousure).replace("#", "" + mImages.size());
		int title = R.string.menu_delete;
		// Only the first image decides whether the local texts are used, so a mixed list follows
		// its first entry. An empty list keeps the default title and shows a count of 0.
		if (mImages.size() > 0) {
			SnapImage image = mImages.get(0);
			if (PhotoUtils.isLocal(image.m_data)) {
				content = activity.getResources().getString(com.bravazo.photos2.R.string.delete_areyousure);
				title =  com.bravazo.photos2.R.string.action_delete;
			}
		}

		MaterialDialog dialog = new MaterialDialog.Builder(activity)
		.title(title)
		.content(content)
		.positiveText(R.string.dialog_yes)
		.positiveFocus(true)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
				String title = activity.getResources().getString(R.string.app_name);
				String content = activity.getResources().getString(R.string.deleting);
				MaterialDialog progressDialog = MyProgressDialog.show(activity, title, content, true, false);
				((IProgress)activity).setProgress(progressDialog);
				// Unlike DeleteAsyncTask, this task also receives the progress dialog.
				DeletePhotosAsyncTask task = new DeletePhotosAsyncTask(activity, mBravazo, mAlbum, mImages, progressDialog);
				task.execute();
			}
		})
		.negativeText(R.string.dialog_no)
		.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}
}
