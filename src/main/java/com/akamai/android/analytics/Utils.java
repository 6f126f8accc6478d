package com.akamai.android.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class Utils {

	/**
	 * Sends one beacon line, a full URL, as a GET request. A failing answer throws.
	 */
	static void httpSend(String line) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(line).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("Beacon answered " + code + ": " + line);
			}
		} finally {
			connection.disconnect();
		}
	}

	static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
