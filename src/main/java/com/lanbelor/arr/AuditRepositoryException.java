/*
 * Checked exception for audit repository failures, where each constructor passes its arguments
 * unchanged to the matching Exception constructor, so message, cause, suppression and stack trace
 * flags behave as in Exception.
 */
package com.lanbelor.arr;

public class AuditRepositoryException extends Exception {
	private static final long serialVersionUID = 3320625988179692558L;

	public AuditRepositoryException() {
	}

	public AuditRepositoryException(String message) {
		super(message);
	}

	public AuditRepositoryException(Throwable cause) {
		super(cause);
	}

	public AuditRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuditRepositoryException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
