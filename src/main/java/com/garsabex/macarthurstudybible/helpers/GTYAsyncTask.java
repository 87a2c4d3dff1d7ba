/*
 * Base for the app's background tasks, which all share AsyncTask's static THREAD_POOL_EXECUTOR.
 * Each constructor installs a rejection handler on that shared pool, replacing the one set by the
 * previously built task. Rejected work then runs on a fresh single-thread executor, and the pool's
 * queue is logged. Callers start a task with executeTask, which first purges cancelled entries,
 * and stop it with cancelTask; subclasses supply className for the log lines.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A base class for all <code>AsyncTask</code>s in the MacArthur Study Bible app that implements a couple of
 * bookkeeping procedures and handles rejected executions.
 */
public abstract class GTYAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final String TAG = GTYAsyncTask.class.getSimpleName();

	public GTYAsyncTask() {
		super();
		// THREAD_POOL_EXECUTOR is declared as an Executor, so the cast relies on it being a
		// ThreadPoolExecutor.
		final ThreadPoolExecutor tpe = (ThreadPoolExecutor) THREAD_POOL_EXECUTOR;
		tpe.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				// Run the rejected task on a separate single-thread executor instead.
				Executors.newSingleThreadExecutor().execute(r);
				// By this point the rejected task has been handed off; everything after this only
				// logs pool state.
				Log.d(TAG, "rejectedExecution(): Task Count: " + e.getTaskCount());
				final BlockingQueue<Runnable> queue = e.getQueue();
				Log.d(TAG, "rejectedExecution(): BlockingQueue remaining capacity: " + queue.remainingCapacity());
				int futureIndex = 0;
				try {
					for (final Runnable tmpFuture : queue) {
						if (tmpFuture instanceof Future) {
							Log.d(TAG, "rejectedExecution(): Future["+ futureIndex +"]: " + className()
									+"     isCancelled: " + ((Future) tmpFuture).isCancelled());
						}
						futureIndex++;
					}
				} catch (ConcurrentModificationException cme) {
					// Iterating the live queue can fail while workers take entries, so a toArray
					// snapshot is logged instead, with the index restarting at zero.
					futureIndex = 0;
					for (final Object tmpFuture : queue.toArray()) {
						if (tmpFuture instanceof Future) {
							Log.d(TAG, "rejectedExecution(): ConcurrentModificationException Future["+ futureIndex +"]: "
									+ className() +"     isCancelled: " + ((Future) tmpFuture).isCancelled());
						}
						futureIndex++;
					}
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void executeTask(final Params... params) {
		// Remove all cancelled task references from the thread pool bounded buffer.
		((ThreadPoolExecutor)THREAD_POOL_EXECUTOR).purge();

		// Purging first frees queue slots held by cancelled futures, so fewer submissions reach
		// the rejection path.
		try {
			// AsyncTask requires this call on the main thread, and only once per task instance.
			this.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.e(TAG, "RejectedExecutionException while executing async task", e);
			Log.d(TAG, "Task Count: " + ((ThreadPoolExecutor)THREAD_POOL_EXECUTOR).getTaskCount());
			final BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)THREAD_POOL_EXECUTOR).getQueue();
			Log.d(TAG, "BlockingQueue remaining capacity: " + queue.remainingCapacity());

			int futureIndex = 0;
			try {
				for (final Runnable tmpFuture : queue) {
					if (tmpFuture instanceof Future) {
						Log.d(TAG, "Future[" + futureIndex + "]: " + className()
								+"     isCancelled: " + ((Future) tmpFuture).isCancelled());
					}
					futureIndex++;
				}
			} catch (ConcurrentModificationException cme) {
				futureIndex = 0;
				for (final Object tmpFuture : queue.toArray()) {
					if (tmpFuture instanceof Future) {
						Log.d(TAG, "ConcurrentModificationException Future[" + futureIndex + "]: "
								+ className() +"     isCancelled: " + ((Future) tmpFuture).isCancelled());
					}
					futureIndex++;
				}
			}
		}
	}


	public void cancelTask() {
		// Passing true interrupts the worker if it is running, and AsyncTask then calls
		// onCancelled instead of onPostExecute.
		this.cancel(true);
	}


	public static void purgeCancelledTasks() {
		((ThreadPoolExecutor)THREAD_POOL_EXECUTOR).purge();
	}

	/**
	 * The handler installed in the constructor logs the name of the task that installed it.
	 */
	public abstract String className();
}
