package com.lanbelor.arr;

/**
 * An audit message that can not be accepted: its XML does not parse, is no DICOM audit message,
 * or its signature does not verify.
 */
public class ARRUtilsException extends Exception {
	private static final long serialVersionUID = -2851538474411386210L;

	public ARRUtilsException(String message) {
		super(message);
	}

	public ARRUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
