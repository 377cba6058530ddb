// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** The named instance of the actor that writes a transaction log message. */
public class STLActorInstance {
	private final String name;

	public STLActorInstance(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
