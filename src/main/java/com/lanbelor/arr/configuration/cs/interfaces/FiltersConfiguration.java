/*
 * Exposes the list of ARRFilter entries, each with its own key.
 */
package com.lanbelor.arr.configuration.cs.interfaces;

import java.util.List;

public interface FiltersConfiguration {
	public List<ARRFilter> getFilters();
}
