// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** An exception recorded in a transaction log message; the recorded one is its cause. */
public class STLException extends Exception {
	private static final long serialVersionUID = 1L;

	public STLException(Throwable cause) {
		super(cause);
	}
}
