// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** The device that writes a transaction log message. */
public enum STLDevice {
	ARR
}
