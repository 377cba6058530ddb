/*
 * Holds the configuration of one audit server filter. In afterInitCS, the code looks up the
 * hostname, priority and event-type filter resources by element name, along with an audit client
 * configuration. The getters then return these stored references. getResourceList builds a
 * separate list of the active children that are instances of a given class.
 */
package com.lanbelor.arr.configuration.cs;

import com.lanbelor.arr.configuration.cs.interfaces.ARRFilter;
import com.lanbelor.arr.configuration.cs.interfaces.EventTypeFilter;
import com.lanbelor.arr.configuration.cs.interfaces.HostnameFilter;
import com.lanbelor.arr.configuration.cs.interfaces.PriorityFilter;
import com.lanbelor.audit.client.configuration.cs.AuditClientConfiguration;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.util.List;

/**
 * Single audit server filter configuration implementation.
 */
public class ARRFilterImpl extends SusiResourceImpl implements ARRFilter
{
	private AuditClientConfiguration client;
	private HostnameFilter hostnameFilter;
	private EventTypeFilter eventTypeFilter;
	private PriorityFilter priorityFilter;
	/**
	 * The {@code serialVersionUID}
	 */
	private static final long serialVersionUID = -3287961018719665602L;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		this.hostnameFilter = this.filter.resource("HostnameFilter");
		this.priorityFilter = this.filter.resource("PriorityFilter");
		this.eventTypeFilter = this.filter.resource("EventTypeFilter");
		this.client = this.filter().resource("AuditClientConfiguration");
	}

	

	/**
	 * The getters return null until afterInitCS has resolved the resources.
	 */
	@Override
	public AuditClientConfiguration getClientConfiguration()
	{
		return this.client;
	}

	/**
	 * Retrieves a resource List for the given class
	 * 
	 * @param <T>
	 *            The generic return class type
	 * @param clazz
	 *            The class type to search for
	 * @return the list of all found resources
	 */
	protected <T> List<T> getResourceList(final Class<T> clazz)
	{
		// A child matches only if it is an instance of clazz and its "active" attribute reads
		// true. The lookup passes true as the default. For example, a matching child with no
		// "active" attribute is included, and one with active="false" is left out.
		final COBIteratorFilter activeOfClass = new COBIteratorFilter()
		{
			@Override
			public boolean matches(final CodeObject c)
			{
				return (clazz.isInstance(c) && c.getAttrValBool("active", true));
			}
		};
		return (new IteratorCOBImpl<T>(this.getChilds(), activeOfClass)
		{
		}.getList());
	}

	@Override
	public HostnameFilter getHostnameFilter()
	{
		return this.hostnameFilter;
	}

	 @Override
	public PriorityFilter getPriorityFilter()
	{
		return this.priorityFilter;
	}

	 @Override
	public EventTypeFilter getEventTypeFilter()
	{
		return this.eventTypeFilter;
	}
}
