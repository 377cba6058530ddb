/*
 * Groups one keyed filter entry: hostname, priority and event-type criteria, plus an
 * AuditClientConfiguration returned alongside them.
 */
package com.lanbelor.arr.configuration.cs.interfaces;

import com.lanbelor.audit.client.configuration.cs.AuditClientConfiguration;

public interface ARRFilter {
	public String getKey();
	public HostnameFilter getHostnameFilter();
	public PriorityFilter getPriorityFilter();
	public EventTypeFilter getEventTypeFilter();
	public AuditClientConfiguration getClientConfiguration();
}
