// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;
import com.lanbelor.susi.core.SUSICfgAccess;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Elements KeyStore and TrustStore: attributes file (PKCS12 or JKS; found like the configuration
 * file, see {@link SUSICfgAccess#open(String)}), password and, for a key store, alias.
 */
public class StoreCfgImpl extends SusiResourceImpl implements KeyStoreCfg, TrustStoreCfg {

	private KeyStore store;
	private final List<X509Certificate> certificates = new ArrayList<>();

	@Override
	public void afterInitCS() throws CodeSystemException {
		try (InputStream in = SUSICfgAccess.open(getAttrVal("file"))) {
			// The JDK's PKCS12 key store also reads JKS files.
			store = KeyStore.getInstance("PKCS12");
			store.load(in, getAttrVal("password").toCharArray());
			for (String alias : Collections.list(store.aliases())) {
				if (store.getCertificate(alias) instanceof X509Certificate) {
					certificates.add((X509Certificate) store.getCertificate(alias));
				}
			}
		} catch (IOException | GeneralSecurityException | NullPointerException e) {
			throw new CodeSystemException("Cannot load the key store " + getAttrVal("file") + " (attributes file and password): " + e.getMessage(), e);
		}
	}

	@Override
	public KeyStore keyStore() {
		return store;
	}

	@Override
	public String keyStoreAlias() {
		return getAttrVal("alias");
	}

	@Override
	public String keyStorePwd() {
		return getAttrVal("password");
	}

	@Override
	public KeyStore trustStore() {
		return store;
	}

	@Override
	public String trustStorePwd() {
		return getAttrVal("password");
	}

	@Override
	public List<X509Certificate> trustedCertificates() {
		return certificates;
	}
}
