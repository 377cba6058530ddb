// Stand-in for the maker's security library (not served by any registry), written from this project's callers.
package com.lanbelor.security.configuration;

/** Holds the one general security configuration. */
public class SecurityConfiguration {
	private static final SecurityConfiguration INSTANCE = new SecurityConfiguration();

	private final GenericSecurityConfiguration configuration = new GenericSecurityConfiguration();

	private SecurityConfiguration() {
	}

	public static SecurityConfiguration getInstance() {
		return INSTANCE;
	}

	public GenericSecurityConfiguration getConfiguration() {
		return configuration;
	}
}
