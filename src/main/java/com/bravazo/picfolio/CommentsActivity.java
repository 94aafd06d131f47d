/*
 * Reads the comments array and the account from the starting intent, builds a comment adapter
 * against that account's service instance, and closes on the up arrow.
 */
package com.bravazo.picfolio;

import android.os.Bundle;
import android.view.MenuItem;

import com.bravazo.picfolio.adapters.CommentAdapter;
import com.bravazo.picfolio.databinding.ListviewBinding;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;

/**
 * Lists the comments that ShowImageCommentsAsyncTask loaded (extra "comments"), for the account
 * in the "account" extra.
 */
public class CommentsActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListviewBinding binding = ListviewBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		SDKHelper.homeUp(this);
		setTitle(R.string.comments_title);

		// The extra must hold an Object array; any other serialized type throws ClassCastException
		// here.
		Object[] comments = (Object[]) getIntent().getSerializableExtra("comments");
		Account account = (Account) getIntent().getSerializableExtra("account");
		binding.listview.setAdapter(new CommentAdapter(this, Bravazo.getInstance(this, account), comments));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// android.R.id.home is the id that the action bar's up arrow reports.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
