// Stand-in for the maker's licence library (not served by any registry), written from this project's callers.
package com.lanbelor.license;

import com.lanbelor.license.values.Product;
import com.lanbelor.translog.log.msg.SLog;

/**
 * Stands in for the licence server. No licence server is reachable from this stand-in, so no
 * licence can ever be verified: every check is refused.
 */
public class LicenseEnforcer {

	private LicenseEnforcer() {
	}

	public static void enforceProduct(Product product, SLog log) {
		String text = "No licence could be verified for product " + product;
		log.error(text);
		throw new SecurityException(text);
	}
}
