package com.akamai.android.analytics;

import com.akamai.android.analytics.thread.AMA_ThreadEventListener;

/**
 * Owns the plug-in's threads and its debug switch.
 */
public class AMA_Controller implements AMA_ThreadEventListener {
	private boolean debugEnabled = false;

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	@Override
	public void handleThreadUpdateCallback() {
	}
}
