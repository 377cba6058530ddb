// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.audit.client.configuration.cs;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.COBClassModelSusi;

/**
 * Registers the audit client's configuration elements (and the framework's endpoints they hold).
 */
public class COBClassModelRFC5424AuditClient {

	static {
		COBClassModelSusi.init();
		COBClassModel.instance().addClassDef("AuditClientConfiguration", AuditClientConfiguration.class,
				"Audit client configuration");
		COBClassModel.instance().addClassDef("AuditRepositoryClientConfiguration", AuditRepositoryClientConfiguration.class,
				"Audit repository the client sends to");
	}

	/** Runs the registration once. */
	public static void init() {
	}
}
