/*
 * Tracks the connection type, mobile operator, cell ID and signal strength, and pushes each value
 * to an AMA_ConnectionHandler. When the constructor gets a context that holds network-state
 * permission, it reads the active network once, reports a first state, and then registers itself
 * as a phone-state listener. From then on, the three callbacks forward changes, and a
 * data-connection change reruns the full update. stopConnectionSupport unregisters, and does
 * nothing if registration never happened.
 */
package com.akamai.android.analytics;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class AMA_ConnectionSupport extends PhoneStateListener
{

	private TelephonyManager tManager;
	private String connectionType;
	private String mobileOperator;
	private NetworkInfo netInfo;
	private PhoneStateListener phoneStateListener;
	private AMA_ConnectionHandler connectionHandler;

	@SuppressLint("MissingPermission")
	public AMA_ConnectionSupport(Context context, AMA_ConnectionHandler connectionHandler)
	{
		this.connectionHandler = connectionHandler;

		// With no context or no permission, tManager stays null and nothing is registered, so the
		// handler never gets any update.
		if (context != null && Utils.hasPermission(context, permission.ACCESS_NETWORK_STATE))
		{
			this.tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(
			Context.CONNECTIVITY_SERVICE);
			// netInfo is read only here, so every later update decides between WIFI and MOBILE
			// from this first snapshot.
			this.netInfo = conMan.getActiveNetworkInfo();
			if (this.netInfo == null)
			{
				updateConnectionType(TelephonyManager.DATA_DISCONNECTED, this.tManager.getNetworkType());
			} else
			{
				updateConnectionType(TelephonyManager.DATA_CONNECTED, this.tManager.getNetworkType());
			}

			// This class's own callbacks, with all three events in one mask: each listen call
			// replaces the listener's previous mask.
			this.phoneStateListener = this;

			this.tManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					| PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}

	/**
	 * All update logic is done in this method to avoid duplicate code.
	 */
	private void updateConnectionType(int state, int networkType)
	{
		// The operator name, and on GSM phones the cell ID, are resent on every update, even when
		// only the data state changed.
		this.mobileOperator = this.tManager.getNetworkOperatorName();
		this.connectionHandler.updateMobileOperator(this.mobileOperator);

		if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
		{
			GsmCellLocation cellLocation = (GsmCellLocation) this.tManager.getCellLocation();
			// The cell ID is sent only when the phone reports a location.
			if (cellLocation != null)
			{
				(this.connectionHandler).updateCellID(cellLocation.getCid());
			}
		}

		// Any other state, such as connecting, keeps the previous connectionType, and that value
		// is reported again. The same happens when the device is online on a network that is
		// neither WIFI nor MOBILE.
		if (state == TelephonyManager.DATA_DISCONNECTED)
		{
			// Device is offline
			this.connectionType = "-";
		} else if (TelephonyManager.DATA_CONNECTED == state)
		{

			// Device is online

			if (this.netInfo.getTypeName().equalsIgnoreCase("WIFI"))
			{
				// WIFI
				this.connectionType = "WIFI";
			} else if (this.netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
			{
				// Mobile, use the networkType to log the connection type 2G, 3G, 4G
				switch (networkType)
				{

					// Example: EDGE gives "2G", HSPA gives "3G" and LTE gives "4G". Any type not
					// listed below falls to the default and gives "-".
					case (TelephonyManager.NETWORK_TYPE_GPRS ):
					case (TelephonyManager.NETWORK_TYPE_EDGE ):
					case (TelephonyManager.NETWORK_TYPE_CDMA ):
					case (TelephonyManager.NETWORK_TYPE_1xRTT ):
					case (TelephonyManager.NETWORK_TYPE_IDEN ):
						// 2G
						this.connectionType = "2G";
						break;

					case (TelephonyManager.NETWORK_TYPE_UMTS ):
					case (TelephonyManager.NETWORK_TYPE_EVDO_0 ):
					case (TelephonyManager.NETWORK_TYPE_EVDO_A ):
					case (TelephonyManager.NETWORK_TYPE_HSDPA ):
					case (TelephonyManager.NETWORK_TYPE_HSUPA ):
					case (TelephonyManager.NETWORK_TYPE_HSPA ):
					case (TelephonyManager.NETWORK_TYPE_EVDO_B ):
					case (TelephonyManager.NETWORK_TYPE_EHRPD ):
						// 3G
						this.connectionType = "3G";
						break;
					case (TelephonyManager.NETWORK_TYPE_LTE ):
						this.connectionType = "4G";
						break;
					default:
						this.connectionType = "-";
						Log.d(InternalCodes.debugTAG, "Could not detect the connection type");

				}
			}
		}

		(this.connectionHandler).updateConnectionType(this.connectionType);
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType)
	{
		super.onDataConnectionStateChanged(state, networkType);

		// Rerunning the shared update also refreshes the operator and the cell ID, not just the
		// connection type.
		updateConnectionType(state, networkType);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		// The raw GSM signal value is forwarded without conversion on every signal change.
		super.onSignalStrengthsChanged(signalStrength);
		(this.connectionHandler).updateCurrentSignalStrength(signalStrength.getGsmSignalStrength());
	}

	@Override
	public void onCellLocationChanged(CellLocation location)
	{
		GsmCellLocation gsmLocation = (GsmCellLocation) location;
		this.connectionHandler.updateCellID(gsmLocation.getCid());
	}

	public void stopConnectionSupport()
	{
		// stop phone state
		if (this.tManager != null && this.phoneStateListener != null)
		{
			// LISTEN_NONE clears the whole mask, so all three callbacks stop.
			this.tManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

}
