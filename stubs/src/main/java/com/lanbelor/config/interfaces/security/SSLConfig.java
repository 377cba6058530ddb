// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.config.interfaces.security;

import java.util.List;

/**
 * TLS settings: protocol, enabled cipher suites, own key and trusted certificates.
 */
public interface SSLConfig {

	String tlsVersion();

	List<String> cipherSuites();

	KeyStoreCfg keyStore();

	TrustStoreCfg trustStore();
}
