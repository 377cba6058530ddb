// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.exception;

/**
 * A configuration that cannot be read, built or used.
 */
public class CodeSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeSystemException(String message) {
		super(message);
	}

	public CodeSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
