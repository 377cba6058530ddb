package com.lanbelor.arr.configuration.cs;

import com.lanbelor.arr.configuration.cs.interfaces.EventTypeFilter;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Holds the "value" attribute of an EventTypeFilter element as plain text. The text is not parsed
 * or checked here.
 */
public class EventTypeFilterImpl extends SusiResourceImpl implements EventTypeFilter
{
	private String value;
	/**
	 * The {@code serialVersionUID}
	 */
	private static final long serialVersionUID = -3287961018719665602L;

	/**
	 * Automatically constructed with the help of the code system
	 */
	public EventTypeFilterImpl()
	{
		super();
	}

	/**
	 * Automatically invoked once the XML node is linked to this instance
	 */
	@Override
	public void afterInitCS() throws CodeSystemException
	{
		// Read once at link time, so later changes only show after a reload.
		this.value = this.getAttrVal("value");
	}

	@Override
	public String getValue()
	{
		return value;
	}
}
