/*
 * Receives one length-prefixed audit message on an accepted TLS socket, optionally checks the
 * peer's certificates against CRLs and its hostname, then passes the bytes to BOMUtils for parsing
 * and storage. run drives the whole path: socket timeout, handshake through getSession, the two
 * checks gated by system properties, a decimal length ended by a space, that many body bytes,
 * closing the socket, then parsing. refuse is shared by both checks to invalidate the session and
 * close the socket before run fails. The stored and failed counts and timelived belong to one
 * handler, and getTimeLived reads the duration once run has finished.
 */
package com.lanbelor.arr.network;

import com.lanbelor.arr.AuditTrailStorer;
import com.lanbelor.arr.BOMUtils;
import com.lanbelor.arr.ThroughputCounter;
import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.security.configuration.GenericSecurityConfiguration;
import com.lanbelor.security.configuration.SecurityConfiguration;
import com.lanbelor.security.ssl.SpiritHostnameVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.util.Arrays;
import java.util.EnumSet;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This thread will parse an audit trail received over a TLS connection and it will store it into the querydb
 */
public class TLSHandler implements Runnable {
	private final SSLSocket socket;
	private final ARRConfiguration conf = ARRConfiguration.getInstance();
	private final Logger l = LogManager.getLogger(TLSHandler.class);
	/**
	 * Held while the length prefix and the message body are read from the socket.
	 */
	private final Object lock = new Object();
	/**
	 * These counts are only reported in the final debug line of run.
	 */
	private int audit_stored = 0;
	private int audit_failed = 0;
	private long timelived = 0;
	private AuditTrailManager manager;
	/**
	 * Evaluated at construction, so this is the thread that creates the handler, not the one that
	 * later runs it.
	 */
	private final Thread currentThread = Thread.currentThread();
	private final String oldName = currentThread.getName();
	private final String remoteIP;
	private AuditTrailStorer storer;
	private ThroughputCounter counter;

	/**
	 * Builds a handler with no throughput counter, which BOMUtils then receives as null.
	 */
	TLSHandler(final Socket sock, final AuditTrailManager auditTrailManager, final AuditTrailStorer storer) {
	    this(sock, auditTrailManager, storer, null);
    }

    /**
     * Builds a handler with neither an audit trail manager nor a throughput counter.
     */
    TLSHandler(Socket sock, AuditTrailStorer storer) {
        this(sock, null, storer, null);
    }


    /**
	 * Constructor to create a new ARR TLS handler. This thread will parse an audit trail receiving if over a TLS connection.
	 * 
	 * @param sock
	 *            The Socket to read the audit message from
	 */
    public TLSHandler(final Socket sock, final AuditTrailManager auditTrailManager, final AuditTrailStorer storer, final ThroughputCounter counter) {
		// The socket must be connected, because an unconnected socket gives a null address and
		// toString would then throw.
		final SocketAddress connectingTo = sock.getRemoteSocketAddress();
		this.remoteIP= connectingTo.toString();
		final String newName = "ARR-Server [remoteip] " + remoteIP + " [starttime] " + new DateTime();
		l.info("OSLO: changing the thread name, from " +oldName +" to " + newName);

		// A plain Socket that is not an SSLSocket fails this cast with ClassCastException.
		this.socket = (SSLSocket) sock;
		this.storer = storer;
		this.manager = auditTrailManager;
        this.counter = counter;
	}
	
	@Override
	public void run() {
		final long start = System.currentTimeMillis();
		String remote_ip = null;
		try {
			// The timeout is in milliseconds and applies to every later read; a read that blocks
			// longer throws SocketTimeoutException, which is not a SocketException and so ends up
			// wrapped at the generic catch.
			this.getSocket().setSoTimeout(conf.getSocket_timeout());
			l.debug("Setting timeout: " + conf.getSocket_timeout());
		} catch (SocketException e1) {
			l.error("Unable to set the socket timeout: " + e1.getMessage());
			throw new IllegalStateException("Unable to set the socket timeout");
		}

		l.debug("Obtained a connection from " + socket.getRemoteSocketAddress() + ". Blocking until the handshake is finished (or failed)");
		// getSession blocks until the handshake ends, and a failed handshake yields a session
		// whose cipher suite is SSL_NULL_WITH_NULL_NULL, which the next line rejects.
		final SSLSession session = this.getSocket().getSession();
		if (session == null || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
			l.error("No valid session object obtained, handshake not completed for the thread: " + Thread.currentThread().getName() + " from host " + socket.getRemoteSocketAddress());
			throw new IllegalStateException("No valid session object obtained, handshake not completed for the thread: " + Thread.currentThread().getName() + " from host " + socket.getRemoteSocketAddress());
		} else {
			remote_ip = session.getPeerHost();
			l.debug("Connection received from (ip got from the ssl session): " + remote_ip);

			// Only the value "true", in any case, enables the check, so an unset or other value
			// skips it.
			final String crlCheck = System.getProperty("spirit.crl.forceCheck");
			if (crlCheck != null && Boolean.parseBoolean(crlCheck)) {
				l.debug("Checking for CRL");
				try {
					// The peer chain is checked against the truststore with the CRLs its certificates
					// name; a certificate whose status no CRL gives is accepted, a revoked one is not.
					final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
					final PKIXRevocationChecker revocation = (PKIXRevocationChecker) validator.getRevocationChecker();
					revocation.setOptions(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS,
							PKIXRevocationChecker.Option.NO_FALLBACK, PKIXRevocationChecker.Option.SOFT_FAIL));
					// A truststore with no trusted certificate entries makes this constructor
					// throw, and the catch below then refuses the peer.
					final PKIXParameters parameters = new PKIXParameters(conf.getTruststore());
					parameters.addCertPathChecker(revocation);
					// getPeerCertificates throws SSLPeerUnverifiedException when the client sent
					// no certificate, so such a connection continues unchecked.
					validator.validate(CertificateFactory.getInstance("X.509")
							.generateCertPath(Arrays.asList(session.getPeerCertificates())), parameters);
				} catch (SSLPeerUnverifiedException e) {
					l.debug("No peer certificate to check for CRL");
				} catch (Exception e) {
					throw refuse(session, "CRL check failed for host " + remote_ip + ". Socket session invalidate", e,
							"Unable to close the socket after the CRL check");
				}
			} else {
				l.debug("Not checking CRL");
			}
			final String checkHostname = System.getProperty("spirit.hostnameVerification.forceCheck");
			if (checkHostname != null && Boolean.parseBoolean(checkHostname)) {
				l.debug("Checking for the hostname");
				l.debug("Remote host is: " + remote_ip);
				try {
					final SpiritHostnameVerifier shv = new SpiritHostnameVerifier(null, conf.getTruststore());
					if (!shv.verify(remote_ip, session)) {
						l.error("Unable to verify the remote host");
						// This exception is caught by the Throwable clause just below, so a false
						// verify result is also judged by the security configuration.
						throw new IllegalStateException("Unable to verify the remote host " + remote_ip);
					}
				} catch (Throwable e) {
					// General security configuration decides whether a failed verification drops the connection
					final GenericSecurityConfiguration secconf = SecurityConfiguration.getInstance().getConfiguration();
					if (secconf.isVerifyHostname()) {
						throw refuse(session, "Hostname Verification Failed for host " + remote_ip + ". Socket session invalidate", e,
								"Unable to close the socket after invalid certificate check");
					} else {
						// With hostname verification off in the security configuration, the
						// failure is only logged and the message is still read.
						l.warn("Exception during the remote host verification" + e.getMessage());
						l.warn("Exception NOT THROWN,GeneralSecurityConfiguration is set to not throw the exception");
					}
				}
			} else {
				l.debug("Not checking the hostname");
			}

		}

		try (InputStream sis = this.getSocket().getInputStream()) {

			final ByteArrayOutputStream baosSyslogTmp = new ByteArrayOutputStream();
			int bytesread;

			boolean readBytes = true;

			while (readBytes) {
				// Added this lock to read the whole audit to be stored.
				// (The lock is released just before executing bomUtils.parseLog())
				synchronized (lock) {
					String audit_length = "";
					// The length prefix is terminated by a space (32)
					for (int i = 0; i < 10; i++) {

						bytesread = sis.read();
						if (bytesread == -1) {
							l.debug("Going to close the socket, no more bytes to read");
							socket.close();
						}
						if (bytesread == 32) {
							break;
						} else {
							audit_length += (char) bytesread;
							l.debug("Read audit_length is: " + audit_length);
						}
					}
					int len = 0;
					try {
						// An empty or non-numeric prefix fails here, for instance a message that
						// starts with a space; "0 " gives len 0 and an empty body is parsed.
						len = Integer.valueOf(audit_length);
					} catch (NumberFormatException e) {
						l.error("Unable to parse the TLS message length." + e.getMessage(), e);
						throw new IllegalStateException(e.getMessage());
					}

					l.debug("Message length is: " + len);

					l.debug("Instantiated memory buffer. Now going to read " + len + " bytes");
					final long start1 = System.currentTimeMillis();
					int msg_bytes_read_from_sock = 0;
					// len counts bytes, so multi-byte characters in the body take several
					// iterations each.
					for (int k = 0; k < len; k++) {
						bytesread = sis.read();
						// The peer closed before the declared length: the sanity check below fails
						if (bytesread == -1) {
							break;
						}
						baosSyslogTmp.write((byte) bytesread);
						msg_bytes_read_from_sock++;
					}

					// Sanity check
					if (msg_bytes_read_from_sock != len) {
						l.error("Read " + msg_bytes_read_from_sock + " from socket, but expecting " + len + " exactly");
						throw new IllegalStateException("Read " + msg_bytes_read_from_sock + " from socket, but expecting " + len + " exactly");
					}
					final long end1 = System.currentTimeMillis();
					final long total1 = end1 - start1;
					l.debug("ARR TIMINGS: total time read from socket " + total1 );
                }


                final long start2 = System.currentTimeMillis();
                l.debug("Closing socket, I should have read all the information needed");
                // Clearing the flag means the loop body runs once, so each connection carries
                // exactly one message.
                readBytes = false;
                // The socket is closed before parsing, so the peer is released while BOMUtils does
                // its work.
                closeSocket();
                final BOMUtils bomUtils = new BOMUtils(conf, storer, counter);

                baosSyslogTmp.flush();
				final byte [] syslogTmp = baosSyslogTmp.toByteArray();

                bomUtils.setAuditTrailManager(this.getManager());
                try {
                    // getInetAddress still returns the remote address after close, so the source
                    // address passed to parseLog stays valid.
                    bomUtils.parseLog(syslogTmp, syslogTmp.length, socket.getInetAddress());
                    audit_stored++;
                } catch (Exception e1) {

                    // A parse or store failure is only counted and logged, not rethrown, so run
                    // ends normally.
                    l.debug("Unable to store audit: " + e1.getMessage(), e1);
                    audit_failed++;
                } finally {
                    final long end2 = System.currentTimeMillis();
                    final long total2 = end2 - start2;
                    l.debug("ARR TIMINGS: total time process BOMUtils " + total2 );
                    baosSyslogTmp.close();
                }
            }
		} catch (SocketException e) {
			// A SocketException, such as a reset by the peer, ends run quietly without an
			// exception.
			l.debug("Socket closed");
			return;
		} catch (Exception e) {
			// Every other failure, including length errors and read timeouts, leaves run as an
			// IllegalStateException; the finally block still records the time.
			throw new IllegalStateException(e);
		} finally {
			final long end = System.currentTimeMillis();
			// Measured from the start of run, so it includes the handshake and the optional
			// certificate checks.
			timelived = end - start;
            l.debug("Audit stored for this thread(" + Thread.currentThread().getName() + "): " + audit_stored + " failed: "+ audit_failed + " time lived: " + timelived);
        }
	}

	/**
	 * Drops a refused peer: logs the error, invalidates the session and closes the socket. The
	 * caller throws the exception returned.
	 */
	private IllegalStateException refuse(final SSLSession session, final String error, final Throwable cause, final String closeFailure) {
		l.error(error, cause);
		// Invalidating the session stops it from being resumed by a later connection.
		session.invalidate();
		try {
			this.getSocket().close();
		} catch (IOException e1) {
			l.error(closeFailure, e1);
		}
		return new IllegalStateException(error, cause);
	}

    /**
     * Synchronized on the handler itself rather than on lock.
     */
    private synchronized AuditTrailManager getManager() {
        return this.manager;
    }

	/**
	 * Stays 0 until the finally block of run has executed.
	 */
	public long getTimeLived() {
		return timelived;
	}
	
	private synchronized SSLSocket getSocket() {
		return socket;
	}

	private void closeSocket() throws IOException {
		// Skips a socket that is already closed, for example one closed at the end of the stream
		// during the length read.
		if (!this.getSocket().isClosed()) {
			this.getSocket().close();
		}
	}
}
