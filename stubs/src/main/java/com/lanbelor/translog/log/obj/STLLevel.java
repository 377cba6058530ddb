// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** The level of one entry of a transaction log message. */
public enum STLLevel {
	INFO, ERROR
}
