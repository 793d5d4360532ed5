/*
 * Holds a failed request's code and message, each set separately; toString joins both into one
 * line, which BusActivity writes to its error log.
 */
package com.zenlanix.clibandroid.net;

/**
 * NetRequest Error Information
 * 
 */
public class NetError {

	/**
	 * Error Code
	 */
	private NetErrorCode code;

	/**
	 * Error Message
	 */
	private String message;

	public void setCode(NetErrorCode code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "NetError : Code = " + code + " | Message = " + message;
	}

}
