// Stand-in for the maker's security library (not served by any registry), written from this project's callers.
package com.lanbelor.security.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks that the peer's certificate names the host: one of its DNS or IP subject alternative
 * names, or its CN when it has no such name, must equal the host (case-insensitive; a leading
 * "*." of a DNS name stands for exactly one label). Trust in the certificate itself is left to the
 * TLS handshake, so the name and the truststore are not used here.
 */
public class SpiritHostnameVerifier implements HostnameVerifier {
	private static final Logger L = LogManager.getLogger(SpiritHostnameVerifier.class);
	private static final int SAN_DNS = 2;
	private static final int SAN_IP = 7;

	public SpiritHostnameVerifier(String name, KeyStore truststore) {
	}

	@Override
	public boolean verify(String host, SSLSession session) {
		try {
			X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
			for (String name : names(cert)) {
				if (matches(host, name)) {
					return true;
				}
			}
			L.warn("The certificate of " + cert.getSubjectX500Principal() + " does not name " + host);
		} catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException e) {
			L.warn("Unable to read the peer certificate of " + host, e);
		}
		return false;
	}

	private static List<String> names(X509Certificate cert) throws CertificateParsingException, InvalidNameException {
		List<String> names = new ArrayList<>();
		Collection<List<?>> sans = cert.getSubjectAlternativeNames();
		if (sans != null) {
			for (List<?> san : sans) {
				int type = (Integer) san.get(0);
				if (type == SAN_DNS || type == SAN_IP) {
					names.add((String) san.get(1));
				}
			}
		}
		if (names.isEmpty()) {
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					names.add(rdn.getValue().toString());
				}
			}
		}
		return names;
	}

	private static boolean matches(String host, String name) {
		if (name.startsWith("*.")) {
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
		}
		return host.equalsIgnoreCase(name);
	}
}
