/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: an RFC 5424 header that does not parse.
 */
package com.lanbelor.audit.abnf.parser;

public class SyslogHeaderParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyslogHeaderParseException(String message) {
		super(message);
	}
}
