// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Base of the configuration element classes: a code object that can find the objects below it.
 */
public class SusiResourceImpl extends CodeObject {

	protected final SusiFilter filter = new SusiFilter(this);

	public SusiFilter filter() {
		return filter;
	}
}
