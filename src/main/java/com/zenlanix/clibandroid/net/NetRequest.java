package com.zenlanix.clibandroid.net;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handles Network Requests
 * 
 * 
 */
public class NetRequest {

	/** Logger Tag */
	private static final String LOG_TAG = "NetRequest";

	/** Internal Debugging */
	private final boolean debug;

	/** Context reference */
	private final Context context;
	
	/**
	 * Queue for control
	 */
	private final NetQueue netQueue;
	
	/**
	 * Request method
	 */
	private NetMethod requestMethod;
	
	/**
	 * Request tag for control
	 */
	private String tag;
	
	/**
	 * OnNetResponse Listener
	 */
	private OnNetResponse listener;
	
	/**
	 * Class Constructor
	 * 
	 * @param context Context reference
	 */
	public NetRequest(Context context) {
		this(context, false);
	}

	/**
	 * Class Constructor
	 * 
	 * @param context Context reference
	 * @param debug Enables/Disables Internal Debugging
	 */
	public NetRequest(Context context, boolean debug) {
		this.context = context;
		this.debug = debug;
		this.tag = md5(String.valueOf(System.currentTimeMillis()));
		this.netQueue = new NetQueue();
	}
	
	/**
	 * Returns the hex MD5 of the input's bytes as 32 lowercase hex digits, or "" for null input or
	 * when MD5 is unavailable.
	 */
	private String md5(String input) { 
        
        String md5 = ""; 
          
        if(null == input) return ""; 
          
        try {
            
        //Create MessageDigest object for MD5 
        MessageDigest digest = MessageDigest.getInstance("MD5"); 
              
        //Update input string in message digest 
        digest.update(input.getBytes()); 
  
        //Converts message digest value in base 16 (hex)  
        byte[] messageDigest = digest.digest();
      
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // The mask maps a negative byte to 0–255 and the loop pads to two digits: -1 gives
            // "ff" and 10 gives "0a".
            String h = Integer.toHexString(0xFF & aMessageDigest);
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
        }
        md5 = hexString.toString();
        
        } catch (NoSuchAlgorithmException e) { 
              
            e.printStackTrace(); 
        } 
        return md5; 
  
    } 
	

	
	/**
	 * Sets Request Url
	 * 
	 * @param url Request Url
	 */
	public void setRequestUrl(String url) {
		this.netQueue.setUrl(url);
	}
	
	/**
	 * Adds a parameter to request
	 * 
	 * @param key Parameter Key
	 * @param value Parameter Value
	 */
	public void addParameter(String key, Object value) {
		this.netQueue.addParameter(key, value);
	}
	
	/**
	 * Sets OnNetResponse Listener
	 * 
	 * @param listener OnNetResponse Listener
	 */
	public void setOnNetResponseListener(OnNetResponse listener) {
		this.listener = listener;
	}
	
	/**
	 * Executes Request
	 */
	public void load() {
		// The listener is copied at load time, so setting another one afterwards does not affect a
		// request already started.
		this.netQueue.setListener(this.listener);
		// Requests go through a process-wide queue that drops a new request while one with the
		// same URL is still running.
		NetRequestQueue.getInstance(context).execute(this.netQueue);
	}
	

	
	/**
	 * Executes Request
	 */
	public void load(String url) {
		this.netQueue.setUrl(url);
		load();
	}
	


	/**
	 * @return Request Method
	 */
	public NetMethod getRequestMethod() {
		return requestMethod;
	}


	/**
	 * Sets Request Method
	 * 
	 * @param requestMethod Request method to use
	 */
	public void setRequestMethod(NetMethod requestMethod) {
		this.requestMethod = requestMethod;
		// Anything but POST, including null, is sent as GET.
		if(requestMethod == NetMethod.POST){
			this.netQueue.setMethod("POST");
		}
		else this.netQueue.setMethod("GET");
	}
	
	/**
	 * Sets Request Tag for Control
	 * 
	 * @param tag Request Tag
	 */
	public void setTag(Object tag) {
		this.netQueue.setTag(tag);
	}
	
	/**
	 * @return Request Tag
	 */
	public Object getTag(){
		return this.netQueue.getTag();
	}

}
