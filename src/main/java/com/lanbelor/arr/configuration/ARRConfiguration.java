package com.lanbelor.arr.configuration;

import com.lanbelor.arr.configuration.cs.ARRAuditSignerConfiguration;
import com.lanbelor.arr.configuration.cs.ARRServerConfigurationReloader;
import com.lanbelor.arr.configuration.cs.COBClassModelArrConfiguration;
import com.lanbelor.arr.configuration.cs.interfaces.ARRConfigurationInterface;
import com.lanbelor.arr.configuration.cs.interfaces.ARRFilter;
import com.lanbelor.arr.configuration.cs.interfaces.EventTypeFilter;
import com.lanbelor.arr.configuration.cs.interfaces.FiltersConfiguration;
import com.lanbelor.arr.configuration.cs.interfaces.HostnameFilter;
import com.lanbelor.arr.configuration.cs.interfaces.PriorityFilter;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.ESAPIWrapper;
import com.lanbelor.audit.client.configuration.cs.AuditClientConfiguration;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.UDPE;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;

/**
 * Holds the ARR configuration as an object. It implements de singleton pattern.
 * 
 */
public class ARRConfiguration {

	private ARRAuditSignerConfiguration signAuditConf; 
	
	/** if true, log incorrect audits (for debugging) **/
	private boolean log_incorrect_audits;
	
	/** File to store incorrect audits (for debugging) **/
	private String path_incorrect_audits;
	
	/** if true, force client to authenticate **/
	private boolean force_client_authn;
	
	/** block when a client queue is full **/
	private boolean block_on_forward;
	
	/** Pool size (ie.number of threads to process audits received) **/
	private int pool_size;
	
	/** Forward pool size **/
	private int forward_pool_size;
	
	private int maxIncomingQueueBacklog;	
	
	private int maxSocketBacklog;
	
	private int maxAuditStorerLength;

	private int rejectedTimeOutMsec;
	
	private int sleepTime;
	
	private int windowSize;
	
	/** Path to the metrics file for TCP **/
	private String tcpMetricsFilePath;
	
	/** Path to the metrics file for UDP **/
	private String udpMetricsFilePath;
	
	/** Address where the UDP listener should bind to **/
	private String udpBindAddress;
	
	/** UDP port to listen to application clients messages **/
	private int udpport;
	
	/** Address where the TCP over TLS listener should bind to **/
	private String tcpBindAddress;
	
	/** Port to listen to client requests for TCP **/
	private int tcpsport;
	
	/** Socket timeout **/
	private int socket_timeout;
	
	private String tls_protocol;
	private List<String> tls_ciphersuite;
	
	/** Truststore loaded from the server SSL configuration **/ 
	private KeyStore truststore;
	/** Keystore loaded from the server SSL configuration **/
	private KeyStore keystore;				
	
	/** Key alias within the keystore **/
	private String keyAlias;
	/** keystore password **/
	private String keystorePassword;
	/** truststore password **/
	private String truststorePassword;
	/** key password **/
	private String keyPassword;
	/** Key retrieved from keystore **/
	private PrivateKey myKey;
	/** Certificate retrieved from keystore **/
	private X509Certificate myCert;

	/** Validate signature **/
	private boolean validateSignature;
	
	private static final String CONFIG_NAME="SpiritARR";
	
	/**Configuration related to the multiple endpoints the ARR will forward logs**/
	private ArrayList<AuditFilterConfiguration> auditFilterConf;
	
	private volatile static ARRConfiguration instance;
	private Logger l = LogManager.getLogger(ARRConfiguration.class);
	private int configurationport;
	private String configurationhost;
	private ARRConfigurationInterface configuration;
	private static SusiCfg susiCfg = null;
	
	private static final String CONTEXT = "ARRConfiguration"; 
	private static final File PARENT = new File("/");
	
	/**
	 * Reloads ARR configuration from a SUSIcfg
	 * 
	 * @throws Exception
	 */
	public synchronized void reload() throws Exception{
		// susiCfg is static and shared. Only the first reload creates it and registers the
		// reloader; later reloads re-read the resource from the same source.
		if(susiCfg == null){
			susiCfg = new SUSICfgAccess(CONFIG_NAME).cfg();
			addListener(susiCfg, new ARRServerConfigurationReloader());
		}
		
		// The resource must implement ARRConfigurationInterface, or this cast throws
		// ClassCastException.
		configuration = (ARRConfigurationInterface) susiCfg.filter().resource(CONFIG_NAME);
		
		// populate() overwrites fields one at a time. If it throws part way, fields set before the
		// failure hold new values and the rest keep the previous ones.
		populate();
	}
	
	/**
	 * Replaces the shared static SusiCfg. Because susiCfg is then non-null, reload() skips its
	 * creation branch and reads the resource from cs.
	 */
	public synchronized void reload(SusiCfg cs) throws Exception{
		susiCfg = cs;
		addListener(susiCfg, new ARRServerConfigurationReloader());
		reload();
	}

	/**
	 * Registers at most one reloader per SusiCfg, matched by type, not instance. If the cast to CS
	 * or listeners() throws, found stays false and the listener is added anyway.
	 */
	private void addListener(SusiCfg susiCfg,
			ARRServerConfigurationReloader listener) {

		boolean found = false;
		try{
				
			found = ((CS)susiCfg).listeners().
						stream()
						.filter(x -> x instanceof ARRServerConfigurationReloader)
						.findAny()
						.isPresent();
		}catch(Exception e){/*Do nothing*/}//Ignore exception
		
		if(!found){
			susiCfg.addListener(listener);
		}
	}

	/**
	 * Private so that getInstance() is the only way to create an instance.
	 * COBClassModelArrConfiguration.init() runs before reload(), which reads and casts the
	 * configuration resource.
	 */
	private ARRConfiguration() {
		l.debug("Starting loading a configuration for the audit record repository");
		COBClassModelArrConfiguration.init();

		try {
			reload();
		} catch (Exception e) {
			l.error(e);
			throw new RuntimeException(e);
		}
	}
	
	private void populate() throws Exception{
		log_incorrect_audits = configuration.isLogIncorrectAudits();
		l.debug("log_incorrect_audits: " + String.valueOf(log_incorrect_audits));
		
		this.signAuditConf = configuration.getAuditSignerConfiguration();
		
		path_incorrect_audits = configuration.getLogIncorrectAuditsFile();
		// Only a non-empty path is validated, against root "/" and the "txt" extension. The
		// validated value replaces the configured one; null or "" is kept unchanged.
		if( path_incorrect_audits!=null && path_incorrect_audits.length() > 0 ){
			List<String> li = new LinkedList<String>();
			li.add("txt");
			path_incorrect_audits = ESAPIWrapper.validateFileNameAndPath(path_incorrect_audits,PARENT,li,CONTEXT);
		}
		l.debug("file_incorrect: " + path_incorrect_audits);
		
		force_client_authn = configuration.isForceClientAuthentication();
		l.debug("force_client_authn: " + force_client_authn);
		
		block_on_forward = configuration.isBlockOnAuditForward();
		l.debug("block_on_forward: " + block_on_forward);
		
		pool_size = configuration.getPoolSize();
		// String.valueOf turns the int into the string form validateInt takes; the bounds passed
		// are 1 and 1024. The same bounds are used for the backlog, storer, timeout, window and
		// sleep values below.
		ESAPIWrapper.validateInt(String.valueOf(pool_size),1,1024,CONTEXT);
		l.debug("pool_size: " + pool_size);
		
		tcpMetricsFilePath = configuration.getTCPMetricsFilePath();
		l.debug("tcpMetricsFilePath: " + tcpMetricsFilePath);
		
		udpMetricsFilePath = configuration.getUDPMetricsFilePath();
		l.debug("udpMetricsFilePath: " + udpMetricsFilePath);
		
		forward_pool_size = configuration.getForwardPoolSize();
		ESAPIWrapper.validateInt(String.valueOf(forward_pool_size),1,1024,CONTEXT);
		l.debug("forward_pool_size: " + forward_pool_size);
		
		maxIncomingQueueBacklog = configuration.getMaxIncomingQueueBacklog();
		ESAPIWrapper.validateInt(String.valueOf(maxIncomingQueueBacklog),1,1024,CONTEXT);
		l.debug("maxIncomingQueueBacklog: " + maxIncomingQueueBacklog);
		
		maxSocketBacklog = configuration.getMaxSocketBacklog();
		ESAPIWrapper.validateInt(String.valueOf(maxSocketBacklog),1,1024,CONTEXT);
		l.debug("maxSocketBacklog: " + maxSocketBacklog);
		
		maxAuditStorerLength = configuration.getMaxAuditStorerLength();
		ESAPIWrapper.validateInt(String.valueOf(maxAuditStorerLength),1,1024,CONTEXT);
		l.debug("maxAuditStorerLength: " + maxAuditStorerLength);
		
		rejectedTimeOutMsec = configuration.getRejectedTimeOutMsec();
		// With these bounds the rejection timeout is between 1 and 1024 milliseconds.
		ESAPIWrapper.validateInt(String.valueOf(rejectedTimeOutMsec),1,1024,CONTEXT);
		l.debug("rejectedTimeOutMsec: " + rejectedTimeOutMsec);
		
		validateSignature = configuration.isValidateSignature();
		l.debug("validateSignature: " + validateSignature);
		
		windowSize = configuration.getWindowSize();
		ESAPIWrapper.validateInt(String.valueOf(windowSize),1,1024,CONTEXT);
		l.debug("windowSize: " + windowSize);
		
		sleepTime = configuration.getSleepTime();
		ESAPIWrapper.validateInt(String.valueOf(sleepTime),1,1024,CONTEXT);
		l.debug("sleepTime: " + sleepTime);
		
		TCPE tcpconf = configuration.getTCPConfiguration();
		UDPE udpconf = configuration.getUDPConfiguration();
		
		udpBindAddress = udpconf.host();
		l.debug("udpBindAddress: " + udpBindAddress);
		
		udpport = udpconf.port();
		// Ports and the read timeout are checked against bounds 1 and 65536.
		ESAPIWrapper.validateInt(String.valueOf(udpport),1,65536,CONTEXT);
		l.debug("server udpport: " + udpport);
		
		tcpBindAddress = tcpconf.host();
		l.debug("tcpBindAddress: " + tcpBindAddress);
		
		tcpsport = tcpconf.port();
		ESAPIWrapper.validateInt(String.valueOf(tcpsport),1,65536,CONTEXT);
		l.debug("server tcpsport: " + tcpsport);
		
		socket_timeout = tcpconf.readTimeout();
		ESAPIWrapper.validateInt(String.valueOf(socket_timeout),1,65536,CONTEXT);
		l.debug("socket_timeout: " + socket_timeout);
		
		// The server-side SSL settings feed both the TLS protocol and cipher suites and
		// loadSecurity().
		SSLConfig sslconf = tcpconf.sslConfig(SSLConfigType.Server);
		tls_protocol = sslconf.tlsVersion();
		l.debug(" tls_protocol "+tls_protocol);
		
		tls_ciphersuite = sslconf.cipherSuites();
		l.debug(" ciphersuite "+tls_ciphersuite);
		
		loadSecurity(sslconf);
		
		FiltersConfiguration filters = configuration.getFilters();
		List<ARRFilter> filterList = filters.getFilters();
		// A new list replaces the old one on each reload, so callers still holding the previous
		// list keep the old filters. An exception inside the loop leaves this list with only the
		// filters added before it.
		auditFilterConf = new ArrayList<AuditFilterConfiguration>(filterList.size());
		l.debug("Filters to configure: " + filterList.size());
		
		Iterator<ARRFilter> it = filterList.iterator();
		int i = 0;
		while(it.hasNext()){
			AuditFilterConfiguration afc = new AuditFilterConfiguration();
			
			ARRFilter filter = it.next();
			//Configuration related to the filter and to the way to forward audits
			AuditClientConfiguration c = filter.getClientConfiguration();
			TCPE tcpConf = c.getTCPConfiguration();
			UDPE udpConf = c.getUDPConfiguration();
			
			// TCP takes precedence: if both TCP and UDP are configured, the UDP settings are
			// ignored.
			if (tcpConf!=null){
				//We give the host and port where we will store and forward the logs to another server
				if(!tcpConf.isSecure()){//We do not want plain TCP communications
					throw new CodeSystemException("Only TCP Over TLS communications are supported, please add isSecure=true");
				}
				
				SSLConfig csslconf = tcpConf.sslConfig(SSLConfigType.Client);
				if(csslconf==null){
					throw new CodeSystemException("No SSL configuration found for this endpoint, please add one");
				}
				
				//host assignment
				String host = c.getTCPConfiguration().host();
				ESAPIWrapper.validatePrintable(CONTEXT,host,65536);
				afc.setHost(host);
				l.debug("Filter "+i+" host: "+host);
				
				/*KEYSTORE AND TRUSTSTORE CONFIGURATION*/
				String keyAlias = csslconf.keyStore().keyStoreAlias(); //keyALias assignment
				ESAPIWrapper.validatePrintable(CONTEXT, keyAlias, 65536);
				afc.setKeyAlias(keyAlias);
				
				afc.setTlsProtocol(csslconf.tlsVersion());//Set tls protocol
				
				String keystorePassword = csslconf.keyStore().keyStorePwd();//keystore password assignment
				ESAPIWrapper.validatePrintable(CONTEXT, keystorePassword, 65536);
				afc.setKeystorePassword(keystorePassword);
				
				String truststorePassword = csslconf.trustStore().trustStorePwd();
				ESAPIWrapper.validatePrintable(CONTEXT, truststorePassword, 65536);
				afc.setTruststorePassword(truststorePassword);
				
				KeyStore keystore = csslconf.keyStore().keyStore();
				afc.setKeystore(keystore);
				
				// For forwarding endpoints the private key is recovered with the keystore
				// password.
				PrivateKey myKey = (PrivateKey)keystore.getKey(keyAlias,keystorePassword.toCharArray());
				afc.setPrivateKey(myKey);
				
				X509Certificate myCert = (X509Certificate)keystore.getCertificate(keyAlias);
				afc.setCertificate(myCert);
				
				KeyStore truststore = csslconf.trustStore().trustStore();
				afc.setTruststore(truststore);
				
				// Only the TLS flag is set on this path, so isUDP() stays false.
				afc.setTLS();//set the flag that indicates we are using TCP over TLS protocol
				afc.setCiphersuite(csslconf.cipherSuites());//Set ciphersuites
				afc.setPort(tcpConf.port());//Set the port to connect with
			}else if(udpConf!=null){
				//We give the host and port where we will store and forward the logs to another server
				String host = udpConf.host();
				afc.setHost(host);
				l.debug("Client host is: "+host);
				int port = udpConf.port();
				afc.setPort(port);
				l.debug("Client UDP port is: "+port);
				l.debug("Filter "+i+"Filter for UDP");
				// On the UDP path no TLS material is set, so keystore, key, certificate and
				// truststore stay null.
				afc.setUDP();
			}else{
				throw new CodeSystemException("No transport protocol defined. Either TCP over TLS or UDP must be defined");
			}
			
			String appname = c.getDefaultAppname(); //appname assignment
			afc.setAppname(appname);
			l.debug("Filter "+i+"appname "+appname);
			
			boolean isQueueingAudits = c.isQueueAudits(); //queue audits assignment
			afc.setIsQueueAudits(isQueueingAudits);
			l.debug("Filter "+i+" isqueue "+isQueueingAudits);
			
			String queueFile = c.getQueueFile();
			l.debug("Filter "+i+" queuefile "+queueFile);
			
			LinkedList<String> allowedExtensions = new LinkedList<String>();
			allowedExtensions.add("db");
			
			afc.setQueueFile(queueFile);
			
			HostnameFilter hf = filter.getHostnameFilter();
			PriorityFilter pf = filter.getPriorityFilter();
			EventTypeFilter ef = filter.getEventTypeFilter();
			
			if(hf!=null){
				// The flag is true whenever the element exists, even if its value is null or
				// empty; in that case hostnameFilter stays null.
				afc.setFilter_by_hostname(true);
				
				String hostnameFilter = hf.getValue();//hostname filter list
				
				if(hostnameFilter != null && hostnameFilter.length() > 0)
				{
					ESAPIWrapper.validatePrintable(CONTEXT, hostnameFilter, 65536);
					afc.setHostnameFilter(hostnameFilter);
				}
			}
			else{
				afc.setFilter_by_hostname(false);
			}
			if(pf!=null){
				afc.setFilter_by_priority(true);
				
				String priorityFilter = pf.getValue();
				if(priorityFilter != null && priorityFilter.length() > 0)
				{
					// Priority filter values are limited to 64 characters, unlike the 65536 used
					// for hosts.
					ESAPIWrapper.validatePrintable(CONTEXT, priorityFilter, 64);
					afc.setPriorityFilter(priorityFilter);
				}
			}
			else{
				afc.setFilter_by_priority(false);
			}
			// Without an event filter, filter_by_events keeps its default false and eventCodes
			// stays null.
			if(ef!=null){
				afc.setFilter_by_events(true);
				
				// String.split drops trailing empty entries: "A;B;" gives {"A","B"}, while ";A"
				// gives {"","A"}.
				String[] eventFilter = ef.getValue().split(";");//list of events separated by ";" to filter
				afc.setEventCodesFilter(eventFilter);
			}
			l.debug("Filter "+i+" hostname filter "+afc.isFilter_by_hostname()+":"+afc.getHostnameFilter());
			l.debug("Filter "+i+" events filter "+afc.isFilter_by_events()+":"+afc.getEventCodes());
			l.debug("Filter "+i+" PRIO filter "+afc.isFilter_by_priority()+":"+afc.getPriorityFilter());
			auditFilterConf.add(afc);
			i++;
		}

	}
	
	/**
	 * Implements the singleton
	 * @return the single instance of the object
	 */
	public static ARRConfiguration getInstance(){
		
		// Double-checked locking: instance is volatile, so a thread that sees it non-null also
		// sees the fully built object. The lock makes the one-time setup below run at most once
		// while no instance exists.
		if (instance == null) {
			
			synchronized (ARRConfiguration.class){
				if (instance == null) {
					// AuditLib and OpenSAML are initialised before the constructor runs. If either
					// throws, instance stays null and the next call tries again.
					AuditLib.init();
					 try {
			             InitializationService.initialize();
			         } catch (InitializationException e) {
			             throw new RuntimeException(e);
			         }
					// A constructor failure surfaces here as a RuntimeException, and instance
					// stays null.
					instance=new ARRConfiguration();
				}
			}
		}
		
		return instance;
	}
	
    /**
     * Get bytes from file
     * @return bytes
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
    	// Reads the whole file into one array sized from file.length(); the stream is closed on
    	// every path.
    	try (InputStream is = new FileInputStream(file)) {

        long length = file.length();

    
        byte[] bytes = new byte[(int)length];
    
        int offset = 0;
        int numRead = 0;
        // read() may return fewer bytes than requested, so this loops, adding each count to
        // offset. It stops when the array is full or read() returns -1 at end of file.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        
        // A file that shrank after its length was taken ends with offset short of the array size;
        // that is reported as an IOException.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        return bytes;
        }
    }
	
    /**
     * Load ARR security data (keystores, truststores, password, certificates, etc.)
     * 
     * @throws Exception
     */
	private void loadSecurity(SSLConfig sslconf) throws Exception{
		
		// Fills the server's own TLS fields from the server SSL configuration.
		keyAlias = sslconf.keyStore().keyStoreAlias();
		ESAPIWrapper.validatePrintable(CONTEXT, keyAlias, 65536);
		
		// keyPassword and keystorePassword are both read from keyStorePwd(), so the private key is
		// recovered with the keystore password.
		keyPassword = sslconf.keyStore().keyStorePwd();
		ESAPIWrapper.validatePrintable(CONTEXT, keyPassword, 65536);
		
		keystorePassword = sslconf.keyStore().keyStorePwd();
		ESAPIWrapper.validatePrintable(CONTEXT, keystorePassword, 65536);
		
		truststorePassword = sslconf.trustStore().trustStorePwd();
		ESAPIWrapper.validatePrintable(CONTEXT, truststorePassword, 65536);
		
		keystore = sslconf.keyStore().keyStore();
		
		myKey = (PrivateKey)keystore.getKey(keyAlias,keyPassword.toCharArray());
   	
		myCert = (X509Certificate)keystore.getCertificate(keyAlias);
		
		truststore = sslconf.trustStore().trustStore();
		
	}

	public boolean isLogging_incorrect_audits() {
		return log_incorrect_audits;
	}

	public String getFile_to_store_incorrect_audits() {
		return path_incorrect_audits;
	}

	
	public boolean force_client_authn()
	{
		return force_client_authn;
	}
	
	public boolean block_on_forward()
	{
		return block_on_forward;
	}
	
	public String getUdpBindAddress(){
		return udpBindAddress;
	}
	
	public int getUdpport() {
		return udpport;
	}
	
	public String getTCPBindAddress(){
		return tcpBindAddress;
	}
	
	public int getTCPOverTLSport() {
		return tcpsport;
	}

	public int getSocket_timeout() {
		return socket_timeout;
	}

	public KeyStore getTruststore() {
		return truststore;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}
	
	public String getTruststorePassword() {
		return truststorePassword;
	}	

	public String getKeyPassword() {
		return keyPassword;
	}

	public PrivateKey getPrivateKey() {
		return myKey;
	}
	
	public X509Certificate getCertificate() {
		return myCert;
	}

	public ArrayList<AuditFilterConfiguration> getFiltersConfiguration() {
		return auditFilterConf;
	}

	public int getPool_Size() {
		return pool_size;
	}
	
	public int getForward_Pool_Size() {
		return forward_pool_size;
	}
	
	public String getTLSprotocol() {
		return tls_protocol;
	}
	
	public List<String> getTLSciphersuite() {
		return tls_ciphersuite;
	}

	public int getConfigurationPort() {
		return configurationport;
	}

	public String getConfigurationHost() {
		return configurationhost;
	}

	public int getMaxIncomingQueueBacklog() {
		return maxIncomingQueueBacklog;
	}

	public int getMaxSocketBacklog() {
		return maxSocketBacklog;
	}

	public int getMaxAuditStorerLength() {
		return maxAuditStorerLength;
	}

	public int getRejectedTimeOutMsec() {
		return rejectedTimeOutMsec;
	}

	public boolean isValidateSignature() {
		return validateSignature;
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public String getTCPMetricsFilePath() {
		return tcpMetricsFilePath;
	}
	
	public String getUDPMetricsFilePath() {
		return udpMetricsFilePath;
	}
	
	public ARRAuditSignerConfiguration getSignerConfiguration() {
		return signAuditConf;
	}
}
