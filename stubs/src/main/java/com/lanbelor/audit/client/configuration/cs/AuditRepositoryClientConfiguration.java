// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.audit.client.configuration.cs;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;

/**
 * The audit client's own configuration: element AuditRepositoryClientConfiguration of the
 * configuration "AuditRepositoryClient" (file AuditRepositoryClient.xml).
 */
public class AuditRepositoryClientConfiguration extends AuditClientConfiguration {

	public static final String CONFIG_NAME = "AuditRepositoryClient";

	private static SusiCfg cfg;

	/** Read on first use. */
	public static synchronized AuditRepositoryClientConfiguration getInstance() throws CodeSystemException {
		if (cfg == null) {
			COBClassModelRFC5424AuditClient.init();
			cfg = new SUSICfgAccess(CONFIG_NAME).cfg();
		}
		return cfg.filter().resource("AuditRepositoryClientConfiguration");
	}
}
