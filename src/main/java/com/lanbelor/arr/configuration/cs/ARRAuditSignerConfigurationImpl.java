/*
 * Fills the audit-signing settings when the code system calls afterInitCS. It reads the
 * signatureMethod and signAudit attributes, then walks the child objects. A "KeyStore" child
 * supplies the key store, the private key and the certificate under the configured alias. A
 * "TrustStore" child supplies the trusted certificates. The getters only return the stored fields,
 * so they return null before afterInitCS has run or when the matching child is absent.
 */
package com.lanbelor.arr.configuration.cs;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ARRAuditSignerConfigurationImpl extends SusiResourceImpl implements ARRAuditSignerConfiguration
{
	private static final long serialVersionUID = -5241114715298838180L;

	private String signatureMethod;

	private List<X509Certificate> truststore;

	private PrivateKey signingKey;
	
	private KeyStore keystore;

	private X509Certificate signingCertificate;

	private Boolean signAudit;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		this.signatureMethod = this.getAttrVal("signatureMethod");
		this.signAudit = this.getAttrValBool("signAudit");
		
		ArrayList<CodeObject> arList = getChilds();
		Iterator<CodeObject> arListIte = arList.iterator();

		// If several children share an element name, each one overwrites the fields set by the one
		// before it, so the last child wins.
		while (arListIte.hasNext())
		{
			CodeObject obj = arListIte.next();

			// Children with any other element name are skipped.
			if (obj.getElemName().equals("KeyStore"))
			{

				KeyStoreCfg ks = (KeyStoreCfg) obj;

				this.setKeystore(ks);

				try
				{
					// The key and the certificate are looked up under the same alias, so the
					// certificate belongs to the key. If no password is set, toCharArray throws a
					// NullPointerException, which the catch below handles.
					this.setSigningKey(ks.keyStore().getKey(ks.keyStoreAlias(), ks.keyStorePwd().toCharArray()));
					this.setSigningCertificate(ks.keyStore().getCertificate(ks.keyStoreAlias()));
				}
				catch (NullPointerException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e)
				{
					// Any of these failures stops initialization with a CodeSystemException
					// instead of leaving a partly loaded signer.
					throw new CodeSystemException("Unable to load the keys. Are all the parameters set (alias, password)?");
				}

			}
			else if (obj.getElemName().equals("TrustStore"))
			{
				TrustStoreCfg ts = (TrustStoreCfg) obj;

				this.setTruststore(ts);
			}
		}
	}

	private void setSigningCertificate(Certificate certificate)
	{
		// If the alias is not in the store, KeyStore.getCertificate returns null, and this field
		// stays null.
		this.signingCertificate = (X509Certificate) certificate;
	}

	private void setSigningKey(Key key)
	{
		this.signingKey = (PrivateKey) key;

	}

	private void setTruststore(TrustStoreCfg ts)
	{
		this.truststore = ts.trustedCertificates();

	}

	private void setKeystore(KeyStoreCfg ks)
	{
		this.keystore = ks.keyStore();
	}

	@Override
	public KeyStore getKeyStore()
	{

		return keystore;
	}

	@Override
	public List<X509Certificate> getTrustedCertificates()
	{
		return truststore;
	}

	@Override
	public String getSignatureMethod()
	{
		return signatureMethod;
	}

	@Override
	public PrivateKey getSigningKey()
	{
		return signingKey;
	}

	@Override
	public X509Certificate getSigningCertificate()
	{
		return signingCertificate;
	}

	@Override
	public Boolean isSignAudit()
	{
		return this.signAudit;
	}
}
