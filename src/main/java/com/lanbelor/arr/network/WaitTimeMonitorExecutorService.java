package com.lanbelor.arr.network;

import com.lanbelor.arr.ThroughputCounter;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a pool and reports to the counter how long each submitted task waited in the queue
 * before a thread picked it up.
 */
public class WaitTimeMonitorExecutorService {

	private final ThreadPoolExecutor executor;
	private final ThroughputCounter counter;

	public WaitTimeMonitorExecutorService(ThreadPoolExecutor executor, ThroughputCounter counter) {
		this.executor = executor;
		this.counter = counter;
	}

	public Future<?> submit(final Runnable task) {
		final long submitted = System.currentTimeMillis();
		return executor.submit(() -> {
			counter.addQueueDuration(System.currentTimeMillis() - submitted);
			task.run();
		});
	}

	public void shutdown() {
		executor.shutdown();
	}

	public List<Runnable> shutdownNow() {
		return executor.shutdownNow();
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return executor.awaitTermination(timeout, unit);
	}

	public ThreadPoolExecutor getExecutorService() {
		return executor;
	}
}
