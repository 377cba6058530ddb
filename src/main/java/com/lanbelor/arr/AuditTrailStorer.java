package com.lanbelor.arr;

import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.arr.utils.AuditTrailUtils;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the accepted audits one after the other, off the listener threads. The queue holds at
 * most maxAuditStorerLength audits; add blocks while it is full. A null manager means the bean
 * at java:global/audit/audittrail.
 */
public class AuditTrailStorer extends Thread {

	private static final Logger L = LogManager.getLogger(AuditTrailStorer.class);

	private record Entry(DecodedSyslogMessage message, InetAddress sender, AuditTrailManager manager) {
	}

	private final BlockingQueue<Entry> queue = new ArrayBlockingQueue<>(ARRConfiguration.getInstance().getMaxAuditStorerLength());
	private final AuditTrailManager manager;
	private final ThroughputCounter counter;
	private final AuditTrailUtils utils = new AuditTrailUtils();

	public AuditTrailStorer(AuditTrailManager manager, ThroughputCounter counter) {
		this.manager = manager;
		this.counter = counter;
		setDaemon(true);
	}

	public AuditTrailStorer(AuditTrailManager manager) {
		this(manager, null);
	}

	/**
	 * Queues one parsed audit; the manager given here, when not null, is used instead of the
	 * storer's own.
	 */
	public void add(DecodedSyslogMessage message, InetAddress sender, AuditTrailManager manager) throws InterruptedException {
		queue.put(new Entry(message, sender, manager != null ? manager : this.manager));
		if (counter != null) {
			counter.addDBQueueSize(queue.size());
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			Entry entry;
			try {
				entry = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			long start = System.currentTimeMillis();
			try {
				utils.storeinDB(entry.message(), false, false, entry.manager(), entry.sender(), null);
			} catch (Exception e) {
				L.error("Unable to store the audit from " + entry.sender(), e);
				if (counter != null) {
					counter.increaseFailedDBStorageCount();
				}
			}
			if (counter != null) {
				counter.addTotalTimeStoringData(System.currentTimeMillis() - start);
			}
		}
	}
}
