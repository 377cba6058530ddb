// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.config.interfaces;

/**
 * A UDP endpoint.
 */
public interface UDPE {

	String host();

	int port();
}
