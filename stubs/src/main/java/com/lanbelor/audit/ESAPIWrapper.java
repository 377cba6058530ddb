// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.audit;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * Input validation of configuration values. Each method returns the valid value and throws
 * IllegalArgumentException, naming the context, for anything else.
 */
public class ESAPIWrapper {

	private ESAPIWrapper() {
	}

	/**
	 * A file path below parent whose extension is one of extensions (case ignored); returned as
	 * given.
	 */
	public static String validateFileNameAndPath(String path, File parent, List<String> extensions, String context) {
		if (path == null || path.isEmpty()) {
			throw invalid(context, "file path missing");
		}
		if (!Path.of(path).toAbsolutePath().normalize().startsWith(parent.toPath().toAbsolutePath().normalize())) {
			throw invalid(context, "file path " + path + " outside " + parent);
		}
		String name = new File(path).getName().toLowerCase();
		if (extensions.stream().noneMatch(e -> name.endsWith("." + e.toLowerCase()))) {
			throw invalid(context, "file " + path + " has not one of the extensions " + extensions);
		}
		return path;
	}

	/** An integer from min to max, both included. */
	public static int validateInt(String value, int min, int max, String context) {
		int i;
		try {
			i = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw invalid(context, "not an integer: " + value);
		}
		if (i < min || i > max) {
			throw invalid(context, value + " is not between " + min + " and " + max);
		}
		return i;
	}

	/** A value of at most maxLength printable ASCII characters. */
	public static String validatePrintable(String context, String value, int maxLength) {
		if (value == null) {
			throw invalid(context, "value missing");
		}
		if (value.length() > maxLength) {
			throw invalid(context, "value longer than " + maxLength);
		}
		if (!value.chars().allMatch(c -> c >= 0x20 && c < 0x7F)) {
			throw invalid(context, "value with characters that are not printable");
		}
		return value;
	}

	private static IllegalArgumentException invalid(String context, String message) {
		return new IllegalArgumentException(context + ": " + message);
	}
}
