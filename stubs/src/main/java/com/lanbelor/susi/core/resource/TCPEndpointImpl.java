// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

/**
 * Element TCPEndpoint: attributes key, host, port, readTimeout (ms), isSecure; SSLConfig children
 * (type Server or Client; without a type one serves both sides).
 */
public class TCPEndpointImpl extends SusiResourceImpl implements TCPE {

	@Override
	public String host() {
		return getAttrVal("host");
	}

	@Override
	public int port() {
		return getAttrValInt("port");
	}

	@Override
	public int readTimeout() {
		return getAttrValInt("readTimeout");
	}

	@Override
	public boolean isSecure() {
		return getAttrValBool("isSecure", false);
	}

	@Override
	public SSLConfig sslConfig(SSLConfigType type) {
		return (SSLConfig) filter.findObject(c -> c instanceof SSLConfig
				&& (c.getAttrVal("type") == null || type.name().equals(c.getAttrVal("type"))), false, false);
	}
}
