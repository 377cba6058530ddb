/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the checked exception of the audit library.
 */
package com.lanbelor.audit;

public class AuditException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuditException(String message) {
		super(message);
	}

	public AuditException(Throwable cause) {
		super(cause);
	}

	public AuditException(String message, Throwable cause) {
		super(message, cause);
	}
}
