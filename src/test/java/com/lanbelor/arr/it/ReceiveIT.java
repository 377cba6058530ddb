/*
 * Checks what the server does with syslog audits sent over TLS and UDP. It boots the server once,
 * sends audits tagged with a unique hostname, and polls the REST syslog search until they appear.
 * The audits must be stored with their header fields and be searchable over FHIR. Broken XML must
 * go to a file of incorrect audits and not be stored. Only audits that match the forwarding rule
 * may be relayed to a UDP receiver, and both metrics files must be written again after they are
 * deleted. FhirIT and ViewIT reuse its ports and search helpers.
 */
package com.lanbelor.arr.it;

import static com.lanbelor.arr.AuditMessages.audit;
import static com.lanbelor.arr.AuditMessages.await;
import static com.lanbelor.arr.AuditMessages.sendTls;
import static com.lanbelor.arr.AuditMessages.sendUdp;
import static com.lanbelor.arr.AuditMessages.syslog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Start, and audits received over TLS and UDP: stored, refused, forwarded, counted in the metrics.
 */
class ReceiveIT {

	/**
	 * Syslog ports the server listens on; FhirIT, ViewIT and StopIT connect to the same values.
	 */
	static final int TLS = 6514;
	static final int UDP = 5514;

	@BeforeAll
	static void boot() {
		Host.start();
	}

	/** The syslog entries of the last day from one hostname. */
	static String syslogOf(String hostname) {
		// Instant.toString gives an ISO-8601 UTC time, so the filter covers the last 24 hours.
		return Host.get("/rest/services/syslogsearch?date=ge" + Instant.now().minus(1, ChronoUnit.DAYS) + "&hostname=" + hostname).body();
	}

	static int count(String body) {
		// One "Hostname" key per stored entry; limit -1 counts a key at the very end too, so one
		// key gives a result of 1.
		return body.split("\"Hostname\"", -1).length - 1;
	}

	@Test
	void theStartIsAudited() {
		String count = Host.get("/auditview/audit/count?like=%25110120%25").body();
		// The body must be {"count":N} with N at least 1; a leading zero is not accepted.
		assertTrue(count.matches("\\{\"count\":[1-9][0-9]*\\}"), count);
	}

	@Test
	void auditsOverTlsAreStoredWithHeaderParticipantsAndObjects() throws Exception {
		String host = "tls-" + System.nanoTime();
		sendTls(TLS, syslog(85, host, "tls-app", audit("110112", host, "p1^^^&1.2.3&ISO", Instant.now())));
		sendTls(TLS, syslog(86, host, "tls-app", audit("110113", host, "p2^^^&1.2.3&ISO", Instant.now())));
		// Polls until both entries are stored before the fields are checked.
		String body = await(() -> syslogOf(host), b -> count(b) == 2);
		assertEquals(2, count(body), body);
		assertTrue(body.contains("\"Pri\":\"<85>\"") && body.contains("\"Pri\":\"<86>\""), body);
		assertTrue(body.contains("\"App-name\":\"tls-app\"") && body.contains("\"Procid\":\"42\"")
				&& body.contains("\"Msg-id\":\"IHE+RFC-3881\"") && body.contains("\"Version\":\"1\""), body);
		String r4 = Host.get("/fhir/r4/AuditEvent?_format=json&date=ge" + Instant.now().minus(1, ChronoUnit.HOURS)
				+ "&entity.identifier=p2%5E%5E%5E%261.2.3%26ISO").body();
		// Splitting on the resourceType marker gives two parts only if exactly one AuditEvent is
		// returned: the second audit, found by its object id.
		assertTrue(r4.contains("\"value\":\"" + host + "\"") && r4.contains("user-110113")
				&& r4.split("\"resourceType\":\"AuditEvent\"", -1).length == 2, r4);
	}

	@Test
	void anAuditOverUdpIsStored() throws Exception {
		String host = "udp-" + System.nanoTime();
		sendUdp(UDP, syslog(13, host, "udp-app", audit("110114", host, "p3", Instant.now())));
		String body = await(() -> syslogOf(host), b -> count(b) == 1);
		assertTrue(body.contains("\"App-name\":\"udp-app\"") && body.contains("110114"), body);
	}

	@Test
	void anIncorrectAuditIsNotStoredButLogged() throws Exception {
		String host = "bad-" + System.nanoTime();
		// The XML is cut off, so it cannot be parsed.
		sendUdp(UDP, syslog(13, host, "bad-app", "<AuditMessage><EventIdentification"));
		Path incorrect = Path.of("/tmp/arr-it/incorrect-audits.txt");
		// The file is read again until the unique hostname shows up; read gives an empty string
		// while the file is missing.
		String logged = await(() -> read(incorrect), s -> s.contains(host));
		assertTrue(logged.contains(host));
		assertEquals(0, count(syslogOf(host)));
	}

	@Test
	void onlyMatchingAuditsAreForwarded() throws Exception {
		// Port 5599 on loopback receives the forwarded datagrams, and the 5-second timeout limits
		// each receive.
		try (DatagramSocket receiver = new DatagramSocket(5599, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(5000);
			sendTls(TLS, syslog(85, "forward-host", "app", audit("110199", "fwd-match", "p", Instant.now())));
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			receiver.receive(packet);
			String forwarded = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(forwarded.contains(" forward-host FORWARDED 42 ") && forwarded.contains("fwd-match"), forwarded);

			sendTls(TLS, syslog(85, "forward-host", "app", audit("110112", "fwd-other-event", "p", Instant.now())));
			sendTls(TLS, syslog(85, "other-host", "app", audit("110199", "fwd-other-host", "p", Instant.now())));
			// One audit has the wrong event code and the other the wrong host, so neither may be
			// forwarded and the receive must time out.
			assertThrows(SocketTimeoutException.class, () -> receiver.receive(packet));
		}
	}

	@Test
	void theMetricsFilesHoldTheStatistics() throws Exception {
		for (String file : new String[] { "/tmp/arr-it/tcp-metrics.json", "/tmp/arr-it/udp-metrics.json" }) {
			// Deleting the file first means the content found next must have been written after
			// this point.
			Files.deleteIfExists(Path.of(file));
			String json = await(() -> read(Path.of(file)), s -> s.contains("\"audit_rate_mean\""));
			// The JSON must start with a window size of 100 and end with a quoted value.
			assertTrue(json.startsWith("{\"window_size\":\"100\"") && json.endsWith("\"}")
					&& json.contains("\"total_time_storing_audit_mean\""), json);
		}
	}

	static String read(Path file) {
		try {
			// Any read failure gives an empty string, so the awaiting caller keeps polling.
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
