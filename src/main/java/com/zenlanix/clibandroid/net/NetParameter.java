package com.zenlanix.clibandroid.net;

/**
 * A named request parameter
 * 
 */
public class NetParameter {

	/** Param Name */
	private final String name;

	/** Param Value */
	private final String value;

	public NetParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
