// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.resource.SSLConfigImpl;
import com.lanbelor.susi.core.resource.StoreCfgImpl;
import com.lanbelor.susi.core.resource.TCPEndpointImpl;
import com.lanbelor.susi.core.resource.UDPEndpointImpl;

/**
 * Registers the framework's own configuration elements.
 */
public class COBClassModelSusi {

	static {
		COBClassModel.instance().addClassDef("TCPEndpoint", TCPEndpointImpl.class, "TCP endpoint");
		COBClassModel.instance().addClassDef("UDPEndpoint", UDPEndpointImpl.class, "UDP endpoint");
		COBClassModel.instance().addClassDef("SSLConfig", SSLConfigImpl.class, "TLS settings");
		COBClassModel.instance().addClassDef("KeyStore", StoreCfgImpl.class, "Key store");
		COBClassModel.instance().addClassDef("TrustStore", StoreCfgImpl.class, "Trust store");
	}

	/** Runs the registration once. */
	public static void init() {
	}
}
