// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.config.interfaces.security;

/**
 * The side of a TLS connection an SSL configuration is for.
 */
public enum SSLConfigType {
	Server, Client
}
