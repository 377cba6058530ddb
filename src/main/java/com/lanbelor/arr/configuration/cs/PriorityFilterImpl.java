package com.lanbelor.arr.configuration.cs;

import com.lanbelor.arr.configuration.cs.interfaces.PriorityFilter;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Holds the "value" attribute of a PriorityFilter element as text. It is kept as a String and is
 * not parsed or range-checked here.
 */
public class PriorityFilterImpl extends SusiResourceImpl implements PriorityFilter
{
	private String value;
	/**
	 * The {@code serialVersionUID}
	 */
	private static final long serialVersionUID = -3287961018719665602L;

	/**
	 * Automatically constructed with the help of the code system
	 */
	public PriorityFilterImpl()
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
