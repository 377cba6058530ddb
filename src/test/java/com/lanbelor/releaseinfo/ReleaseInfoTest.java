/*
 * Runs two main methods with System.out redirected to a buffer and asserts on fragments of the
 * captured text.
 */
package com.lanbelor.releaseinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The release-info command of a part and the REMOVEME demo, run through their main methods.
 */
class ReleaseInfoTest {

	/**
	 * Restores the previous System.out in finally, so a throwing main cannot leave later output
	 * going into this buffer; the bytes decode with the platform charset.
	 */
	private static String run(ThrowingMain main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	/**
	 * Unlike Runnable, this lets the lambdas call main methods that throw checked exceptions.
	 */
	interface ThrowingMain {
		void run() throws Exception;
	}

	@Test
	void releaseInfoPrintsItsOwnProjectAndVersion() throws Exception {
		String text = run(() -> com.lanbelor.releaseinfo.arrutils.AppReleaseInfo.main(new String[] { "-t" }));
		assertTrue(text.contains("ARRUtils"), text);
		assertTrue(text.contains("TRUNK-SNAPSHOT"), text);
	}

	@Test
	void theDemoPrintsItsFilteredLists() throws Exception {
		String text = run(() -> com.lanbelor.arr.db.bean.REMOVEME.Main.main(new String[0]));
		assertTrue(text.contains("Filtered List using java8: [RED, BLUE, GREEN, YELLOW]"), text);
		assertTrue(text.contains("Filtered List as String using java8: RED,BLUE,GREEN"), text);
	}
}
