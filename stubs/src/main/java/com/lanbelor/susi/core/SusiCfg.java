// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.susi.core.resource.SusiFilter;

import java.io.IOException;
import java.io.InputStream;

/**
 * A configuration read from the file "&lt;name&gt;.xml" (see {@link SUSICfgAccess#open(String)}).
 */
public class SusiCfg extends CS {

	private final String name;

	public SusiCfg(String name) throws CodeSystemException {
		this.name = name;
		load();
	}

	/** Finds objects from the top of the configuration (the document element included). */
	public SusiFilter filter() {
		return new SusiFilter(root());
	}

	/**
	 * Reads the file again and tells the listeners: reloadStart before, reloadFinihsed once the
	 * new tree is in place. When the file cannot be read the previous tree stays and the
	 * exception is thrown, reloadFinihsed is not called.
	 */
	public synchronized void reload() throws CodeSystemException {
		listeners().forEach(l -> l.reloadStart(this));
		load();
		listeners().forEach(l -> l.reloadFinihsed(this));
	}

	private void load() throws CodeSystemException {
		try (InputStream in = SUSICfgAccess.open(name + ".xml")) {
			read(in);
		} catch (IOException e) {
			throw new CodeSystemException("Cannot read the configuration " + name + ": " + e.getMessage(), e);
		}
	}
}
