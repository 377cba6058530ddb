/*
 * Read-only view of the audit-signing settings: the key store, signing key and certificate,
 * trusted certificates, signature-method name and the signing switch.
 */
package com.lanbelor.arr.configuration.cs;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface ARRAuditSignerConfiguration
{
	public KeyStore getKeyStore();

	public List<X509Certificate> getTrustedCertificates();

	public String getSignatureMethod();

	public PrivateKey getSigningKey();

	public X509Certificate getSigningCertificate();

	public Boolean isSignAudit();
}
