package com.lanbelor.arr.network;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;

/**
 * Starts and stops the audit record repository together with the EJB container.
 *
 */
@Singleton
@Startup
public class AuditRepositoryService {


	@PostConstruct
	public void startService() throws Exception {
		ARR.getInstance().start();

	}

	@PreDestroy
	public void stopService() throws Exception {
		ARR.getInstance().stop();

	}

}
