package com.lanbelor.arr;

import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math3.stat.descriptive.SynchronizedDescriptiveStatistics;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Thread offers different statistics about major system values. The thread will
 * write the statistics in a JSon format into a file.
 * 
 */
public class ThroughputCounter extends Thread implements Runnable {

	// Our global locker
	private Object lock = new Object();

	private SynchronizedDescriptiveStatistics connStatistics;
	private SynchronizedDescriptiveStatistics timeLivedStat;
	private SynchronizedDescriptiveStatistics rejectedStat;
	private SynchronizedDescriptiveStatistics dbQueueSizeStat;
	private SynchronizedDescriptiveStatistics currentQueueSizeStat;
	private SynchronizedDescriptiveStatistics activeThreadStat;

	private SynchronizedDescriptiveStatistics backlogQueueDurationStat;
	private SynchronizedDescriptiveStatistics totalTimeStoringDataStat;
	private SynchronizedDescriptiveStatistics totalTimeForwardingStat;

	private AtomicInteger totalFailedDBStorageCount = new AtomicInteger(0);
	private AtomicInteger connectionCounter = new AtomicInteger(0);
	private AtomicInteger rejectedCounter = new AtomicInteger(0);

	private static final Logger LOGGER = LogManager.getLogger(ThroughputCounter.class);
	/**
	 * Static, so every constructor call overwrites it and all instances share the value. It must
	 * be positive, because run() takes counter modulo it.
	 */
	private static int sleepTime;
	private File outputFile = null;

	/**
	 * The output file must have a parent directory: getParentFile() is dereferenced directly.
	 */
	public ThroughputCounter(File outputFile) throws IOException {
		LOGGER.debug("Instantiating a throughputcounter");
		this.outputFile = outputFile;
		FileSystemUtil.createDirAndOrFile(outputFile.getParentFile().getPath(), null);
		sleepTime = ARRConfiguration.getInstance().getSleepTime();
		int windowSize = ARRConfiguration.getInstance().getWindowSize();

		// The moving window of the statistics.
		connStatistics = new SynchronizedDescriptiveStatistics(windowSize);
		timeLivedStat = new SynchronizedDescriptiveStatistics(windowSize);
		rejectedStat = new SynchronizedDescriptiveStatistics(windowSize);
		dbQueueSizeStat = new SynchronizedDescriptiveStatistics(windowSize);
		currentQueueSizeStat = new SynchronizedDescriptiveStatistics(windowSize);
		activeThreadStat = new SynchronizedDescriptiveStatistics(windowSize);
		backlogQueueDurationStat = new SynchronizedDescriptiveStatistics(windowSize);
		totalTimeStoringDataStat = new SynchronizedDescriptiveStatistics(windowSize);
		totalTimeForwardingStat = new SynchronizedDescriptiveStatistics(windowSize);
	}

	/**
	 * This thread processes the counters every second. The computed stats
	 * will be printed into a log and dumped every sleepTime seconds into a file
	 * 
	 */
	@Override
	public void run() {
		// Starts at 0, so the first dump comes on the first tick. With sleepTime 10, later dumps
		// follow every 10 ticks.
		int counter = 0;

		// Every second the connection count is written to the logger (trace)
		while (true) {
			try {
				Thread.sleep(1000);
				int myValue, rtValue;

				synchronized (lock) {
					// Here we basically retrieve the value and set it to zero, i.e. give us the number
					// of connections of the last second.
					myValue = connectionCounter.getAndSet(0);
					LOGGER.trace("Number of connections per second: " + myValue);
			
					connStatistics.addValue(myValue);

					// Number of rejected threads
					rtValue = rejectedCounter.getAndSet(0);
					rejectedStat.addValue(rtValue);

					// Resetting to 0 here, and the increment after the try, makes the next dump
					// land exactly sleepTime ticks later.
					if ((counter % sleepTime) == 0) {
						counter = 0;
						// Every value is quoted, so readers get JSON strings, not numbers. A
						// statistic with no values yet yields NaN, and getMax on an empty window
						// gives NaN too.
						StringBuffer sb = new StringBuffer();
						sb.append("{");
						sb.append("\"window_size\":\"");
						sb.append(connStatistics.getWindowSize());
						sb.append("\",");
						sb.append("\"audit_rate_mean\":\"");
						sb.append(connStatistics.getMean());
						sb.append("\",");
						sb.append("\"audit_rate_max\":\"");
						sb.append(connStatistics.getMax());
						sb.append("\",");
						sb.append("\"audit_rate_stdDev\":\"");
						sb.append(connStatistics.getStandardDeviation());
						sb.append("\",");
						sb.append("\"audit_rejected_mean\":\"");
						sb.append(rejectedStat.getMean());
						sb.append("\",");
						sb.append("\"audit_rejected_max\":\"");
						sb.append(rejectedStat.getMax());
						sb.append("\",");
						sb.append("\"audit_rejected_stdDev\":\"");
						sb.append(rejectedStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"time_lived_mean\":\"");
						sb.append(timeLivedStat.getMean());
						sb.append("\",");
						sb.append("\"time_lived_max\":\"");
						sb.append(timeLivedStat.getMax());
						sb.append("\",");
						sb.append("\"time_lived_stdDev\":\"");
						sb.append(timeLivedStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"dbFailed_storage_count\":\"");
						// Never reset, so this is the total since start, not a windowed figure.
						sb.append(totalFailedDBStorageCount.get());
						sb.append("\",");
						sb.append("\"dbQueue_mean\":\"");
						sb.append(dbQueueSizeStat.getMean());
						sb.append("\",");
						sb.append("\"dbQueue_max\":\"");
						sb.append(dbQueueSizeStat.getMax());
						sb.append("\",");
						sb.append("\"dbQueue_stdDev\":\"");
						sb.append(dbQueueSizeStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"current_queue_mean\":\"");
						sb.append(currentQueueSizeStat.getMean());
						sb.append("\",");
						sb.append("\"current_queue_max\":\"");
						sb.append(currentQueueSizeStat.getMax());
						sb.append("\",");
						sb.append("\"current_queue_stdDev\":\"");
						sb.append(currentQueueSizeStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"active_thread_mean\":\"");
						sb.append(activeThreadStat.getMean());
						sb.append("\",");
						sb.append("\"active_thread_max\":\"");
						sb.append(activeThreadStat.getMax());
						sb.append("\",");
						sb.append("\"active_thread_stdDev\":\"");
						sb.append(activeThreadStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"backlog_queue_duration_mean\":\"");
						sb.append(backlogQueueDurationStat.getMean());
						sb.append("\",");
						sb.append("\"backlog_queue_duration_max\":\"");
						sb.append(backlogQueueDurationStat.getMax());
						sb.append("\",");
						sb.append("\"backlog_queue_duration_stdDev\":\"");
						sb.append(backlogQueueDurationStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"total_time_storing_audit_mean\":\"");
						sb.append(totalTimeStoringDataStat.getMean());
						sb.append("\",");
						sb.append("\"total_time_storing_audit_max\":\"");
						sb.append(totalTimeStoringDataStat.getMax());
						sb.append("\",");
						sb.append("\"total_time_storing_audit_stdDev\":\"");
						sb.append(totalTimeStoringDataStat.getStandardDeviation());
						sb.append("\",");
						sb.append("\"total_time_forwarding_audit_mean\":\"");
						sb.append(totalTimeForwardingStat.getMean());
						sb.append("\",");
						sb.append("\"total_time_forwarding_audit_max\":\"");
						sb.append(totalTimeForwardingStat.getMax());
						sb.append("\",");
						sb.append("\"total_time_forwarding_audit_stdDev\":\"");
						sb.append(totalTimeForwardingStat.getStandardDeviation());
						sb.append("\"");
						sb.append("}");

						final String statistics = sb.toString();
						LOGGER.debug("ARR Statistics " + statistics);
			
						// FileOutputStream truncates, so the file holds only the latest snapshot.
						// Any failure is only logged, and the loop keeps running.
						try (FileOutputStream fos = new FileOutputStream(outputFile)) {
							// Encoded with the platform default charset.
							fos.write(statistics.getBytes());
							LOGGER.debug("Wrote statistics to " + outputFile);
						} catch (Throwable e) {
							LOGGER.warn("Unable to write the metrics on disk");
						}
					}
				}

			} catch (InterruptedException e) {
				LOGGER.debug("Interrupted, ignoring" + e.getMessage());
			}
			// Runs after an interrupted sleep too, so that tick counts toward the dump interval
			// without adding a value.
			counter++;
	
		}
	}



	  /**
	   * Increased the connection counter due to a new
	   * connection.
	   */
	public synchronized void increase() {
		// The atomic counter alone keeps concurrent increments intact; run() reads it under a
		// different lock.
		connectionCounter.incrementAndGet();
	}

	/**
	 * Adds the time lived of an audit to the stats.
	 * 
	 * @param total the time the audit lived
	 */
	public void addTimeLived(long total) {
		timeLivedStat.addValue(total);
	}
	

	/**
	 * Increases the total counter of rejected auditrequests.
	 */
	public void increaseRejectedThreads() {
		rejectedCounter.incrementAndGet();
	}

	/**
	 * Adds the current size of the db queue
	 * @param size
	 */
	public void addDBQueueSize(int size) {
		dbQueueSizeStat.addValue(size);
	}

	/**
	 * Increases the amount of failed db storage operations.
	 */
	public void increaseFailedDBStorageCount() {
		// Cumulative; run() reads but never clears it.
		totalFailedDBStorageCount.incrementAndGet();
	}

	public void setCurrentQueueSize(int size) {
		currentQueueSizeStat.addValue(size);	
	}

	public void setActiveThreads(int activeCount) {
		activeThreadStat.addValue(activeCount);
	}

	public void addQueueDuration(long queueDuration) {
		backlogQueueDurationStat.addValue(queueDuration);
	}

	public void addTotalTimeStoringData(long total) {
		totalTimeStoringDataStat.addValue(total);
	}

	public void addTotalTimeForwarding(long total) {
		totalTimeForwardingStat.addValue(total);
	}
}
