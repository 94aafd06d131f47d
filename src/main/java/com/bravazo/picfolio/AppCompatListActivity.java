package com.bravazo.picfolio;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * List screen on AppCompat: the list is the view with id R.id.list in the screen's layout.
 */
public class AppCompatListActivity extends AppCompatActivity
{
	public ListView getListView()
	{
		return (ListView) findViewById(R.id.list);
	}

	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}
}
