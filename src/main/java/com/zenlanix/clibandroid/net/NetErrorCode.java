package com.zenlanix.clibandroid.net;

/**
 * NetRequestQueue.dispatchError picks these from the failure's throwable. NO_CONNECTION_ERROR is
 * the fallback when none matches or none is set.
 */
public enum NetErrorCode {
	
	/**
	 * Error while trying to parse server response
	 */
	PARSE_IO_ERROR, 
	/**
	 * Error while trying to parse server response
	 */
	PARSE_ILLEGAL_STATE_ERROR, 
	/**
	 * Error while trying to parse server response
	 */
	PARSE_SYNTAX_ERROR,
	/**
	 * URL not defined exception
	 */
	UNDEFINED_URL_ERROR, 
	/**
	 * Error while instatiating Url
	 */
	URL_ERROR, 
	/**
	 * Unknown Host Error
	 */
	UNKNOWN_HOST_ERROR, 
	/**
	 * Socket Timeout Error
	 */
    TIMEOUT_ERROR, 
    /**
     * IO Error
     */
    IO_ERROR, 
    /**
     * 404 code returned
     */
    NOT_FOUND, 
    /**
     * Request Errors
     */
    REQUEST_ERROR, 
    /**
     * Connection Errors
     */
    NO_CONNECTION_ERROR
}
