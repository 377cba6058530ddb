// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;

import java.util.List;

/**
 * Element SSLConfig: attributes type (Server or Client), tlsVersion and cipherSuites (separated by
 * commas or blanks); children KeyStore and TrustStore.
 */
public class SSLConfigImpl extends SusiResourceImpl implements SSLConfig {

	@Override
	public String tlsVersion() {
		return getAttrVal("tlsVersion");
	}

	/** The listed suites; empty when the attribute is absent. */
	@Override
	public List<String> cipherSuites() {
		String v = getAttrVal("cipherSuites");
		return v == null || v.isBlank() ? List.of() : List.of(v.trim().split("[,\\s]+"));
	}

	@Override
	public KeyStoreCfg keyStore() {
		return filter.resource("KeyStore");
	}

	@Override
	public TrustStoreCfg trustStore() {
		return filter.resource("TrustStore");
	}
}
