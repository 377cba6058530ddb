// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.config.interfaces.security;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A loaded trust store and its certificates.
 */
public interface TrustStoreCfg {

	KeyStore trustStore();

	String trustStorePwd();

	List<X509Certificate> trustedCertificates();
}
