package com.zenlanix.clibandroid.net;

/**
 * FileRequest Error Information
 * 
 */
public class FileError {

	/**
	 * Error Code
	 */
	private final FileErrorCode code;
	
	/**
	 * Error Message
	 */
	private final String message;

	/**
	 * Class Constructor
	 * 
	 * @param code Error Code
	 * @param message Error Message
	 */
	public FileError(FileErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		// This string is the only place where code and message are exposed, since there are no
		// getters.
		return "FileError : Code = " + code + " | Message = " + message;
	}
	
}
