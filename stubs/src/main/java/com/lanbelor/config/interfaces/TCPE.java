// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.config.interfaces;

import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

/**
 * A TCP endpoint: address, port, read timeout (ms) and, when secure, its TLS settings.
 */
public interface TCPE {

	String host();

	int port();

	int readTimeout();

	boolean isSecure();

	/** The TLS settings for the given side, null when there are none. */
	SSLConfig sslConfig(SSLConfigType type);
}
