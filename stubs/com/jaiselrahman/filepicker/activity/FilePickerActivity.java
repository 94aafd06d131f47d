// Stands in for jaiselrahman FilePicker's FilePickerActivity (not served).
package com.jaiselrahman.filepicker.activity;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaiselrahman.filepicker.model.MediaFile;

import java.util.ArrayList;

/**
 * Lists the audio files of MediaStore to pick several of; "Done" returns them as the
 * parcelable list extra MEDIA_FILES.
 */
public class FilePickerActivity extends ListActivity {
	public static final String MEDIA_FILES = "MEDIA_FILES";

	private final ArrayList<MediaFile> mFiles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> names = new ArrayList<>();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try (Cursor c = getContentResolver().query(collection,
				new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME},
				null, null, MediaStore.Audio.Media.DISPLAY_NAME)) {
			while (c != null && c.moveToNext()) {
				mFiles.add(new MediaFile(ContentUris.withAppendedId(collection, c.getLong(0)), c.getString(1)));
				names.add(c.getString(1));
			}
		}
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);
		ArrayList<MediaFile> picked = new ArrayList<>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < mFiles.size(); i++)
			if (checked.get(i))
				picked.add(mFiles.get(i));
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MEDIA_FILES, picked));
		finish();
		return true;
	}
}
