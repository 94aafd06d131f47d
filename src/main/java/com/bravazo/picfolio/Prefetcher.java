/*
 * Keeps two static thread pools of minimum-priority threads fed by priority queues: eight threads
 * for thumbnails and one for full gallery images. The enqueue methods act only on Wi-Fi or for
 * local albums. They first shut down and replace the matching pool, which drops its queued
 * prefetches and interrupts running ones. Then they submit one PrefetchRunnable per image, with
 * the image's list index as its priority. Thumbnail prefetching skips network videos. newTaskFor
 * wraps each task in PrefetchRunnableFuture, so each queue hands out lower indices first.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Context;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * Class for pre-fetching images in an "idle" thread pool of the background priority
 * 
 */
public class Prefetcher {

    /**
     * Replaced wholesale by the restart methods.
     */
    private static PrefetchPoolThumbnails EXECUTOR = new PrefetchPoolThumbnails(PrefetchPoolThumbnails.MAX_POOL_SIZE);
    private static PrefetchPoolGallery GALLERY_EXECUTOR = new PrefetchPoolGallery(PrefetchPoolGallery.MAX_POOL_SIZE);

    public static void enqueueThumbnails(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images ) {

        enqueueImages(context, bravazo, album, images, "thumbnail");
    }

    public static void enqueueGallery(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {

        enqueueImages(context, bravazo, album, images, "image");
    }

    private static void enqueueImages(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {

        try {
            // Without Wi-Fi, images of non-local albums are not prefetched at all.
            if (SDKHelper.isWIFI(context) || PhotoUtils.isLocal(album.m_data)) {
                // Restarting discards work still pending for a previous list, so only the latest
                // list is prefetched.
                if (type.equals("thumbnail"))
                    restartThumbnails(context);
                else
                    restartGallery(context);

                // i counts every image, including skipped videos, so priorities can have gaps but
                // still follow list order.
                int i = 0;
                for (SnapImage image : images) {
                    if (type.equals("thumbnail")) {
						if (!PhotoUtils.isNetworkVideo(image.m_data)) {
							EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, image, type, i));
						}
                    } else
                        GALLERY_EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, image, type, i));
                    i++;
                }
            }
        } catch (Throwable t) {
            // Any error stops enqueueing for the rest of the list and is only logged.
            Bravazo.log("", t);
        }
    }

    /**
     * shutdownNow stops queued tasks from running and interrupts running ones. A new pool is
     * required because a shut-down executor rejects further submissions.
     */
    public static synchronized void restartThumbnails(Context context) {

        EXECUTOR.shutdownNow();

        // Create our thread pool
        EXECUTOR = new PrefetchPoolThumbnails(PrefetchPoolThumbnails.MAX_POOL_SIZE);

    }

    public static synchronized void restartGallery(Context context) {

        GALLERY_EXECUTOR.shutdownNow();

        // Create our thread pool
        GALLERY_EXECUTOR = new PrefetchPoolGallery(PrefetchPoolGallery.MAX_POOL_SIZE );

    }

    /**
     * Makes queued tasks Comparable so the PriorityBlockingQueue can order them. The constructor
     * casts the runnable to PrefetchRunnable, so any other Runnable submitted to these pools
     * throws ClassCastException.
     */
    private static class PrefetchRunnableFuture<T> extends FutureTask<T> implements Comparable<PrefetchRunnableFuture<T>> {
        private final long m_priority;

        public PrefetchRunnableFuture(Runnable runnable, T result) {

            super(runnable, result);

            m_priority = ((PrefetchRunnable)runnable).getPriority();

        }

        public int compareTo(PrefetchRunnableFuture<T> another) {

            long thisPriority = this.m_priority;
            long anotherPriority = another.m_priority;
            // Ascending order: priorities 0 and 3 compare as -1, so index 0 is dequeued first.
            return thisPriority == anotherPriority ? 0 : thisPriority > anotherPriority ? 1 : -1;
        }
    }

    public static class PrefetchPoolThumbnails extends ThreadPoolExecutor {
        private static final int MAX_POOL_SIZE = 8;

        public PrefetchPoolThumbnails(int poolSize) {
            // Core and maximum sizes are equal, so the pool runs a fixed number of threads. With
            // an unbounded queue, no threads beyond the core count would be created anyway.
            super(poolSize, poolSize, 1, TimeUnit.MINUTES, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                    // Java thread priority, on top of the OS priority PrefetchRunnable sets
                    // itself.
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
        }

        /**
         * submit() goes through this method, so submitted tasks get wrapped. A raw Runnable passed
         * to execute() would not be wrapped and would reach the priority queue as a non-Comparable
         * element.
         */
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
            return new PrefetchRunnableFuture<T>(runnable, result);
        }

    }

    public static class PrefetchPoolGallery extends ThreadPoolExecutor {
        /**
         * A single thread, so full images are fetched one at a time in index order.
         */
        private static final int MAX_POOL_SIZE = 1;

        public PrefetchPoolGallery(int poolSize) {
            super(poolSize, poolSize, 1, TimeUnit.MINUTES, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
            return new PrefetchRunnableFuture<T>(runnable, result);
        }
    }
}
