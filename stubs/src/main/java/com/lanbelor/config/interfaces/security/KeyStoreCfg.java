// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.config.interfaces.security;

import java.security.KeyStore;

/**
 * A loaded key store, the alias of the key to use and the password of store and key.
 */
public interface KeyStoreCfg {

	KeyStore keyStore();

	String keyStoreAlias();

	String keyStorePwd();
}
