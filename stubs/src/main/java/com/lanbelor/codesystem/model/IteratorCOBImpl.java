// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of a list that a filter selects, in list order, as type T.
 */
public class IteratorCOBImpl<T> {

	private final List<T> list = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public IteratorCOBImpl(List<CodeObject> objects, COBIteratorFilter filter) {
		for (CodeObject c : objects) {
			if (filter.matches(c)) {
				list.add((T) c);
			}
		}
	}

	public List<T> getList() {
		return list;
	}
}
