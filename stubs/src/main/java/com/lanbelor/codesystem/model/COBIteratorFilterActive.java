// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Selects objects whose "active" attribute is true or absent.
 */
public class COBIteratorFilterActive implements COBIteratorFilter {

	@Override
	public boolean matches(CodeObject c) {
		return c.getAttrValBool("active", true);
	}
}
