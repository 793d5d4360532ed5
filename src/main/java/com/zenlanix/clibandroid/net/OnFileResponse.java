package com.zenlanix.clibandroid.net;

import com.google.gson.JsonObject;

import java.io.File;

/**
 * Listening events for file requests
 * 
 * 
 */
public interface OnFileResponse{

	/**
	 * 
	 * 
	 * Called When Download or Upload State is Started
	 * 
	 * @param tag
	 *            Request Tag
	 */

	public void onFileRequestStarted(Object tag);

	/**
	 * 
	 * Called When Download or Upload State is Stopped
	 * 
	 * @param tag
	 *            Request Tag
	 */

	public void onFileRequestStopped(Object tag);

	/**
	 * 
	 * Called When Download or Upload is Completed
	 * 
	 * @param file
	 *            File object
	 * @param response
	 *            When downloading is the file path, when uploading is the
	 *            response string
	 * @param tag
	 *            Request Tag
	 */

	public void onFileRequestCompleted(File file, JsonObject response,
			Object tag);

	/**
	 * 
	 * Called When Download or Upload is in Error State
	 * 
	 * @param error
	 *            FileError reference
	 * @param tag
	 *            Request Tag
	 */

	public void onFileRequestError(FileError error, Object tag);

	/**
	 * 
	 * Called whent Dowload or Upload progress event change current value
	 * 
	 * @param current
	 *            Current Value
	 * @param max
	 *            Max Calue
	 * @param rate
	 *            rate
	 * @param tag
	 *            Request Tag
	 */

	public void onFileRequestProgress(int current, int max, int rate, Object tag);

}
