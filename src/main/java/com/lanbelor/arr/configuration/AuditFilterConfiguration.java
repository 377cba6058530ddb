/*
 * Carries the settings for one forwarding endpoint and the filters applied to audits sent there.
 * ARRConfiguration.populate builds one instance per configured filter entry through the setters
 * and collects them in a list. An endpoint uses either TLS, which fills host, port, alias,
 * passwords, keystore, key, certificate, truststore, ciphers and protocol, or UDP, which fills
 * only host and port. Getters return the stored references unchanged.
 */
package com.lanbelor.arr.configuration;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Holds the configuration of one endpoint the ARR forwards audits to,
 * together with the filters applied to those audits.
 * 
 */
public class AuditFilterConfiguration {
	
	/**Configuration related to the multiple endpoints the ARR will forward logs**/
	private String host;
	/**
	 * Both flags start false; populate sets exactly one of them per endpoint, and throws if
	 * neither TCP nor UDP is configured.
	 */
	private boolean isUDP;
	private boolean isTLS;
	/**
	 * Comes from the TCP config for TLS endpoints and from the UDP config otherwise.
	 */
	private int port;
	private List<String> ciphersuite;
	private String appName;
	private boolean isQueueAudits;
	private String queuefile;
	/**
	 * The key material fields below are filled only on the TLS path, so on UDP endpoints they
	 * remain null.
	 */
	private String keyAlias;
	private String keyStorePassword;
	private String truststorePassword;
	private KeyStore keystore;
	/**
	 * populate gets this key from the keystore with the keystore password, not a separate key
	 * password.
	 */
	private PrivateKey privateKey;
	private X509Certificate certificate;
	private KeyStore truststore;
	/**
	 * Set only when the configured value is non-empty, so filter_by_hostname can be true while
	 * this stays null; the same holds for priorityFilter.
	 */
	private String hostnameFilter;
	private String priorityFilter;
	/**
	 * Split on ";" by populate, so "A;B" becomes {"A", "B"}.
	 */
	private String[] eventCodes;
	/**
	 * populate sets filter_by_events only to true; when no event filter is configured it keeps its
	 * default false.
	 */
	private boolean filter_by_hostname;
	private boolean filter_by_priority;
	private boolean filter_by_events;
	/**
	 * Two separate flags with no check tying them together, so both can be true at once.
	 */
	private boolean filterByOr;
	private boolean filterByAnd;
	private String tlsProtocol;

	/**
	 * @return the filter_by_hostname
	 */
	public boolean isFilter_by_hostname() {
		return filter_by_hostname;
	}

	/**
	 * @param filter_by_hostname the filter_by_hostname to set
	 */
	public void setFilter_by_hostname(boolean filter_by_hostname) {
		this.filter_by_hostname = filter_by_hostname;
	}

	/**
	 * @return the filter_by_priority
	 */
	public boolean isFilter_by_priority() {
		return filter_by_priority;
	}

	/**
	 * @param filter_by_priority the filter_by_priority to set
	 */
	public void setFilter_by_priority(boolean filter_by_priority) {
		this.filter_by_priority = filter_by_priority;
	}

	/**
	 * @return the filter_by_events
	 */
	public boolean isFilter_by_events() {
		return filter_by_events;
	}

	/**
	 * @param filter_by_events the filter_by_events to set
	 */
	public void setFilter_by_events(boolean filter_by_events) {
		this.filter_by_events = filter_by_events;
	}




	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Only ever switches the flag on; nothing here clears it, and setTLS works the same way.
	 */
	public void setUDP() {
		this.isUDP = true;
	}
	
	public void setTLS() {
		this.isTLS = true;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public void setCiphersuite(List<String> ciphersuite) {
		this.ciphersuite = ciphersuite;
	}

	public void setAppname(String appname) {
		this.appName = appname;
	}

	public void setIsQueueAudits(boolean isQueueingAudits) {
		this.isQueueAudits = isQueueingAudits;
	}

	public void setQueueFile(String queueFile) {
		this.queuefile = queueFile;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keyStorePassword = keystorePassword;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public void setPrivateKey(PrivateKey myKey) {
		this.privateKey = myKey;
	}

	public void setCertificate(X509Certificate myCert) {
		this.certificate = myCert;
	}

	public void setTruststore(KeyStore truststore) {
		this.truststore = truststore;
	}
	
	public String getHost() {
		return host;
	}
	
	public boolean isUDP() {
		return isUDP;
	}
	
	public boolean isTLS() {
		return isTLS;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getAppName() {
		return appName;
	}

	public boolean isQueueAudits() {
		return isQueueAudits;
	}

	public String getQueuefile() {
		return queuefile;
	}

	public String getKeyAlias() {
		return keyAlias;
	}
	
	public List<String> getCiphersuite() {
		return ciphersuite;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public KeyStore getTruststore() {
		return truststore;
	}

	public void setHostnameFilter(String hostnameFilter) {
		this.hostnameFilter = hostnameFilter;
	}

	public void setPriorityFilter(String priorityFilter) {
		this.priorityFilter = priorityFilter;
	}

	/**
	 * Stores the array itself, so later changes to the caller's array show through getEventCodes.
	 */
	public void setEventCodesFilter(String[] eventFilter) {
		this.eventCodes = eventFilter;
	}
	
	public String getHostnameFilter() {
		return hostnameFilter;
	}

	public String getPriorityFilter() {
		return priorityFilter;
	}

	public String[] getEventCodes() {
		return eventCodes;
	}

	public void setFilterByOR(boolean booleanValue) {
		this.filterByOr = booleanValue;
	}

	public void setFilterByAND(boolean booleanValue) {
		this.filterByAnd = booleanValue;
		
	}
	
	public boolean isFilterByOr() {
		return this.filterByOr;
	}
	
	public boolean isFilterByAnd() {
		return this.filterByAnd;
	}

	public void setTlsProtocol(String tlsVersion) {
		this.tlsProtocol = tlsVersion;
	}
	
	public String getTlsProtocol() {
		return this.tlsProtocol;
	}
}
