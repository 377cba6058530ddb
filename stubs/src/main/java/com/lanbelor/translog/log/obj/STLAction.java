// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** The action a transaction log message records, e.g. "READ ON Patient". */
public class STLAction {
	public static final STLAction Action_StartService = new STLAction("StartService");

	private final String name;

	public STLAction(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
