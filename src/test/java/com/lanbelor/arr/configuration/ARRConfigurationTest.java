/*
 * Tests the ARRConfiguration singleton against the shipped SpiritARR file. load copies that
 * resource into the test's temporary folder with one text replacement, points
 * SUSICfgAccess.CONFIG_DIR at the folder and reloads the singleton from it. shipped clears the
 * property and reloads the shipped file after every test, because the singleton outlives each test
 * and an edited or refused load would otherwise leak into the next. The two filter strings are
 * spliced in place of the empty Filters element.
 */
package com.lanbelor.arr.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped "SpiritARR" configuration, filters, refused values and the reload, each test
 * reading its own copy of the shipped file from a folder of its own.
 */
class ARRConfigurationTest {

	/**
	 * The trailing semicolon in the event list adds no empty code: getEventCodes must return just
	 * the two values.
	 */
	private static final String UDP_FILTER = "<ARRFilter key=\"F1\"><HostnameFilter value=\"h1;h2\"/><PriorityFilter value=\"85\"/>"
			+ "<EventTypeFilter value=\"110100;ITI-9;\"/><AuditClientConfiguration defaultAppname=\"FWD\" queueAudits=\"false\">"
			+ "<UDPEndpoint host=\"127.0.0.1\" port=\"5599\"/></AuditClientConfiguration></ARRFilter>";
	/**
	 * The %s fills isSecure: "true" gives a valid TLS forwarder, while "false" with an SSLConfig
	 * present is expected to be refused.
	 */
	private static final String TLS_FILTER = "<ARRFilter key=\"F2\"><AuditClientConfiguration defaultAppname=\"TLS\">"
			+ "<TCPEndpoint host=\"localhost\" port=\"6599\" isSecure=\"%s\"><SSLConfig type=\"Client\" tlsVersion=\"TLSv1.2\" "
			+ "cipherSuites=\"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256\"><KeyStore file=\"localhost.p12\" password=\"changeit\" alias=\"localhost\"/>"
			+ "<TrustStore file=\"truststore.p12\" password=\"changeit\"/></SSLConfig></TCPEndpoint></AuditClientConfiguration></ARRFilter>";

	@TempDir
	Path dir;

	private final ARRConfiguration conf = ARRConfiguration.getInstance();

	@AfterEach
	void shipped() throws Exception {
		System.clearProperty(SUSICfgAccess.CONFIG_DIR);
		conf.reload(new SUSICfgAccess("SpiritARR").cfg());
	}

	/** Writes the shipped file with one replacement and reads it as the configuration. */
	private SusiCfg load(String from, String to) throws Exception {
		String xml;
		try (InputStream in = getClass().getResourceAsStream("/config/SpiritARR.xml")) {
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Checks that the text to replace exists, so a changed shipped file fails here instead of
		// being loaded unedited without notice.
		assertTrue(xml.contains(from), from);
		Files.writeString(dir.resolve("SpiritARR.xml"), xml.replace(from, to));
		System.setProperty(SUSICfgAccess.CONFIG_DIR, dir.toString());
		SusiCfg cs = new SUSICfgAccess("SpiritARR").cfg();
		conf.reload(cs);
		return cs;
	}

	@Test
	void theShippedConfigurationLoads() throws Exception {
		// No load runs in this test, so these are the shipped values; the test relies on shipped
		// having restored them after any earlier test.
		assertEquals(6514, conf.getTCPOverTLSport());
		assertEquals("127.0.0.1", conf.getTCPBindAddress());
		assertEquals(5514, conf.getUdpport());
		assertEquals(8, conf.getPool_Size());
		assertEquals(4, conf.getForward_Pool_Size());
		assertEquals(1000, conf.getMaxAuditStorerLength());
		assertEquals("TLSv1.2", conf.getTLSprotocol());
		assertEquals(List.of("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"), conf.getTLSciphersuite());
		assertNotNull(conf.getPrivateKey());
		assertTrue(conf.getCertificate().getSubjectX500Principal().getName().contains("CN=localhost"));
		assertTrue(conf.getTruststore().size() > 0);
		assertTrue(conf.isLogging_incorrect_audits());
		assertEquals("/tmp/arr/incorrect-audits.txt", conf.getFile_to_store_incorrect_audits());
		assertFalse(conf.isValidateSignature());
		assertTrue(conf.getFiltersConfiguration().isEmpty());
		assertNotNull(conf.getSignerConfiguration().getSigningKey());
	}

	@Test
	void filtersGiveTheirEndpointsAndFilterValues() throws Exception {
		load("<Filters/>", "<Filters>" + UDP_FILTER + String.format(TLS_FILTER, "true") + "</Filters>");
		List<AuditFilterConfiguration> filters = conf.getFiltersConfiguration();
		assertEquals(2, filters.size());
		AuditFilterConfiguration udp = filters.get(0);
		assertTrue(udp.isUDP());
		assertFalse(udp.isTLS());
		assertEquals("127.0.0.1", udp.getHost());
		assertEquals(5599, udp.getPort());
		assertEquals("FWD", udp.getAppName());
		assertEquals("h1;h2", udp.getHostnameFilter());
		assertEquals("85", udp.getPriorityFilter());
		assertArrayEquals(new String[] { "110100", "ITI-9" }, udp.getEventCodes());
		AuditFilterConfiguration tls = filters.get(1);
		assertTrue(tls.isTLS());
		assertEquals(6599, tls.getPort());
		assertEquals("TLSv1.2", tls.getTlsProtocol());
		assertNotNull(tls.getPrivateKey());
		assertNotNull(tls.getTruststore());
		// A filter without filter elements sets none of the three filter-by flags.
		assertFalse(tls.isFilter_by_hostname() || tls.isFilter_by_priority() || tls.isFilter_by_events());
	}

	@Test
	void badValuesAreRefused() throws Exception {
		// Each replacement alone must make the load throw: a pool size of zero, a UDP port above
		// 65535, an incorrect-audits file ending in .xml instead of .txt, an insecure endpoint
		// carrying an SSLConfig, and a filter with no endpoint.
		assertThrows(Exception.class, () -> load("poolSize=\"8\"", "poolSize=\"0\""));
		assertThrows(Exception.class, () -> load("port=\"5514\"", "port=\"65537\""));
		assertThrows(Exception.class, () -> load("/tmp/arr/incorrect-audits.txt", "/tmp/arr/incorrect-audits.xml"));
		assertThrows(Exception.class, () -> load("<Filters/>", "<Filters>" + String.format(TLS_FILTER, "false") + "</Filters>"));
		assertThrows(Exception.class, () -> load("<Filters/>",
				"<Filters><ARRFilter key=\"F3\"><AuditClientConfiguration defaultAppname=\"X\"/></ARRFilter></Filters>"));
	}

	@Test
	void aReloadShowsTheChangedFile() throws Exception {
		// The identity replacement only copies the shipped file and points the configuration at
		// it. The file on disk is then edited and only the SusiCfg is reloaded, and the test
		// expects that alone to move the singleton's pool size from 8 to 16.
		SusiCfg cs = load("poolSize=\"8\"", "poolSize=\"8\"");
		Path file = dir.resolve("SpiritARR.xml");
		Files.writeString(file, Files.readString(file).replace("poolSize=\"8\"", "poolSize=\"16\""));
		cs.reload();
		assertEquals(16, ARRConfiguration.getInstance().getPool_Size());
	}
}
