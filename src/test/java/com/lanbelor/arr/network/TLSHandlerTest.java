/*
 * Runs TLSHandler on the test thread against one connection accepted from an SSL server socket
 * built from the test key store and the configured trust store. A separate thread plays the
 * client: it sends one RFC 5425 frame, "length, space, message", and then closes. An
 * AuditTrailStorer over a proxy manager puts the arguments of every manager call into a queue, and
 * the queue shows whether an audit got through. The tests check that a frame shorter than its
 * declared length is refused. With the CRL check forced by a system property, a client certificate
 * listed in a generated CRL must be refused, while one that is not listed must be accepted.
 */
package com.lanbelor.arr.network;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbelor.arr.AuditMessages;
import com.lanbelor.arr.AuditTrailStorer;
import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One RFC 5425 frame read by TLSHandler from a connection to a server socket with the configured
 * key and trust stores.
 */
class TLSHandlerTest {

	private static final char[] PASSWORD = "changeit".toCharArray();
	/**
	 * Shared by both tests; each stored audit adds one entry, which the tests take with poll and a
	 * timeout.
	 */
	private static final BlockingQueue<Object[]> stored = new LinkedBlockingQueue<>();
	private static KeyStore keys;
	private static KeyStore trust;
	private static AuditTrailStorer storer;

	@BeforeAll
	static void start() throws Exception {
		keys = load("/config/localhost.p12");
		trust = ARRConfiguration.getInstance().getTruststore();
		// Any call the storer makes on the manager adds its argument array to the queue.
		storer = new AuditTrailStorer((AuditTrailManager) Proxy.newProxyInstance(AuditTrailManager.class.getClassLoader(),
				new Class<?>[] { AuditTrailManager.class }, (proxy, method, args) -> stored.add(args)));
		// The storer must be started before any handler passes it audits.
		storer.start();
	}

	private static KeyStore load(String resource) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = TLSHandlerTest.class.getResourceAsStream(resource)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	/** One audit framed as "LEN SP MSG", LEN larger than MSG by extra. */
	private static byte[] frame(String source, int extra) {
		byte[] message = AuditMessages.syslog(85, "tls-unit", "app", AuditMessages.audit("110112", source, "p", Instant.now()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The declared length is the message's byte length plus extra, in ASCII decimal followed
		// by a space; e.g. 300 bytes with extra 10 gives the prefix "310 ".
		out.writeBytes((message.length + extra + " ").getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(message);
		return out.toByteArray();
	}

	/** The client sends the frame and closes; the handler runs on this thread. */
	private static void handle(KeyManager[] clientKeys, byte[] frame) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		// The server uses the test key and the configured trust; the client uses the keys passed
		// in, or none when they are null, with the same trust.
		SSLContext server = SSLContext.getInstance("TLSv1.2");
		server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext client = SSLContext.getInstance("TLSv1.2");
		client.init(clientKeys, tmf.getTrustManagers(), null);
		// Port 0 picks a free port; the backlog of 1 is enough for the single client.
		try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Wanting rather than needing client auth lets a client without a certificate finish
			// the handshake.
			listener.setWantClientAuth(true);
			Thread sender = new Thread(() -> {
				// The handshake happens on the first write; if the handler refuses the client, the
				// write fails and the thread just ends.
				try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort())) {
					socket.getOutputStream().write(frame);
					socket.getOutputStream().flush();
				} catch (Exception e) {
					// the handler refused the connection
				}
			});
			sender.start();
			try {
				// The handler runs on this thread, so any exception it throws reaches assertThrows
				// in the calling test.
				new TLSHandler(listener.accept(), null, storer, null).run();
			} finally {
				// Joining makes sure the client has finished before the listener is closed.
				sender.join();
			}
		}
	}

	@Test
	void aFrameShorterThanItsLengthIsRefused() throws Exception {
		// The frame announces 10 more bytes than it holds, so the handler must fail, and nothing
		// may be stored within a second.
		assertThrows(IllegalStateException.class, () -> handle(null, frame("short", 10)));
		assertNull(stored.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void withTheForcedCrlCheckARevokedClientCertificateIsRefused(@TempDir Path dir) throws Exception {
		// A CA that the configured truststore holds issues the client certificates and the CRL
		KeyPair ca = pair();
		// The same CA key signs the CA certificate, both client certificates and the CRL.
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
		X500Principal name = new X500Principal("CN=Test CA");
		Date now = new Date();
		// Valid from one minute in the past to one hour ahead, so small clock differences do not
		// make it not yet valid.
		JcaX509v3CertificateBuilder self = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - 60_000),
				new Date(now.getTime() + 3_600_000), name, ca.getPublic());
		self.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		X509Certificate issuer = new JcaX509CertificateConverter().getCertificate(self.build(signer));
		ARRConfiguration.getInstance().getTruststore().setCertificateEntry("test-ca", issuer);
		Path crl = dir.resolve("test-ca.crl");
		JcaX509v2CRLBuilder revoked = new JcaX509v2CRLBuilder(issuer.getSubjectX500Principal(), now);
		revoked.setNextUpdate(new Date(now.getTime() + 3_600_000));
		// Serial 2 is revoked; serial 10, used below, is not on the list.
		revoked.addCRLEntry(BigInteger.TWO, now, CRLReason.keyCompromise);
		Files.write(crl, new JcaX509CRLConverter().getCRL(revoked.build(signer)).getEncoded());

		// Set only around the two handshakes and cleared in finally, so other tests do not run
		// with the forced check.
		System.setProperty("spirit.crl.forceCheck", "true");
		try {
			assertThrows(IllegalStateException.class, () -> handle(client(issuer, signer, BigInteger.TWO, crl), frame("revoked", 0)));
			assertNull(stored.poll(1, TimeUnit.SECONDS));
			handle(client(issuer, signer, BigInteger.TEN, crl), frame("valid", 0));
			// The certificate that is not revoked is accepted, and its audit must arrive within 10
			// seconds.
			assertNotNull(stored.poll(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("spirit.crl.forceCheck");
		}
	}

	private static KeyPair pair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit RSA key pair, used for both the CA and the client certificates.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** The key of a client certificate issued by the CA, naming the CRL file. */
	private static KeyManager[] client(X509Certificate issuer, ContentSigner signer, BigInteger serial, Path crl) throws Exception {
		KeyPair pair = pair();
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, new Date(now.getTime() - 60_000),
				new Date(now.getTime() + 3_600_000), new X500Principal("CN=client-" + serial), pair.getPublic());
		// The distribution point is the file URI of the CRL, so the check reads the generated
		// file.
		GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl.toUri().toString()));
		builder.addExtension(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null gives an empty in-memory store that can take the client key entry.
		store.load(null, null);
		store.setKeyEntry("client", pair.getPrivate(), PASSWORD, new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD);
		return kmf.getKeyManagers();
	}
}
