/*
 * Wraps a HandlerThread so callers can queue Runnables on its looper, delay them, cancel them, or
 * stop the loop. The handler is created lazily, either when the looper is prepared or on the first
 * call that finds it null. The thread must already be started, because the handler is built from
 * its looper. requestStop lets tasks already queued run before quitting, while
 * requestImmediateStop quits at once.
 */
package com.akamai.android.analytics.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.akamai.android.analytics.InternalCodes;

public class AMA_Thread extends HandlerThread {

	private static final String TAG = AMA_Thread.class.getSimpleName();

	private Handler handler;
	protected AMA_ThreadEventListener listener;
	private int totalCompleted;
	private int totalQueued;

	AMA_Thread(String name) {
		super(name);
	}

	public AMA_Thread(AMA_ThreadEventListener listener, String name) {
		super(name);
		this.listener = listener;
	}

	@Override
	protected void onLooperPrepared() {

		// The null check keeps a single handler even when waitUntilReady has already built one
		// from a calling thread.
		if (null == handler) {
			handler = new Handler(getLooper());
		}
	}

	/**
	 * Initializes the handler if it is not yet available.
	 */
	synchronized void waitUntilReady() {
		Log.d(InternalCodes.debugTAG, "Handler is not initialized. Trying to initialize the handler");
		// Runs on the caller's thread. HandlerThread.getLooper blocks until this thread's looper
		// exists.
		onLooperPrepared();
	}

	public void requestStop() {
		if (null != handler) {
			// The quit is queued behind the tasks posted earlier, so those still run; tasks posted
			// after it are dropped.
			handler.post(new Runnable() {

				@Override
				public void run() {
					Log.d(InternalCodes.debugTAG, "PluginEventThread loop quitting by request");
					// This runs on the worker thread, so myLooper is this thread's own looper.
					Looper.myLooper().quit();
					Log.d(InternalCodes.debugTAG, "Quit the thread loop. Looper is out of the loop");
				}
			});
		} else {
			Log.w(InternalCodes.warningTAG, "Event is not handled because handler is null");
		}
	}
	
	public void requestImmediateStop() {
		Log.d(InternalCodes.debugTAG, "Immediately Quitting the looper");
		if(handler.getLooper() != null)
		{
			// Looper.quit discards every pending task, including delayed ones, without running
			// them.
			handler.getLooper().quit();
			Log.d(InternalCodes.debugTAG, "Quit is called on looper");
		}
		else
		{
			Log.w(InternalCodes.warningTAG, "handler.getLooper() is null");
		}
	}

	public void triggerEventOnThread(Runnable task) {
		if (null == handler) {
			waitUntilReady();
		}

		Log.d(InternalCodes.debugTAG, "Triggering event on thread");
		handler.post(task);
	}

	public void postDelayed(Runnable task, long delay) {

		if (null == handler) {
			this.waitUntilReady();
		}
		handler.postDelayed(task, delay);
	}

	public void removeCallbacks(Runnable task) {
		// incase the thread handler is not ready due to asynchronous nature
		// or issues or whatever.
		if (null == handler) {
			this.waitUntilReady();
		}
		Log.d(InternalCodes.debugTAG, "Removing the callback from the queue");
		handler.removeCallbacks(task);
	}

	public synchronized int getTotalQueued() {
		return totalQueued;
	}

	public synchronized int getTotalCompleted() {
		return totalCompleted;
	}

	private void signalUpdate() {
		if ( listener != null ) {	
			listener.handleThreadUpdateCallback();
		}
	}

}
