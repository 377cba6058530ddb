package com.lanbelor.arr.configuration.cs;

import com.lanbelor.arr.configuration.cs.interfaces.ARRFilter;
import com.lanbelor.arr.configuration.cs.interfaces.FiltersConfiguration;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.util.List;

/**
 *Root configuration of all audit server filter configurations.
 *
 */
public class FiltersConfigurationImpl extends SusiResourceImpl implements FiltersConfiguration
{
	private static final long serialVersionUID = 2479274429534094962L;
	
	private List<ARRFilter> filters;
	
	/**
	 * Automatically constructed with the help of the code system
	 */
	public FiltersConfigurationImpl()
	{
		super();
	}

	/**
	 * Automatically invoked once the XML node is linked to this instance
	 */
	@Override
	public void afterInitCS() throws CodeSystemException
	{
		// Read once at link time. Only ARRFilter children that are active are kept in the list.
		filters = getResourceList(ARRFilter.class);
	}

	@Override
	public List<ARRFilter> getFilters()
	{
		return filters;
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
		final COBIteratorFilter activeOfClass = new COBIteratorFilter()
		{
			@Override
			public boolean matches(final CodeObject c)
			{
				// True is passed as the default for "active", so a filter without that attribute
				// counts as active.
				return (clazz.isInstance(c) && c.getAttrValBool("active", true));
			}
		};
		return (new IteratorCOBImpl<T>(getChilds(), activeOfClass)
		{
		}.getList());
	}
}
