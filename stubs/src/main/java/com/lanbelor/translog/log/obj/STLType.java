// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** The kind of system a transaction log message comes from. */
public enum STLType {
	Backend
}
