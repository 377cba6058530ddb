// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.UDPE;

/**
 * Element UDPEndpoint: attributes key, host, port.
 */
public class UDPEndpointImpl extends SusiResourceImpl implements UDPE {

	@Override
	public String host() {
		return getAttrVal("host");
	}

	@Override
	public int port() {
		return getAttrValInt("port");
	}
}
