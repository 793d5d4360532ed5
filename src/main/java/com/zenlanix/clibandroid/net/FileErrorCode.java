package com.zenlanix.clibandroid.net;

/**
 * FileRequest Error Codes
 * 
 */
public enum FileErrorCode {

	/**
	 * Error while parsing server response
	 */
	PARSE_ERROR, 
	/**
	 * Error statues code returned by Server
	 */
	RESPONSE_ERROR

}
