package com.zalnovio.app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the main thread, from any thread.
 */
public class MainThreadExecutor {
	private static MainThreadExecutor sInstance;

	/**
	 * Bound to the main looper, so posted work runs there whichever thread built this.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized MainThreadExecutor getInstance() {
		if (sInstance == null) {
			sInstance = new MainThreadExecutor();
		}
		return sInstance;
	}

	/**
	 * Runs the work on the main thread and returns once it has finished; on the main thread
	 * itself it runs at once.
	 */
	public void executeBlocking(Runnable work) {
		// Posting and waiting here would block the very thread that must run the work.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			work.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		mHandler.post(() -> {
			try {
				work.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// On interrupt this returns before the work has finished, keeping the interrupt flag
			// set.
			Thread.currentThread().interrupt();
		}
	}
}
