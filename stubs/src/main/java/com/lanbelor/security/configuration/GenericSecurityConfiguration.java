// Stand-in for the maker's security library (not served by any registry), written from this project's callers.
package com.lanbelor.security.configuration;

/** General security settings, read from system properties. */
public class GenericSecurityConfiguration {
	/** When true (the default), a failed hostname verification drops the connection. */
	public static final String VERIFY_HOSTNAME = "spirit.security.verifyHostname";

	public boolean isVerifyHostname() {
		return Boolean.parseBoolean(System.getProperty(VERIFY_HOSTNAME, Boolean.TRUE.toString()));
	}
}
