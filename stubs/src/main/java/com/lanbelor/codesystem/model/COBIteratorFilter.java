// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Selects configuration objects.
 */
public interface COBIteratorFilter {

	boolean matches(CodeObject c);
}
