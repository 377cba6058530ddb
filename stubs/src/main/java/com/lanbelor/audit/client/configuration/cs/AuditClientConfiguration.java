// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.audit.client.configuration.cs;

import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.UDPE;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Element AuditClientConfiguration: where audits are sent, a TCPEndpoint and/or UDPEndpoint
 * child; attributes defaultAppname, queueAudits and queueFile.
 */
public class AuditClientConfiguration extends SusiResourceImpl {

	/** The TCPEndpoint child, null when there is none. */
	public TCPE getTCPConfiguration() {
		return (TCPE) filter.findObject(new COBIteratorFilterClass(TCPE.class), false, false);
	}

	/** The UDPEndpoint child, null when there is none. */
	public UDPE getUDPConfiguration() {
		return (UDPE) filter.findObject(new COBIteratorFilterClass(UDPE.class), false, false);
	}

	public String getDefaultAppname() {
		return getAttrVal("defaultAppname");
	}

	public boolean isQueueAudits() {
		return getAttrValBool("queueAudits", false);
	}

	public String getQueueFile() {
		return getAttrVal("queueFile");
	}
}
