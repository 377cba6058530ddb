/*
 * Checks the audit viewer, the syslog search and the statistics page over HTTP. Setup sends three
 * UDP audits from a unique hostname: two from view-app with priorities 13 and 14, and one from
 * other-app. It waits until all three are stored, and the tests then query them through filters.
 */
package com.lanbelor.arr.it;

import static com.lanbelor.arr.AuditMessages.audit;
import static com.lanbelor.arr.AuditMessages.await;
import static com.lanbelor.arr.AuditMessages.sendUdp;
import static com.lanbelor.arr.AuditMessages.syslog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audit viewer, the syslog search and the statistics page over audits received by UDP.
 */
class ViewIT {

	static final String HOST = "view-" + System.nanoTime();
	/**
	 * The date filter covers the last day; a search without it is refused.
	 */
	static final String SEARCH = "/rest/services/syslogsearch?date=ge" + Instant.now().minus(1, ChronoUnit.DAYS);

	@BeforeAll
	static void receive() throws Exception {
		Host.start();
		sendUdp(ReceiveIT.UDP, syslog(13, HOST, "view-app", audit("110112", "view-source", "v1", Instant.now())));
		sendUdp(ReceiveIT.UDP, syslog(14, HOST, "view-app", audit("110113", "view-source", "v2", Instant.now())));
		sendUdp(ReceiveIT.UDP, syslog(13, HOST, "other-app", audit("110114", "view-source", "v3", Instant.now())));
		await(() -> ReceiveIT.count(ReceiveIT.syslogOf(HOST)), n -> n == 3);
	}

	@Test
	void theViewerCountsAndPages() {
		assertEquals("{\"count\":3}", Host.get("/auditview/audit/count?sysloghost=" + HOST).body());
		assertEquals("{\"count\":1}", Host.get("/auditview/audit/count?sysloghost=" + HOST + "&like=%25110113%25").body());
		String all = Host.get("/auditview/audit/count").body();
		// Other test classes store audits too, so the unfiltered count is only bounded from below.
		assertTrue(Long.parseLong(all.replaceAll("\\D", "")) >= 3, all);
		// index 0 with count 2 asks for the first page of two of the three audits.
		String page = Host.get("/auditview/audit?sysloghost=" + HOST + "&index=0&count=2").body();
		assertEquals(2, page.split("\"sysloghost\":\"" + HOST + "\"", -1).length - 1, page);
		// The "xml" field holds Base64 text; the lazy .*? takes the first entry's value, and
		// decoding it must give the audit XML.
		String xml = new String(Base64.getDecoder().decode(page.replaceAll("(?s).*?\"xml\":\"([^\"]+)\".*", "$1")), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<AuditMessage>") && xml.contains("view-source"), xml);
		// A from value that cannot be parsed as a time must give an error status.
		assertTrue(Host.get("/auditview/audit/count?from=yesterday").status() >= 400);
	}

	@Test
	void theSyslogSearchFiltersByHeaderFields() {
		assertEquals(3, ReceiveIT.count(Host.get(SEARCH + "&hostname=" + HOST).body()));
		assertEquals(2, ReceiveIT.count(Host.get(SEARCH + "&hostname=" + HOST + "&app-name=view-app").body()));
		String pri = Host.get(SEARCH + "&hostname=" + HOST + "&pri=14").body();
		assertEquals(1, ReceiveIT.count(pri), pri);
		// Only the audit with priority 14 matches, and its empty structured data comes back as an
		// empty string.
		assertTrue(pri.contains("\"Pri\":\"<14>\"") && pri.contains("\"Structured_data\":\"\""), pri);
		assertEquals(3, ReceiveIT.count(Host.get(SEARCH + "&hostname=" + HOST + "&version=1").body()));
		assertTrue(Host.get("/rest/services/syslogsearch?hostname=" + HOST).status() >= 400);
	}

	@Test
	void theStatisticsShowTheStoredAudits() {
		// \D strips everything but digits from {"count":N}, leaving N for the text comparison with
		// the statistics page.
		String all = Host.get("/auditview/audit/count?from=2000-01-01T00:00:00&to=2100-01-01T00:00:00").body().replaceAll("\\D", "");
		Host.Response stats = Host.get("/statistics");
		assertEquals(200, stats.status(), stats.body());
		assertTrue(stats.body().contains("Count " + all + "<br/>"), all + " " + stats.body());
		assertTrue(stats.body().contains("AuditTrailPutCount: ") && stats.body().contains("AuditObjSize: "), stats.body());
	}
}
