/*
 * Checks the FHIR AuditEvent endpoints against a running server. Before the tests, two audits with
 * a shared, run-unique source are sent by syslog over TLS, and setup waits until the syslog search
 * finds both. Searches, reads by id, R4 creates and transaction bundles are then checked over HTTP
 * through Host. Each request carries a date filter one hour back, so only recent audits match. The
 * exchange log is read back to see that requests are logged without credentials, and that
 * malformed requests get 400.
 */
package com.lanbelor.arr.it;

import static com.lanbelor.arr.AuditMessages.audit;
import static com.lanbelor.arr.AuditMessages.await;
import static com.lanbelor.arr.AuditMessages.sendTls;
import static com.lanbelor.arr.AuditMessages.syslog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Bundle.BundleEntryComponent;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FHIR AuditEvent services of DSTU2, DSTU3 and R4 over audits received by syslog or created
 * through R4.
 */
class FhirIT {

	static final FhirContext R4 = FhirContext.forR4();
	/**
	 * Instant.toString gives ISO-8601 in UTC, e.g. date=ge2024-01-01T10:00:00Z; the value is fixed
	 * once when the class loads.
	 */
	static final String DATE = "date=ge" + Instant.now().minus(1, ChronoUnit.HOURS);
	static String source;

	@BeforeAll
	static void receive() throws Exception {
		Host.start();
		// nanoTime makes the source unique, so searches by it match only the two audits sent here.
		source = "fhir-" + System.nanoTime();
		sendTls(ReceiveIT.TLS, syslog(85, "fhir-host", "app", audit("110112", source, "f1^^^&1.2.3&ISO", Instant.now())));
		sendTls(ReceiveIT.TLS, syslog(85, "fhir-host", "app", audit("110113", source, "f2^^^&1.2.3&ISO", Instant.now())));
		// Polls the syslog search until it lists exactly two entries from fhir-host, so the FHIR
		// searches do not run before both audits are stored.
		await(() -> ReceiveIT.count(ReceiveIT.syslogOf("fhir-host")), n -> n == 2);
	}

	static int entries(String bundle) {
		// Counts "fullUrl" keys, one per bundle entry; limit -1 keeps trailing empty parts, so two
		// keys give three parts and the result is 2.
		return bundle.split("\"fullUrl\"", -1).length - 1;
	}

	static Bundle bundle(String path) {
		Host.Response r = Host.get(path);
		assertEquals(200, r.status(), r.body());
		return R4.newJsonParser().parseResource(Bundle.class, r.body());
	}

	@Test
	void dstu2SearchFindsBySourceAndAuditsTheSearch() throws Exception {
		// The count of stored audits containing 110101 must change after the search below, which
		// shows the search itself was stored as an audit.
		String logUsed = "/auditview/audit/count?like=%25110101%25";
		String before = Host.get(logUsed).body();
		Host.Response r = Host.get("/fhir/dstu2/AuditEvent?_format=json&" + DATE + "&source=" + source);
		assertEquals(200, r.status(), r.body());
		assertEquals(2, entries(r.body()), r.body());
		assertTrue(r.body().contains("\"identifier\":{\"value\":\"" + source + "\"}"), r.body());
		// await polls until the count body differs from the one taken before the search.
		assertTrue(!await(() -> Host.get(logUsed).body(), b -> !b.equals(before)).equals(before), "no Audit Log Used stored");
	}

	@Test
	void dstu3SearchesBySourceAndEntityAndReadsById() {
		// The entity-id is the percent-encoded form of the first audit's object id, so only that
		// audit matches.
		Host.Response r = Host.get("/fhir/dstu3/AuditEvent?_format=json&" + DATE + "&source=" + source + "&entity-id=f1%5E%5E%5E%261.2.3%26ISO");
		assertEquals(200, r.status(), r.body());
		assertEquals(1, entries(r.body()), r.body());
		// (?s) lets .* span line breaks; with one entry the capture group is that AuditEvent's id.
		String id = r.body().replaceAll("(?s).*\"resource\":\\{\"resourceType\":\"AuditEvent\",\"id\":\"([^\"]+)\".*", "$1");
		Host.Response read = Host.get("/fhir/dstu3/AuditEvent/" + id + "?_format=json");
		assertEquals(200, read.status(), read.body());
		assertTrue(read.body().contains(source) && read.body().contains("user-110112"), read.body());
	}

	@Test
	void r4SearchesBySourceAndReadsById() {
		// The r4 and r4retrieve paths must give the same search and read results.
		for (String service : new String[] { "/fhir/r4", "/fhir/r4retrieve" }) {
			Bundle found = bundle(service + "/AuditEvent?_format=json&" + DATE + "&source.identifier=" + source);
			assertEquals(2, found.getEntry().size(), service);
			String id = found.getEntryFirstRep().getResource().getIdElement().getIdPart();
			Host.Response read = Host.get(service + "/AuditEvent/" + id + "?_format=json");
			assertEquals(200, read.status(), read.body());
			AuditEvent event = R4.newJsonParser().parseResource(AuditEvent.class, read.body());
			assertEquals(source, event.getSource().getObserver().getIdentifier().getValue());
		}
	}

	/**
	 * Builds a small R4 AuditEvent with the given type code, observed by src, with one requesting
	 * agent and one entity.
	 */
	static AuditEvent event(String src, String code) {
		AuditEvent event = new AuditEvent();
		event.setType(new Coding("http://dicom.nema.org/resources/ontology/DCM", code, "Test"));
		event.setAction(AuditEvent.AuditEventAction.E);
		event.setRecorded(new Date());
		event.setOutcome(AuditEvent.AuditEventOutcome._0);
		event.getSource().setObserver(new Reference().setIdentifier(new Identifier().setValue(src)));
		event.addAgent().setRequestor(true).setWho(new Reference().setIdentifier(new Identifier().setValue("fhir-user")));
		event.addEntity().setWhat(new Reference().setIdentifier(new Identifier().setValue("fhir-object")));
		return event;
	}

	@Test
	void r4CreatedEventsAreStoredAndReadBack() throws Exception {
		String src = "created-" + System.nanoTime();
		String id = null;
		for (String code : new String[] { "110112", "110113" }) {
			Host.Response r = Host.send("POST", "/fhir/r4/AuditEvent?_format=json", "application/fhir+json",
					R4.newJsonParser().encodeResourceToString(event(src, code)));
			assertEquals(201, r.status(), r.body());
			// Keeps the id from the Location header of the last create, so the read below must
			// return the type 110113; the regex drops anything after the id.
			id = r.location().replaceAll(".*AuditEvent/([^/]+).*", "$1");
		}
		String path = "/fhir/r4/AuditEvent?_format=json&" + DATE + "&source.identifier=" + src;
		// Polls the search until both created events are found.
		assertEquals(2, await(() -> bundle(path), b -> b.getEntry().size() == 2).getEntry().size());
		Host.Response read = Host.get("/fhir/r4/AuditEvent/" + id + "?_format=json");
		assertEquals(200, read.status(), read.body());
		assertEquals("110113", R4.newJsonParser().parseResource(AuditEvent.class, read.body()).getType().getCode());
	}

	@Test
	void transactionsAnswer201ForAuditEventsAnd422ForOthersAndEmptyEntries() throws Exception {
		for (String service : new String[] { "/fhir/r4", "/fhir/r4record" }) {
			String src = "tx-" + System.nanoTime();
			Bundle tx = new Bundle().setType(Bundle.BundleType.TRANSACTION);
			tx.addEntry().setResource(event(src, "110112")).getRequest().setMethod(Bundle.HTTPVerb.POST).setUrl("AuditEvent");
			tx.addEntry().setFullUrl("urn:oid:1.2.3").setResource(new Patient()).getRequest().setMethod(Bundle.HTTPVerb.POST).setUrl("Patient");
			tx.addEntry().setResource(new Patient()).getRequest().setMethod(Bundle.HTTPVerb.POST).setUrl("Patient");
			tx.addEntry().getRequest().setMethod(Bundle.HTTPVerb.POST).setUrl("AuditEvent");
			Host.Response r = Host.send("POST", service + "?_format=json", "application/fhir+json", R4.newJsonParser().encodeResourceToString(tx));
			assertEquals(200, r.status(), r.body());
			List<Bundle.BundleEntryResponseComponent> responses = R4.newJsonParser().parseResource(Bundle.class, r.body()).getEntry().stream()
					.map(BundleEntryComponent::getResponse).collect(Collectors.toList());
			assertEquals(List.of("201", "422", "422", "422"), responses.stream().map(x -> x.getStatus()).collect(Collectors.toList()), service);
			assertTrue(responses.get(0).getLocation().matches("AuditEvent/[A-Za-z0-9_-]+"), responses.get(0).getLocation());
			String path = "/fhir/r4/AuditEvent?_format=json&" + DATE + "&source.identifier=" + src;
			// Exactly one event is stored for the source, so the refused entries added nothing.
			assertEquals(1, await(() -> bundle(path), b -> b.getEntry().size() == 1).getEntry().size(), service);
		}
	}

	@Test
	void theExchangeLogHoldsNoCredentials() throws Exception {
		// The credentials- prefix keeps this query from matching any stored audit, while its text
		// is still unique in the log.
		String query = "/fhir/r4/AuditEvent?_format=json&" + DATE + "&source.identifier=credentials-" + source;
		assertEquals(200, Host.send("GET", query, null, null, "Authorization", "Bearer token-" + source, "Cookie", "JSESSIONID=cookie-" + source).status());
		// Polls the log until the query line appears; only then is the absence of both header
		// values a meaningful check.
		String log = await(Host::log, l -> l.contains("source.identifier=credentials-" + source));
		assertTrue(log.contains("source.identifier=credentials-" + source), "the exchange is not logged");
		assertFalse(log.contains("token-" + source) || log.contains("cookie-" + source), "credentials are logged");
	}

	@Test
	void badRequestsAreAnswered400() {
		// These requests lack _format or the date filter, and each must be answered 400.
		assertEquals(400, Host.get("/fhir/dstu2/AuditEvent?source=x").status());
		assertEquals(400, Host.get("/fhir/r4/AuditEvent?source.identifier=x").status());
		Host.Response patient = Host.get("/fhir/dstu3/AuditEvent?_format=json&" + DATE + "&patient=12345");
		assertEquals(400, patient.status(), patient.body());
		assertTrue(patient.body().contains("OperationOutcome"), patient.body());
		// An unknown _format must be refused with 400, and the refusal must be logged.
		assertEquals(400, Host.get("/fhir/r4/AuditEvent?_format=text/unknown&" + DATE).status());
		assertTrue(Host.log().contains("Format NOT supported"), "the exchange is not logged");
	}
}
