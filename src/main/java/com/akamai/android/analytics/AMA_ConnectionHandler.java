/*
 * Holds the latest mobile operator, cell id, connection type and signal strength; each update
 * method overwrites one field with the value passed, without checks, so the most recent call wins.
 */
package com.akamai.android.analytics;

/**
 * Keeps the connection details that AMA_ConnectionSupport reports, for the beacons.
 */
public class AMA_ConnectionHandler {
	private String mobileOperator;
	private int cellID;
	private String connectionType;
	private int signalStrength;

	public void updateMobileOperator(String mobileOperator) {
		this.mobileOperator = mobileOperator;
	}

	public void updateCellID(int cellID) {
		this.cellID = cellID;
	}

	public void updateConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public void updateCurrentSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}
}
