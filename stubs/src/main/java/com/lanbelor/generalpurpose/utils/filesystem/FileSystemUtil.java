// Stand-in for the maker's general-purpose library (not served by any registry), written from this project's callers.
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileSystemUtil {

	private FileSystemUtil() {
	}

	/** Creates the directory with its parents, and in it the file when file is not null; existing ones are kept. */
	public static void createDirAndOrFile(String dir, String file) throws IOException {
		Files.createDirectories(Path.of(dir));
		if (file != null && !Files.exists(Path.of(dir, file))) {
			Files.createFile(Path.of(dir, file));
		}
	}
}
