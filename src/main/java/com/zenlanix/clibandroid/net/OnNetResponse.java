package com.zenlanix.clibandroid.net;

import com.google.gson.JsonObject;

/**
 * 
 * Set Implement in your class to get callbacks
 * 
 */
public interface OnNetResponse {

	/**
	 * When request completes return json object
	 * 
	 * @param jObject JsonObject with the result
	 * @param tag Response Tag
	 */
	public void onResponseCompleted(JsonObject jObject, Object tag);
	
	/**
	 * When request fails return net error probably return html error
	 * 
	 * @param netError NetError representation
	 * @param tag Response Tag
	 */
	public void onResponseFailed(NetError netError, String content, Object tag);

}
