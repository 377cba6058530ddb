/*
 * Tests BOMUtils end to end with the shipped configuration, replacing the database with a dynamic
 * proxy of AuditTrailManager that puts each insertAudit argument array on a queue. A full message
 * goes through parseLog into the running AuditTrailStorer and is checked by position in those
 * arguments. Malformed headers and XML must throw and leave the queue empty, and decode and
 * matches are also checked directly. The queue, storer and configuration are static and shared by
 * all tests.
 */
package com.lanbelor.arr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.arr.configuration.AuditFilterConfiguration;
import com.lanbelor.arr.db.AuditObject;
import com.lanbelor.arr.db.AuditPart;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.abnf.parser.SyslogHeaderParseException;
import com.lanbelor.audit.arr.utils.AuditTrailUtils;
import com.lanbelor.audit.transition.AuditMessageType;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Parsing, storing and filtering of one audit message, with the shipped configuration and a
 * manager that records what it is asked to store.
 */
class BOMUtilsTest {

	private static ARRConfiguration conf;
	private static final BlockingQueue<Object[]> stored = new LinkedBlockingQueue<>();
	private static AuditTrailStorer storer;

	@BeforeAll
	static void start() {
		conf = ARRConfiguration.getInstance();
		// Every proxy method returns null, so only methods with void or object results can be
		// called on it; insertAudit calls are recorded and all others are ignored.
		AuditTrailManager manager = (AuditTrailManager) Proxy.newProxyInstance(AuditTrailManager.class.getClassLoader(),
				new Class<?>[] { AuditTrailManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("insertAudit")) {
						stored.add(args);
					}
					return null;
				});
		storer = new AuditTrailStorer(manager);
		storer.start();
	}

	@Test
	void storesTheEventTheHeaderTheSenderTheParticipantsAndTheObjects() throws Exception {
		String xml = AuditMessages.audit("110112", "unit-source", "4711^^^&1.2.3&ISO", Instant.parse("2026-01-02T03:04:05.678Z"));
		byte[] message = AuditMessages.syslog(85, "unit-host", "unit-app", xml);
		new BOMUtils(conf, storer).parseLog(message, message.length, InetAddress.getByName("127.0.0.2"));

		// The insert may arrive from another thread, so the test waits up to 10 s. The indices
		// follow insertAudit's parameters in AuditTrailUtils: for example, 10 is the
		// AuditSourceID, 14 the sender's address and 22 the raw MSG.
		Object[] a = stored.poll(10, TimeUnit.SECONDS);
		assertNotNull(a, "nothing stored");
		assertEquals("E", a[0]);
		assertEquals(Instant.parse("2026-01-02T03:04:05.678Z").toEpochMilli(), ((java.util.Date) a[1]).getTime());
		assertEquals("110112", a[4]);
		assertEquals("Test Event 110112", a[6]);
		assertEquals("ITI-9", a[7]);
		assertEquals("unit-source", a[10]);
		assertEquals("127.0.0.2", a[14]);
		assertEquals("unit-app", a[15]);
		assertEquals("unit-host", a[16]);
		assertEquals(85, a[19]);
		assertEquals(1, a[21]);
		// The stored MSG must equal the XML without the BOM that syslog writes before it, and the
		// patient id must come back unescaped.
		assertEquals(xml, a[22]);
		AuditPart part = (AuditPart) ((LinkedList<?>) a[23]).get(0);
		assertEquals("user-110112", part.getUserID());
		assertEquals("true", part.getUserIsRequestor());
		assertEquals("110153", part.getRoleIdCode());
		AuditObject object = (AuditObject) ((LinkedList<?>) a[24]).get(0);
		assertEquals("4711^^^&1.2.3&ISO", object.getParticipantObjectId());
		assertEquals("Patient Number", object.getParticipantObjectIDTypeCodeDescription());
	}

	@Test
	void refusesBadHeadersAndBadXmlAndLogsThem() throws Exception {
		Path incorrect = Path.of(conf.getFile_to_store_incorrect_audits());
		BOMUtils utils = new BOMUtils(conf, storer);
		// Each header is malformed at a different place and must raise SyslogHeaderParseException;
		// the body is a valid empty AuditMessage, so only the header can be at fault.
		for (String header : new String[] { "no pri", "<192>1 - h a p m - ", "<13>x - h a p m - ", "<13>1 yesterday h a p m - ",
				"<13>1 - h a p", "<13>1 - h a p m [sd ", "<13>1 - h a p m -x" }) {
			byte[] bad = (header + "<AuditMessage/>").getBytes(StandardCharsets.UTF_8);
			assertThrows(SyslogHeaderParseException.class, () -> utils.parseLog(bad, bad.length, null), header);
		}
		// The nanoTime marker makes this run's bad message unique, so finding it in the
		// incorrect-audits file proves that this refusal was logged and not an earlier one.
		String marker = "not-an-audit-" + System.nanoTime();
		byte[] badXml = AuditMessages.syslog(13, "h", "a", "<Other>" + marker + "</Other>");
		assertThrows(ARRUtilsException.class, () -> utils.parseLog(badXml, badXml.length, null));
		byte[] broken = AuditMessages.syslog(13, "h", "a", "<AuditMessage>");
		assertThrows(ARRUtilsException.class, () -> utils.parseLog(broken, broken.length, null));
		assertTrue(Files.readString(incorrect).contains(marker));
		// Only refused messages went through parseLog here, so nothing may reach the manager; the
		// 1 s wait gives a late insert time to show up.
		assertEquals(null, stored.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void readsStructuredDataAndMessagesWithoutBom() throws Exception {
		// The structured data holds an escaped quote and a ] inside a quoted value, and neither
		// may end the element. With no BOM, the MSG is everything after the separating space, and
		// a nil date is kept as "-".
		byte[] message = "<13>1 - h a p m [id@1 k=\"a \\\" ] b\"][x@2] <AuditMessage/>".getBytes(StandardCharsets.UTF_8);
		DecodedSyslogMessage decoded = BOMUtils.decode(message, message.length);
		assertEquals("[id@1 k=\"a \\\" ] b\"][x@2]", decoded.getStructuredData());
		assertEquals("<AuditMessage/>", decoded.getMSG());
		assertEquals("-", decoded.getDate());
	}

	@Test
	void filtersCombineWithAndUnlessFilterByOr() throws Exception {
		String xml = AuditMessages.audit("110112", "s", "p", Instant.now());
		byte[] message = AuditMessages.syslog(85, "host-a", "app", xml);
		DecodedSyslogMessage decoded = BOMUtils.decode(message, message.length);
		AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(AuditTrailUtils.parse(xml));

		AuditFilterConfiguration filter = new AuditFilterConfiguration();
		// A filter with no flag set accepts everything. Once flags are set, each list is
		// semicolon-separated, and the code ITI-9 matches the audit's EventTypeCode.
		assertTrue(BOMUtils.matches(filter, decoded, audit), "no filter takes every audit");
		filter.setFilter_by_hostname(true);
		filter.setHostnameFilter("host-b;host-a");
		filter.setFilter_by_priority(true);
		filter.setPriorityFilter("85");
		filter.setFilter_by_events(true);
		filter.setEventCodesFilter(new String[] { "ITI-9" });
		assertTrue(BOMUtils.matches(filter, decoded, audit));
		// 85 is not in "13;86", so under the default AND the priority filter alone rejects the
		// audit, while under OR the still-matching hostname accepts it. After the hostname and
		// event code change too, no filter matches.
		filter.setPriorityFilter("13;86");
		assertFalse(BOMUtils.matches(filter, decoded, audit), "AND: one filter fails");
		filter.setFilterByOR(true);
		assertTrue(BOMUtils.matches(filter, decoded, audit), "OR: one filter matches");
		filter.setHostnameFilter("host-b");
		filter.setEventCodesFilter(new String[] { "110100" });
		assertFalse(BOMUtils.matches(filter, decoded, audit), "OR: none matches");
	}
}
