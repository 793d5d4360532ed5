package com.zenlanix.clibandroid.net;

/**
 * Network Connection Types
 * 
 */
public enum ConnectionType{
	/**
	 * Device connected by wifi
	 */
	WIFI, 
	/**
	 * Device connected by mobile data
	 */
	MOBILE, 
	/**
	 * No available connection
	 */
	NONE
}
