/*
 * Sends beacon lines over HTTP on its own handler thread and logs each line after it is sent.
 * sendLines queues one task that sends a batch in order. logEvent prints sent lines as verbose
 * output, and prints debug messages only when the owning controller has debug turned on.
 */
package com.akamai.android.analytics;

import android.util.Log;

import com.akamai.android.analytics.thread.AMA_Thread;
import com.akamai.android.analytics.thread.AMA_ThreadEventListener;

import java.util.Vector;

final class AMA_BeaconDispatcher extends AMA_Thread {
	AMA_Controller listener=null;
	public AMA_BeaconDispatcher(AMA_ThreadEventListener listener, String logTag) {
		super(listener, logTag);
		// The listener must be an AMA_Controller, or this cast throws a ClassCastException.
		this.listener = (AMA_Controller) listener;
	}

	void sendLines(final Vector<String> aLinesToSend) {
		this.triggerEventOnThread(new Runnable() {

			@Override
			public void run() {
				// An exception on any line ends the loop, so the rest of that batch is not sent
				// and the error is only logged.
				try {
					for (String theLine : aLinesToSend) {
						Utils.httpSend(theLine);
						logEvent( PluginEvent.LOGLINE, theLine);
					}
				} catch ( Exception e) {
					Log.e(InternalCodes.exceptionTAG, String.valueOf(e));
					
				} 

			}
		});
	}
	
	public void logEvent(PluginEvent event, String msg){
		if(msg == null){
			return;
		}
		
		try{
			if(PluginEvent.LOGLINE == event) {
				// PRINT LINE
				Log.v(InternalCodes.logLineTAG, msg);
			} else if(PluginEvent.DEBUG == event && listener != null && listener.isDebugEnabled()) {
				Log.d(InternalCodes.debugTAG, msg);
			}
		}catch(Exception e){
			Log.e(InternalCodes.exceptionTAG, String.valueOf(e));
		}
	}
	
}
