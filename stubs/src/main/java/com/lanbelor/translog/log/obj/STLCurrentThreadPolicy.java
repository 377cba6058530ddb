// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.obj;

/** How a factory hands out messages to threads. */
public enum STLCurrentThreadPolicy {
	SingleInstanceOnThread
}
