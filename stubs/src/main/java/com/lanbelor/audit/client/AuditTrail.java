// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.audit.client;

import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.UDPE;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Sends audit messages to an audit record repository as RFC 5424 syslog messages: PRI 85
 * (facility authpriv, severity notice), MSGID IHE+RFC-3881, no structured data, and as MSG a UTF-8
 * BOM followed by the audit XML in UTF-8.
 */
public class AuditTrail {

	private static final AuditTrail INSTANCE = new AuditTrail();
	private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	public static AuditTrail getInstance() {
		return INSTANCE;
	}

	/**
	 * Sends the audit over TLS, framed "LEN SP MSG" (RFC 5425), one connection per message, when the
	 * configuration has a TCP endpoint, else in one UDP datagram. Throws when it cannot be sent.
	 */
	public void send(Document audit, AuditRepositoryClientConfiguration conf) throws Exception {
		byte[] msg = message(audit, conf.getDefaultAppname());
		TCPE tcp = conf.getTCPConfiguration();
		UDPE udp = conf.getUDPConfiguration();
		if (tcp != null) {
			sendTLS(tcp, msg);
		} else if (udp != null) {
			try (DatagramSocket s = new DatagramSocket()) {
				s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(udp.host()), udp.port()));
			}
		} else {
			throw new IllegalStateException("The audit client configuration names neither a TCP nor a UDP endpoint");
		}
	}

	private static byte[] message(Document audit, String appName) throws Exception {
		String header = "<85>1 " + ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP) + " "
				+ InetAddress.getLocalHost().getHostName() + " " + (appName == null ? "-" : appName) + " "
				+ ProcessHandle.current().pid() + " IHE+RFC-3881 - ";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.getBytes(StandardCharsets.US_ASCII));
		out.write(BOM);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(audit), new StreamResult(out));
		return out.toByteArray();
	}

	private static void sendTLS(TCPE tcp, byte[] msg) throws Exception {
		SSLConfig ssl = tcp.sslConfig(SSLConfigType.Client);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		if (ssl.keyStore() != null) {
			kmf.init(ssl.keyStore().keyStore(), ssl.keyStore().keyStorePwd().toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ssl.trustStore().trustStore());
		SSLContext ctx = SSLContext.getInstance(ssl.tlsVersion());
		ctx.init(ssl.keyStore() == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(tcp.host(), tcp.port())) {
			SSLParameters p = s.getSSLParameters();
			// The server certificate must name the host connected to.
			p.setEndpointIdentificationAlgorithm("HTTPS");
			if (!ssl.cipherSuites().isEmpty()) {
				p.setCipherSuites(ssl.cipherSuites().toArray(new String[0]));
			}
			s.setSSLParameters(p);
			OutputStream out = s.getOutputStream();
			out.write((msg.length + " ").getBytes(StandardCharsets.US_ASCII));
			out.write(msg);
			out.flush();
		}
	}
}
