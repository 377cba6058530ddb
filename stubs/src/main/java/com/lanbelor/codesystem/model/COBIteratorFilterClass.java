// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Selects objects of a class or interface.
 */
public class COBIteratorFilterClass implements COBIteratorFilter {

	private final Class<?> clazz;

	public COBIteratorFilterClass(Class<?> clazz) {
		this.clazz = clazz;
	}

	@Override
	public boolean matches(CodeObject c) {
		return clazz.isInstance(c);
	}
}
