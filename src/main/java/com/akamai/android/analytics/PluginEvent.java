package com.akamai.android.analytics;

/**
 * Kinds of plug-in log events.
 */
public enum PluginEvent {
	LOGLINE,
	DEBUG
}
