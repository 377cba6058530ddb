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
	public void startService() {
		ARR.getInstance().start();

	}

	/**
	 * Lifecycle methods may not throw checked exceptions, so a failed stop is rethrown unchecked.
	 */
	@PreDestroy
	public void stopService() {
		try {
			ARR.getInstance().stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

	}

}
