package com.akamai.android.analytics.thread;

/**
 * Told by an AMA_Thread when its queue has moved on.
 */
public interface AMA_ThreadEventListener {
	void handleThreadUpdateCallback();
}
