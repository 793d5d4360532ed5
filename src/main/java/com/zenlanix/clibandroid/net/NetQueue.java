package com.zenlanix.clibandroid.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State of one network request: what NetRequest sets up and what NetRequestQueue fills in while
 * running it.
 * 
 */
public class NetQueue {

	/** Request url, also the key of the request in NetRequestQueue */
	private String url;

	/** Request method, "GET" until set */
	private String method = "GET";

	/** Request parameters, sent as a form on POST, in the order they were added */
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	/** OnNetResponse Listener */
	private OnNetResponse listener;

	/** Request tag for control */
	private Object tag;

	/** Whether the request is being sent */
	private boolean running;

	/** Response body */
	private String content;

	/** Whether the request failed */
	private boolean failed;

	/** Cause of the failure */
	private Throwable throwable;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Adds a parameter to request
	 * 
	 * @param key Parameter Key
	 * @param value Parameter Value
	 */
	public void addParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public OnNetResponse getListener() {
		return listener;
	}

	public void setListener(OnNetResponse listener) {
		this.listener = listener;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
