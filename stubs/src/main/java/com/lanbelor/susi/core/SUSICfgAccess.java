// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Access to a named configuration, the file "&lt;name&gt;.xml" of the configuration folder.
 */
public class SUSICfgAccess {

	/**
	 * System property naming the configuration folder. Files not found there (or when it is not
	 * set) are read from the classpath folder /config/.
	 */
	public static final String CONFIG_DIR = "com.lanbelor.config.dir";

	private final String name;

	public SUSICfgAccess(String name) {
		this.name = name;
	}

	/** Reads the configuration. */
	public SusiCfg cfg() throws CodeSystemException {
		return new SusiCfg(name);
	}

	/**
	 * Opens a configuration file: an absolute path as it is; a relative one in the folder named by
	 * {@link #CONFIG_DIR}, else in /config/ on the classpath.
	 */
	public static InputStream open(String file) throws IOException {
		String dir = System.getProperty(CONFIG_DIR);
		File f = new File(file);
		if (!f.isAbsolute()) {
			f = dir == null ? null : new File(dir, file);
		}
		if (f != null && f.isFile()) {
			return new FileInputStream(f);
		}
		InputStream in = SUSICfgAccess.class.getResourceAsStream("/config/" + file);
		if (in == null) {
			throw new FileNotFoundException(file + " is neither in the configuration folder (" + dir + ") nor in /config/ on the classpath");
		}
		return in;
	}
}
