/*
 * Finds the server IP behind a stream URL on a background handler thread. It fetches /serverip
 * from the stream's host and keeps the text between the serverip tags. The address and the enabled
 * flag are volatile because the fetch thread writes them while other threads read them through
 * getServerIp. getServerIp returns null until a lookup succeeds, and an empty string while the
 * lookup is disabled.
 */
package com.akamai.android.analytics;

import android.util.Log;

import com.akamai.android.analytics.thread.AMA_Thread;
import com.akamai.android.analytics.thread.AMA_ThreadEventListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class AMA_ServerIPManagerThread extends AMA_Thread {

	private String serverIpUrl;
	private volatile String serverIPAddress;
	private volatile Boolean enableServerIP = true;
	public AMA_ServerIPManagerThread(AMA_ThreadEventListener listener, String logTag) {
		super(listener, logTag);
	}

	public void initServerIp(final String streamURL) {
		this.triggerEventOnThread(new Runnable() {
			
			HttpURLConnection urlConnection = null;

			@Override
			public void run() {

				try {
					URI uri = new URI(streamURL);

					// Only the scheme and host are kept; the port, path and query of the stream
					// URL are dropped.
					String serverIPUrl = uri.getScheme() + "://" + uri.getHost() + "/serverip";
					
					URL url = new URL(serverIPUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					int responseCode = urlConnection.getResponseCode();
					
					// it was successful
					if(200 == responseCode)
					{
						// Opened only here: for an error status getInputStream throws.
						InputStream in = urlConnection.getInputStream();
						int x;
						StringBuffer sb = new StringBuffer();
						// Each byte is appended as one char, so the body is read as single-byte
						// text.
						while ((x = in.read()) != -1)
						{
							sb.append((char) x);
						}
						String XML = sb.toString();
						// The +10 skips the ten characters of the opening tag. A failure here is
						// caught and logged, and the previous address is kept.
						serverIPAddress = (XML.substring(XML.indexOf("<serverip>") + 10, XML
								.indexOf("</serverip>")));
					}
					// disabling server IP detection
					else if(400 <= responseCode)
					{
						enableServerIP = false;
						Log.d(InternalCodes.debugTAG,
								"Disabling server IP Address look up, response wasn't good! Status = " + 
								urlConnection.getResponseCode());
					}

				} catch (Exception e) {
					Log.d(InternalCodes.debugTAG, "Exception : "+e);
				} finally
				{
					if (urlConnection != null)
					{
						urlConnection.disconnect();
					}
				}
			}

		});
	}

	/**
	 * Return server IP address.
	 */
	public String getServerIp()
	{
		// if disabled return empty string
		if(!enableServerIP)
		{
			return "";
		}
		
		return serverIPAddress;
	}
	
	/**
	 * To enable or disable using server IP address.
	 */
	public void setServerIpEnabled(boolean p_disable){
		// Passing true turns the address back on; passing false makes getServerIp return an empty
		// string.
		enableServerIP = p_disable;
	}
}
