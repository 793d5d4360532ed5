package com.zenlanix.clibandroid.net;

import java.io.File;

/**
 * The file of a FileRequest: the local path to read on upload or to write on download, and its
 * content type.
 * 
 */
public class MultiPartFile {

	/** Local File */
	private final File file;

	/** Content type, null when unknown */
	private final String contentType;

	public MultiPartFile(String path, String contentType, String paramName) {
		this.file = new File(path);
		// The part name is FileRequest's fileParamName, which it passes on itself.
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return File name without its directory
	 */
	public String getFileName() {
		return file.getName();
	}

	public String getContentType() {
		return contentType;
	}
}
