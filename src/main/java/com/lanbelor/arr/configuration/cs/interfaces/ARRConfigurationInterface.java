/*
 * Declares the read-only settings that an ARR server implementation must supply: logging and
 * authentication flags, pool, queue and socket sizes, timing values, TCP and UDP settings, metrics
 * file paths, audit signer settings and filters. Only getters are declared, so each implementation
 * decides where the values come from.
 */
package com.lanbelor.arr.configuration.cs.interfaces;

import com.lanbelor.arr.configuration.cs.ARRAuditSignerConfiguration;
import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.UDPE;

public interface ARRConfigurationInterface {
	public boolean isLogIncorrectAudits();
	public String getLogIncorrectAuditsFile();
	public boolean isForceClientAuthentication();
	public boolean isBlockOnAuditForward();
	public int getPoolSize();
	public int getForwardPoolSize();
	public TCPE getTCPConfiguration();
	public UDPE getUDPConfiguration();
	/**
	 * Filters come through a FiltersConfiguration wrapper whose list holds ARRFilter entries.
	 */
	public FiltersConfiguration getFilters();
	public int getMaxIncomingQueueBacklog();
	public int getMaxSocketBacklog();
	public int getMaxAuditStorerLength();
	public int getRejectedTimeOutMsec();
	public boolean isValidateSignature();
	public int getSleepTime();
	public int getWindowSize();
	public String getTCPMetricsFilePath();
	public String getUDPMetricsFilePath();
	public ARRAuditSignerConfiguration getAuditSignerConfiguration();
}
