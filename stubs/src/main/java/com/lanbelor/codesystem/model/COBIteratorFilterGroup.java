// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Selects objects that all the filters of the group select.
 */
public class COBIteratorFilterGroup implements COBIteratorFilter {

	private final COBIteratorFilter[] filters;

	public COBIteratorFilterGroup(COBIteratorFilter[] filters) {
		this.filters = filters;
	}

	@Override
	public boolean matches(CodeObject c) {
		for (COBIteratorFilter f : filters) {
			if (!f.matches(c)) {
				return false;
			}
		}
		return true;
	}
}
