/*
 * Turns one raw syslog frame into a stored and forwarded audit. parseLog drives the flow: decode
 * walks the RFC 5424 header byte by byte through a shared position, the MSG is parsed as XML and
 * optionally signature-checked, the decoded message is queued on the AuditTrailStorer, and forward
 * hands one send task to the static pool for each filter endpoint that matches. The pool is shared
 * by all instances and must be started with startExecutors first; before that, and after
 * shutDownExecutors, audits are still stored but not forwarded. Rejected frames are appended raw
 * to a file under a class-wide lock.
 */
package com.lanbelor.arr;

import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.arr.configuration.AuditFilterConfiguration;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.abnf.parser.SyslogHeaderParseException;
import com.lanbelor.audit.arr.utils.AuditTrailUtils;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses one RFC 5424 message whose MSG is a UTF-8 BOM followed by a DICOM audit message,
 * hands the audit to the storer and forwards it to every filter endpoint that matches.
 */
public class BOMUtils {

	private static final Logger L = LogManager.getLogger(BOMUtils.class);

	/**
	 * The UTF-8 encoding of U+FEFF; decode strips it from the front of MSG and send writes it back
	 * before the MSG.
	 */
	private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	/** The pool that forwards audits; started and shut down with the repository. */
	private static ThreadPoolExecutor forwardPool;

	private final ARRConfiguration conf;
	private final AuditTrailStorer storer;
	private final ThroughputCounter counter;
	/**
	 * Null unless set, in which case add falls back to the storer's own manager; a change applies
	 * only to messages parsed after it.
	 */
	private AuditTrailManager manager;

	public BOMUtils(ARRConfiguration conf, AuditTrailStorer storer) {
		this(conf, storer, null);
	}

	public BOMUtils(ARRConfiguration conf, AuditTrailStorer storer, ThroughputCounter counter) {
		this.conf = conf;
		this.storer = storer;
		this.counter = counter;
	}

	public void setAuditTrailManager(AuditTrailManager manager) {
		this.manager = manager;
	}

	/**
	 * Parses, stores and forwards one message. A message that does not parse, or whose signature
	 * does not verify when validateSignature is on, is not stored: it is appended to the
	 * incorrect audits file when logIncorrectAudits is on, and the exception is thrown.
	 */
	public void parseLog(byte[] data, int length, InetAddress sender) throws ARRUtilsException, SyslogHeaderParseException {
		try {
			// decode sits outside the inner try, so its SyslogHeaderParseException goes straight
			// to the outer catch unwrapped.
			DecodedSyslogMessage message = decode(data, length);
			AuditMessageType audit;
			try {
				Document document = AuditTrailUtils.parse(message.getMSG());
				// Checked before conversion, so a message whose signature fails is neither
				// converted, stored nor forwarded.
				if (conf.isValidateSignature() && !AuditTrailUtils.verifySignature(document,
						conf.getSignerConfiguration().getTrustedCertificates())) {
					throw new ARRUtilsException("The signature of the audit does not verify");
				}
				audit = (AuditMessageType) AuditLib.fromElement(document);
			} catch (ARRUtilsException e) {
				throw e;
			} catch (Exception e) {
				// Any parse or conversion error, checked or not, becomes an ARRUtilsException so
				// the outer catch writes the raw bytes to the file.
				throw new ARRUtilsException("The audit message is not valid: " + e.getMessage(), e);
			}
			try {
				// Blocks while the storer's queue is full, holding this listener thread back
				// instead of dropping the audit.
				storer.add(message, sender, manager);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller's loop can still see it.
				Thread.currentThread().interrupt();
				throw new ARRUtilsException("Interrupted while queueing the audit", e);
			}
			// Forwarding comes after queueing, so an audit that could not be queued is never
			// forwarded.
			forward(message, audit);
		} catch (ARRUtilsException | SyslogHeaderParseException e) {
			// The raw bytes are written, not the decoded text, so the file keeps exactly what
			// arrived.
			logIncorrectAudit(data, length);
			throw e;
		}
	}

	/**
	 * Reads the header fields PRI, VERSION, TIMESTAMP, HOSTNAME, APP-NAME, PROCID, MSGID and
	 * STRUCTURED-DATA, then the MSG, dropping its BOM.
	 */
	static DecodedSyslogMessage decode(byte[] data, int length) throws SyslogHeaderParseException {
		// A one-element array lets token advance the shared position and return the field text in
		// one call.
		int[] pos = { 0 };
		DecodedSyslogMessage message = new DecodedSyslogMessage();
		if (length < 1 || data[0] != '<') {
			throw new SyslogHeaderParseException("The message does not start with <PRI>");
		}
		// Searching from index 1, "<165>" gives close = 4, three digits; -1 (no '>') or anything
		// outside 2..4 means zero or more than three digits.
		int close = indexOf(data, length, (byte) '>', 1);
		if (close < 2 || close > 4) {
			throw new SyslogHeaderParseException("Invalid PRI");
		}
		// 191 is the highest PRI that RFC 5424 allows: facility 23 times 8 plus severity 7.
		message.setPriority(number(new String(data, 1, close - 1, StandardCharsets.US_ASCII), 0, 191, "PRI"));
		pos[0] = close + 1;
		message.setVersion(number(token(data, length, pos, "VERSION"), 1, 999, "VERSION"));
		String date = token(data, length, pos, "TIMESTAMP");
		// A lone "-" is the syslog nil value and skips the check; any other text is only validated
		// with Joda's ISO parser and stored unchanged.
		if (!date.equals("-")) {
			try {
				DateTime.parse(date);
			} catch (IllegalArgumentException e) {
				throw new SyslogHeaderParseException("Invalid TIMESTAMP " + date);
			}
		}
		message.setDate(date);
		message.setHostname(token(data, length, pos, "HOSTNAME"));
		message.setAppname(token(data, length, pos, "APP-NAME"));
		message.setProcId(token(data, length, pos, "PROCID"));
		message.setMsgID(token(data, length, pos, "MSGID"));
		// STRUCTURED-DATA is either "-" or one or more bracketed elements with nothing between
		// them.
		int start = pos[0];
		if (start < length && data[start] == '-') {
			pos[0] = start + 1;
		} else {
			int i = start;
			while (i < length && data[i] == '[') {
				i++;
				while (i < length && data[i] != ']') {
					if (data[i] == '"') {
						i++;
						while (i < length && data[i] != '"') {
							// A backslash skips the following byte too, so in [a x="b\"c"] the
							// escaped quote does not end the value.
							i += data[i] == '\\' ? 2 : 1;
						}
					}
					i++;
				}
				i++;
			}
			// i == start means the field is neither "-" nor '['; i > length means an element or
			// value was never closed, because each loop still steps one past the end.
			if (i == start || i > length) {
				throw new SyslogHeaderParseException("Invalid STRUCTURED-DATA");
			}
			pos[0] = i;
		}
		message.setStructuredData(new String(data, start, pos[0] - start, StandardCharsets.UTF_8));
		int msg = pos[0];
		// An empty MSG is allowed when the frame ends right after the header; otherwise exactly
		// one space must come first.
		if (msg < length) {
			if (data[msg] != ' ') {
				throw new SyslogHeaderParseException("No space before MSG");
			}
			msg++;
		}
		// The length check keeps the three reads inside the frame when MSG is shorter than the
		// BOM.
		if (length - msg >= BOM.length && data[msg] == BOM[0] && data[msg + 1] == BOM[1] && data[msg + 2] == BOM[2]) {
			msg += BOM.length;
		}
		message.setMSG(new String(data, msg, length - msg, StandardCharsets.UTF_8));
		return message;
	}

	private static String token(byte[] data, int length, int[] pos, String name) throws SyslogHeaderParseException {
		// Each field ends at the next space; -1 (no space) and an empty field, as with two spaces
		// in a row, both fail here, so even MSGID needs a space after it.
		int end = indexOf(data, length, (byte) ' ', pos[0]);
		if (end <= pos[0]) {
			throw new SyslogHeaderParseException("Missing " + name);
		}
		for (int i = pos[0]; i < end; i++) {
			// Bytes are signed, so every non-ASCII byte is negative and fails with controls and
			// space; only printable ASCII 33..126 passes.
			if (data[i] < 33 || data[i] > 126) {
				throw new SyslogHeaderParseException("Invalid character in " + name);
			}
		}
		String token = new String(data, pos[0], end - pos[0], StandardCharsets.US_ASCII);
		// Steps past the single separating space.
		pos[0] = end + 1;
		return token;
	}

	private static int indexOf(byte[] data, int length, byte b, int from) {
		for (int i = from; i < length; i++) {
			if (data[i] == b) {
				return i;
			}
		}
		return -1;
	}

	private static int number(String value, int min, int max, String name) throws SyslogHeaderParseException {
		try {
			int n = Integer.parseInt(value);
			if (n >= min && n <= max) {
				return n;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		// Reached for non-numbers and out-of-range numbers alike, e.g. PRI "192" or VERSION "0".
		throw new SyslogHeaderParseException("Invalid " + name + " " + value);
	}

	private void logIncorrectAudit(byte[] data, int length) {
		String file = conf.getFile_to_store_incorrect_audits();
		if (!conf.isLogging_incorrect_audits() || file == null || file.isEmpty()) {
			return;
		}
		// The class lock keeps appends from concurrent instances from interleaving in the one
		// file.
		synchronized (BOMUtils.class) {
			File f = new File(file);
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f, true)) {
				out.write(data, 0, length);
				// One frame per line; a frame that itself holds newlines spans several.
				out.write('\n');
			} catch (IOException e) {
				L.error("Unable to log the incorrect audit in " + file, e);
			}
		}
	}

	/**
	 * True when the filters the endpoint enables match: all of them, or any with filterByOr.
	 * An endpoint without enabled filters takes every audit.
	 */
	static boolean matches(AuditFilterConfiguration filter, DecodedSyslogMessage message, AuditMessageType audit) {
		List<Boolean> results = new ArrayList<>();
		// Each enabled filter adds one result, while an enabled filter with a null value adds
		// none; values are ';'-separated exact matches such as "hostA;hostB".
		if (filter.isFilter_by_hostname() && filter.getHostnameFilter() != null) {
			results.add(Arrays.asList(filter.getHostnameFilter().split(";")).contains(message.getHostname()));
		}
		if (filter.isFilter_by_priority() && filter.getPriorityFilter() != null) {
			// PRI is compared as decimal text, so "13" matches but "013" does not.
			results.add(Arrays.asList(filter.getPriorityFilter().split(";")).contains(String.valueOf(message.getPriority())));
		}
		if (filter.isFilter_by_events() && filter.getEventCodes() != null) {
			List<String> codes = new ArrayList<>();
			if (audit.getEventIdentification().getEventID() != null) {
				codes.add(audit.getEventIdentification().getEventID().getCode());
			}
			for (CodedValueType type : audit.getEventIdentification().getEventTypeCode()) {
				codes.add(type.getCode());
			}
			// True when any configured code equals the EventID code or the code of any
			// EventTypeCode.
			results.add(Arrays.stream(filter.getEventCodes()).anyMatch(codes::contains));
		}
		// With hostname matching and priority not, results is [true, false]: false by default,
		// true with filterByOr.
		return results.isEmpty() || (filter.isFilterByOr() ? results.contains(true) : !results.contains(false));
	}

	private void forward(DecodedSyslogMessage message, AuditMessageType audit) {
		List<AuditFilterConfiguration> filters = conf.getFiltersConfiguration();
		// With no filters or no started pool nothing is forwarded, though the audit is already
		// queued for storage.
		if (filters == null || forwardPool == null) {
			return;
		}
		for (final AuditFilterConfiguration filter : filters) {
			if (matches(filter, message, audit)) {
				// Each matching endpoint gets its own task; the tasks share the decoded message
				// and only read it.
				forwardPool.execute(() -> send(filter, message));
			}
		}
	}

	/**
	 * Sends the message with the endpoint's app-name, as one UDP datagram or over TLS with the
	 * RFC 5425 length prefix.
	 */
	private void send(AuditFilterConfiguration filter, DecodedSyslogMessage message) {
		long start = System.currentTimeMillis();
		try {
			// The endpoint's app-name replaces the received one when set; every other header field
			// is resent as decoded.
			String appname = filter.getAppName() != null ? filter.getAppName() : message.getAppname();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Fields are rejoined with single spaces and the STRUCTURED-DATA text as captured, and
			// a space precedes the BOM even when MSG is empty.
			out.write(("<" + message.getPriority() + ">" + message.getVersion() + " " + message.getDate() + " "
					+ message.getHostname() + " " + appname + " " + message.getProcId() + " " + message.getMsgID() + " "
					+ message.getStructuredData() + " ").getBytes(StandardCharsets.UTF_8));
			out.write(BOM);
			out.write(message.getMSG().getBytes(StandardCharsets.UTF_8));
			byte[] bytes = out.toByteArray();
			InetAddress address = InetAddress.getByName(filter.getHost());
			if (filter.isUDP()) {
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.send(new DatagramPacket(bytes, bytes.length, address, filter.getPort()));
				}
			} else {
				// A new SSL context is built for each send from this endpoint's own keystore and
				// truststore.
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(filter.getKeystore(), filter.getKeyStorePassword().toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(filter.getTruststore());
				SSLContext context = SSLContext.getInstance(filter.getTlsProtocol());
				context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
				try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(address, filter.getPort())) {
					// Only the endpoint's configured cipher suites are enabled on the socket.
					socket.setEnabledCipherSuites(filter.getCiphersuite().toArray(new String[0]));
					OutputStream os = socket.getOutputStream();
					// RFC 5425 octet counting: the byte length of the frame, then a space, e.g.
					// "312 " before a 312-byte frame.
					os.write((bytes.length + " ").getBytes(StandardCharsets.US_ASCII));
					os.write(bytes);
					os.flush();
				}
			}
			L.debug("Forwarded the audit to " + filter.getHost() + ":" + filter.getPort());
		} catch (Exception e) {
			L.error("Unable to forward the audit to " + filter.getHost() + ":" + filter.getPort(), e);
		} finally {
			// In finally so failed sends are timed as well.
			if (counter != null) {
				counter.addTotalTimeForwarding(System.currentTimeMillis() - start);
			}
		}
	}

	/** The element as XML text, without the XML declaration. */
	public static String toString(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the XML declaration is dropped; no indentation is requested.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to write the XML", e);
		}
	}

	/**
	 * Starts the forward pool with forwardPoolSize threads. When the pool's queue is full, a
	 * forward blocks with blockOnAuditForward and is dropped without it.
	 */
	public static synchronized void startExecutors() {
		final ARRConfiguration conf = ARRConfiguration.getInstance();
		// Core and maximum size are equal, so the pool never grows past forwardPoolSize and its
		// threads are kept while idle.
		forwardPool = new ThreadPoolExecutor(conf.getForward_Pool_Size(), conf.getForward_Pool_Size(), 0L,
				TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(conf.getMaxIncomingQueueBacklog()),
				(task, executor) -> {
					// Putting the task straight into the queue blocks the thread that called
					// execute, the one parsing the message, until a slot frees.
					if (conf.block_on_forward() && !executor.isShutdown()) {
						try {
							executor.getQueue().put(task);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					} else {
						// Without blocking, the task is dropped and only this warning records it.
						L.warn("The forward queue is full: an audit is not forwarded");
					}
				});
	}

	/** Lets the queued forwards finish, then stops the pool. */
	public static synchronized void shutDownExecutors() {
		if (forwardPool != null) {
			forwardPool.shutdown();
			try {
				// Queued sends get up to 30 seconds; after that shutdownNow interrupts running
				// tasks and discards the unstarted ones.
				if (!forwardPool.awaitTermination(30, TimeUnit.SECONDS)) {
					forwardPool.shutdownNow();
				}
			} catch (InterruptedException e) {
				forwardPool.shutdownNow();
				Thread.currentThread().interrupt();
			}
			// Cleared so forward skips forwarding until startExecutors runs again.
			forwardPool = null;
		}
	}
}
