/*
 * Test helpers that build an audit XML string, wrap it as an RFC 5424 syslog message, send it to a
 * running listener over UDP or TLS, and poll for a result. The output of audit goes into syslog,
 * whose bytes go to sendUdp or sendTls, and await then waits for whatever the test checks. No
 * state is kept between calls.
 */
package com.lanbelor.arr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds DICOM audit messages wrapped in RFC 5424 syslog, and sends them to the listeners.
 */
public final class AuditMessages {

	private AuditMessages() {
	}

	/** A DICOM audit with one participant and one patient object. */
	public static String audit(String eventCode, String sourceId, String patientId, Instant when) {
		// Only patientId is escaped, & to &amp;, so an id with & parts stays well-formed XML and
		// reads back unchanged; the other arguments go in raw and must not hold quotes or
		// ampersands. The time is written through Instant.toString as ISO 8601 UTC.
		return "<AuditMessage><EventIdentification EventActionCode=\"E\" EventDateTime=\"" + when
				+ "\" EventOutcomeIndicator=\"0\"><EventID csd-code=\"" + eventCode
				+ "\" codeSystemName=\"DCM\" originalText=\"Test Event " + eventCode + "\"/>"
				+ "<EventTypeCode csd-code=\"ITI-9\" codeSystemName=\"IHE Transactions\" originalText=\"PIX Query\"/>"
				+ "</EventIdentification><ActiveParticipant UserID=\"user-" + eventCode
				+ "\" UserName=\"Tester\" UserIsRequestor=\"true\" NetworkAccessPointID=\"127.0.0.1\" NetworkAccessPointTypeCode=\"2\">"
				+ "<RoleIDCode csd-code=\"110153\" codeSystemName=\"DCM\" originalText=\"Source\"/></ActiveParticipant>"
				+ "<AuditSourceIdentification AuditSourceID=\"" + sourceId + "\"/>"
				+ "<ParticipantObjectIdentification ParticipantObjectID=\"" + patientId.replace("&", "&amp;")
				+ "\" ParticipantObjectTypeCode=\"1\" ParticipantObjectTypeCodeRole=\"1\">"
				+ "<ParticipantObjectIDTypeCode csd-code=\"2\" codeSystemName=\"RFC-3881\" originalText=\"Patient Number\"/>"
				+ "</ParticipantObjectIdentification></AuditMessage>";
	}

	/** The RFC 5424 message: header, no structured data, a UTF-8 BOM and the XML. */
	public static byte[] syslog(int pri, String hostname, String appname, String xml) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header fields are separated by single spaces: the priority in angle brackets with
		// version 1, the current instant, host, app, a fixed process id and message id, and "-"
		// for no structured data, followed by the space before the BOM.
		out.writeBytes(("<" + pri + ">1 " + Instant.now() + " " + hostname + " " + appname + " 42 IHE+RFC-3881 - ")
				.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
		out.writeBytes(xml.getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	public static void sendUdp(int port, byte[] message) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	/** One TLS connection carrying one RFC 5425 frame, trusting the shipped trust store. */
	public static void sendTls(int port, byte[] message) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = AuditMessages.class.getResourceAsStream("/config/truststore.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			// RFC 5425 octet counting: the frame is the byte length in decimal, one space, then
			// the message, so the length counts bytes, not characters.
			out.write((message.length + " ").getBytes(StandardCharsets.US_ASCII));
			out.write(message);
			out.flush();
			// Blocks until the server sends a byte or closes, or until the 10 s timeout throws, so
			// the socket is not closed straight after the write.
			socket.getInputStream().read();
		}
	}

	/** Asks again every 250 ms, for up to 30 s, until the answer is accepted; returns the last answer. */
	public static <T> T await(Supplier<T> ask, Predicate<T> accepted) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		// The first ask happens before any sleep. An answer still not accepted after 30 s is
		// returned anyway, so callers must assert on it.
		T answer = ask.get();
		while (!accepted.test(answer) && System.currentTimeMillis() < deadline) {
			Thread.sleep(250);
			answer = ask.get();
		}
		return answer;
	}
}
