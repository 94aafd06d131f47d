/*
 * Queues PrefetchRunnable work for an album on a shared, replaceable thread pool whose queue
 * orders tasks by ascending priority number. enqueue first calls restart, which shuts down the
 * previous pool with its pending work and builds a new pool sized from the device's memory class.
 * Only on Wi-Fi, and never for full images on a TV, it then submits images from the current index
 * onward with the lowest numbers, so they run first.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Prefetcher {
	public static final int PREFETCH_LIMIT = 12;

	private static PrefetchPool EXECUTOR = new PrefetchPool(1);

	private static class PrefetchRunnableFuture<T>	extends FutureTask<T> implements Comparable<PrefetchRunnableFuture<T>> {
		private final long m_priority;
	
		public PrefetchRunnableFuture(Runnable runnable, T result) {
			super(runnable, result);
			m_priority = ((PrefetchRunnable)runnable).getPriority();
		}
	
		/**
		 * Orders by ascending priority, so the PriorityBlockingQueue hands out the smallest number
		 * first: a task with priority 3 runs before one with 25.
		 */
		@Override
		public int compareTo(PrefetchRunnableFuture<T> another) {
			int result = 0;
			if (this.m_priority != another.m_priority)
			{
				if (this.m_priority > another.m_priority)
					result = 1;
				else
					result = -1;
			}
			return result;
		}
	}
	
	public static class PrefetchPool extends ThreadPoolExecutor {
		private static final int MAX_POOL_SIZE = 1;

		public PrefetchPool(int poolSize) {
			super(poolSize, poolSize, 1, TimeUnit.MINUTES,
					new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread thread = Executors.defaultThreadFactory()
									.newThread(r);
							// MIN_PRIORITY is 1, so the workers run at priority 4, below the
							// normal 5.
							thread.setPriority(Thread.MIN_PRIORITY + 3);
							return thread;
						}
					}
			);
		};

	    @Override
	    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
	    	// Wraps every submitted runnable so the queue holds comparable futures; the
	    	// constructor casts to PrefetchRunnable, so only those may be submitted.
	    	return new PrefetchRunnableFuture<T>(runnable, result);
	    }
	}

	static public int INDEX = 0;
	
	static public void enqueue(Activity context, SmugMug smugMug, SmugAlbum album, List<SmugImage> images, String type, int index) {
		try {
			restart(context, type);
			INDEX = index;
			if ((SDKHelper.isWIFI(context)) && (!SDKHelper.isTV(context) || type != "image")) {
				int i = 0;
				for (SmugImage image: images) {
					int priority = i;
					// Images before the index are either skipped or given size plus position,
					// which places them after every image from the index onward. For example, with
					// 20 images, index 5 and type "image", 15 images remain, which is more than
					// PREFETCH_LIMIT. So images 0 to 4 are skipped, and images 5 to 18 are queued
					// before the break.
					if (i < index) {
						if (type == "image" && (images.size() - index) > PREFETCH_LIMIT) {
							i++;
							continue;
						}
						if (type == "thumbnail") {
							i++;
							continue;
						}
						priority = images.size() + i;
					}
					if (type == null)
						EXECUTOR.submit(new PrefetchRunnable(context, smugMug, album, image, "thumbnail", priority));
					else
						EXECUTOR.submit(new PrefetchRunnable(context, smugMug, album, image, type, priority));
					if (type == "image" && (i - index) > PREFETCH_LIMIT)
						break;
					i++;
				}
			}
		} catch (Throwable t) {
			SmugMug.log("", t);
		}
	}	

	public static synchronized void restart(Context context, String type) {
		int poolSize = 1;
		ActivityManager am = ((ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE));
		try {
			Method m = ActivityManager.class.getMethod("getMemoryClass");
			Object o= m.invoke(am);
			
			if ("thumbnail".equals(type)) {
				if (((Integer)o) >= 128)
					poolSize = 6;
				else if (((Integer)o) >= 64)
					poolSize = 4;
			}
			else {
				if (((Integer)o) >= 128)
					poolSize = 4;
				else if (((Integer)o) >= 64)
					poolSize = 2;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Thumbnails get at least two workers, even when the memory class is below 64 or cannot be
		// read.
		if (poolSize == 1 && "thumbnail".equals(type))
			poolSize = 2;
		// shutdownNow drops queued tasks and interrupts running ones, so only the new request's
		// images get fetched.
		EXECUTOR.shutdownNow();
		EXECUTOR = new PrefetchPool(poolSize);
	}
}
