/*
 * Registers element names with the shared class model so the code system can map each name to a
 * configuration class. For example, "SpiritARR" maps to ARRConfigurationInterfaceImpl, and
 * "ARRFilter" maps to ARRFilterImpl. The registrations run in the static initializer, once, when
 * the class is first initialized. init() has an empty body, so calling it only forces that
 * initialization.
 */
package com.lanbelor.arr.configuration.cs;

import com.lanbelor.audit.client.configuration.cs.COBClassModelRFC5424AuditClient;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.COBClassModelSusi;

/**
 * COB class model for the audit server classes
 * 
 */
@SuppressWarnings("all")
public class COBClassModelArrConfiguration
{
	static
	{
		// The base and audit client models are initialized first, before the audit server names
		// are added.
		COBClassModelSusi.init();
		COBClassModelRFC5424AuditClient.init();
		COBClassModel.instance().addClassDef("SpiritARR", ARRConfigurationInterfaceImpl.class,
				"Audit Server Configuration");
		COBClassModel.instance().addClassDef("Filters", FiltersConfigurationImpl.class, "Filter configuration");
		COBClassModel.instance().addClassDef("ARRFilter", ARRFilterImpl.class, "Filter configuration (single)");
		COBClassModel.instance().addClassDef("HostnameFilter", HostnameFilterImpl.class, "Filter configuration (host)");
		COBClassModel.instance().addClassDef("PriorityFilter", PriorityFilterImpl.class,
				"Filter configuration (priority)");
		COBClassModel.instance().addClassDef("EventTypeFilter", EventTypeFilterImpl.class,
				"Filter configuration (event)");
		COBClassModel.instance().addClassDef("ARRAuditSignerConfiguration", ARRAuditSignerConfigurationImpl.class,
				"ARR AuditSigner configuration");
	}

	/**
	 * Initializes this class
	 */
	public static void init()
	{

	}
	

}
