// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** A named text content of a transaction log message, e.g. a request or response body. */
public class STLContentString {
	private final String content;
	private final String name;

	public STLContentString(String content, String name) {
		this.content = content;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + ":\n" + content;
	}
}
