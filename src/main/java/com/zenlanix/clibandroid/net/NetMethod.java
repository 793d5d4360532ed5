package com.zenlanix.clibandroid.net;

/**
 * Response Methods
 * 
 */
public enum NetMethod {
	
	/**
	 * GET Method
	 */
	GET, 
	
	/**
	 * POST Method
	 */
	POST
}
