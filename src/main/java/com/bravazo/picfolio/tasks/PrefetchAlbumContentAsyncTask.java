/*
 * Prefetches image lists for albums that have not been loaded yet, first the year albums and then
 * the service's root albums. doInBackground counts attempts in the default preferences and gives
 * up from the fifth attempt on. After each fetched album it calls avoid429, which sleeps when the
 * request rate gets too high. Progress, running and cancel state live in public static fields that
 * other code can read or set while the walk runs, and the finally block resets them. A static
 * four-thread pool, which restart can replace, is also kept here.
 */
package com.bravazo.picfolio.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PrefetchAlbumContentAsyncTask extends AsyncTask<Object,Void,SnapImage[]>
{
	/**
	 * mAlbumsCount is the total of both album lists and mProgressCount the albums visited so far;
	 * both are zeroed when a run ends.
	 */
	public static int mAlbumsCount = 0;
	public static int mProgressCount = 0;

	Context mContext = null;
	Bravazo mBravazo = null;

	public static boolean RUNNING = false;
	public static boolean mLoadNonRecent = true;
	/**
	 * Set to true to stop the walk before the next album; the constructor clears it and every run
	 * sets it again when it ends.
	 */
	public static boolean mCancel = false;

	private static final int KEEP_ALIVE = Integer.MAX_VALUE;
	/**
	 * Holds at most 32 waiting tasks; with four busy threads and a full queue,
	 * ThreadPoolExecutor's default policy rejects further submissions.
	 */
	private static BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<>(32);
	private static final ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r)
		{
			// The counter starts at 1 and is shared by every executor built from this factory, so
			// thread numbers keep rising across restarts.
			return new Thread(r, "PrefetchAsyncTask #" + mCount.getAndIncrement());
		}
	};
	public static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(4, 4, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
	/**
	 * Installs a new pool with a 1024-slot queue before shutting down the old one, so new
	 * submissions land in the new pool. shutdownNow interrupts the old pool's running tasks, and a
	 * prefetch sleeping in avoid429 then ends through its RuntimeException, which doInBackground
	 * catches and logs.
	 */
	public static void restart()
	{
		ThreadPoolExecutor old = sExecutor;
		sWorkQueue = new LinkedBlockingQueue<>(1024);
		sExecutor = new ThreadPoolExecutor(4, 4, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
		old.shutdownNow();
	}

	public PrefetchAlbumContentAsyncTask(Context context, Bravazo bravazo)
	{
		super();
		mContext = context;
		mBravazo = bravazo;
		// Clearing the shared flag here means a cancel issued before construction does not carry
		// over to this task.
		mCancel = false;
	}


	@Override
	protected SnapImage[] doInBackground(Object... arg0)
	{
		try
		{
			RUNNING = true;
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Counts attempts across launches: a stored 0 gives attempt 1, and on attempt 5 the
			// check below gives up and marks prefetched_albums2 as done.
			long count = sharedPreferences.getLong("prefetched_albums_count", 0) + 1;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("prefetched_albums_count", count);
			editor.apply();
			if (count > 4 || SDKHelper.getSessionBoolean(mContext, "recents_override", false))
			{
				Bravazo.log("Giving up on prefetch...");
				editor = sharedPreferences.edit();
				editor.putBoolean("prefetched_albums2", true);
				editor.apply();
				return null;
			}
			Bravazo.log("Prefetch attempt " + count);
			long startTime = System.currentTimeMillis();
			long startCount = 0;
			List<SnapAlbum> albums = SnapAlbumOperations.getAllYears(mContext);
			SnapAlbum[] regalbums = mBravazo.getRootAlbums(mContext, 0, false, LocalTabHelper.TYPE_SERVICE);
			mAlbumsCount = albums.size() + regalbums.length;
			for (SnapAlbum album : albums)
			{
				// The recents override is checked before every year album, and hitting it returns
				// without marking the prefetch done.
				if (SDKHelper.getSessionBoolean(mContext, "recents_override", false))
				{
					Bravazo.log("Dana - stopping prefetch due to recents override");
					return null;
				}
				// Counted before the cancel and connectivity checks, so progress includes the
				// album at which the walk stopped.
				mProgressCount++;
				if (mCancel)
					return null;
				if (!SDKHelper.isConnected(mContext))
					return null;
				// A nonzero lastload timestamp means the album was already loaded, so only albums
				// with no stored timestamp are fetched.
				long timestamp = sharedPreferences.getLong("lastload." + album.get("id"), 0);
				if (timestamp == 0)
				{
					Bravazo.log("Prefetching " + album.get("id"));
					List<SnapImage> images = mBravazo.getImages(mContext, album, 0, true, null);
					if (images != null && images.size() > 0)
					{
						startCount += images.size();
						avoid429(startTime, startCount);
					}
				}
			}
			if (mLoadNonRecent)
			{
				for (SnapAlbum album : regalbums)
				{
					mProgressCount++;
					if (mCancel)
						return null;
					// Rechecked for each album, so clearing mLoadNonRecent from elsewhere stops
					// this loop midway.
					if (!mLoadNonRecent)
						return null;
					if (!SDKHelper.isConnected(mContext))
						return null;
					// The RECENT root album is skipped here.
					if ("RECENT".equals(album.get("id")))
						continue;
					long timestamp = sharedPreferences.getLong("lastload." + album.get("id"), 0);
					if (timestamp == 0)
					{
						Bravazo.log("Prefetching album: " + album.get("id"));
						List<SnapImage> images = mBravazo.getImages(mContext, album, 0, true, null);
						if (images != null)
						{
							startCount += images.size();
							avoid429(startTime, startCount);
						}
					}
				}
			}

			// Only reached when both loops finish; every early return skips the done flag below,
			// so a later attempt runs again.
			Bravazo.log("Completed prefetch of " + startCount + " in " + (System.currentTimeMillis() - startTime) + "ms");
			editor = sharedPreferences.edit();
			editor.putBoolean("prefetched_albums2", true);
			editor.apply();
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happened during prefetch album content", t);
		}
		finally
		{
			// Runs after every return and exception, so RUNNING is false and mCancel true whenever
			// the task is not inside a walk.
			mAlbumsCount = 0;
			mProgressCount = 0;
			mCancel = true;
			RUNNING = false;
		}

		// Every path returns null, so the task's result carries nothing.
		return null;
	}

	// Sleeps when more than 200 requests (per 100 images) per minute have been made
	private void avoid429(long startTime, long startCount)
	{
		// y counts hundreds of images and x is elapsed milliseconds, so rate is hundreds per
		// minute. Example: 30,000 images after 60,000 ms gives y=300 and rate 300 > 200, so wait =
		// 60000*(300-200*1)/300 = 20,000 ms. Below 100 images y is 0 and nothing is throttled, and
		// a computed wait of 120,000 ms or more is not slept at all.
		long x = System.currentTimeMillis() - startTime;
		long y = startCount / 100L;
		if (y > 0 && x > 0)
		{
			double rate = (double) y / ((double) x / 60000.0);
			Bravazo.log("Prefetch requests " + y + " over " + x + " for " + rate + " per minute");
			if (rate > 200)
			{
				double wait = 60000.0 * ((double) y - 200.0 * ((double) x / 60000.0)) / 300.0;
				if (wait > 0 && wait < 120000)
				{
					try
					{
						Bravazo.log("Prefetch sleeping: " + wait);
						Thread.sleep((long) wait);
					}
					catch (InterruptedException e)
					{
						// Restores the interrupt flag and rethrows unchecked, so doInBackground's
						// catch ends the whole run instead of going on to the next album.
						Thread.currentThread().interrupt();
						throw new RuntimeException(e);
					}
					catch (Throwable t)
					{
					}
				}
			}
		}
	}
}
