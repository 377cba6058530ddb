// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.UDPE;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Finds objects below a start object, nearest first (breadth first); null when none matches.
 */
public class SusiFilter {

	private final CodeObject start;

	public SusiFilter(CodeObject start) {
		this.start = start;
	}

	/** The object with this element name or key. */
	@SuppressWarnings("unchecked")
	public <T> T resource(String name) {
		return (T) findObject(c -> name.equals(c.getElemName()) || name.equals(c.getKey()), false, true);
	}

	public TCPE tcpEndpoint(String key) {
		return (TCPE) findObject(c -> c instanceof TCPE && key.equals(c.getKey()), false, true);
	}

	public UDPE udpEndpoint(String key) {
		return (UDPE) findObject(c -> c instanceof UDPE && key.equals(c.getKey()), false, true);
	}

	/**
	 * The first object the filter selects.
	 *
	 * @param self also test the start object (first)
	 * @param deep search all descendants, not only the children
	 */
	public CodeObject findObject(COBIteratorFilter filter, boolean self, boolean deep) {
		Deque<CodeObject> todo = new ArrayDeque<>(start.getChilds());
		if (self && filter.matches(start)) {
			return start;
		}
		while (!todo.isEmpty()) {
			CodeObject c = todo.poll();
			if (filter.matches(c)) {
				return c;
			}
			if (deep) {
				todo.addAll(c.getChilds());
			}
		}
		return null;
	}
}
