package com.akamai.android.analytics;

/**
 * Log tags of the analytics plug-in.
 */
public class InternalCodes {
	public static String exceptionTAG = "AMA_Exception";
	public static String logLineTAG = "AMA_LogLine";
	public static String debugTAG = "AMA_Debug";
	public static String warningTAG = "AMA_Warning";
}
