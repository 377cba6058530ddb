/*
 * Accepts TLS connections and hands each one to a TLSHandler running on a bounded thread pool. The
 * constructor builds an SSL context from the configured keystore and truststore, binds the server
 * socket, enables the configured cipher suites, and starts the throughput counter and storer
 * threads that every handler shares. run() loops: it checks for an interrupt, publishes the queue
 * size and active thread count to the counter, blocks on accept(), submits a handler and records
 * the time submission took. An interrupt leads to shutdownAndAwaitTermination, while an
 * IOException from the socket shuts the pool down and ends the loop.
 */
package com.lanbelor.arr.network;

import com.lanbelor.arr.AuditTrailStorer;
import com.lanbelor.arr.ThroughputCounter;
import com.lanbelor.arr.configuration.ARRConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread that listens on the configured host:port for TLS client connections.
 * <p>
 * Each accepted connection is handed to a {@link TLSHandler} in order to process
 * the request.
 * <p>
 * It uses a javax.net.ssl.SSLServerSocket to set up the TLS security
 *
 */
public final class TLSAuditRepository implements Runnable {

	/**
	 * Log stream.
	 */
	private final Logger logger = LogManager.getLogger(TLSAuditRepository.class);

	/**
	 * Configuration of the Audit Repository
	 */
	private final ARRConfiguration conf = ARRConfiguration.getInstance();

	/**
	 * Queue that keeps the incoming requests when all core threads are busy.
	 */
	private final BlockingQueue<Runnable> queue;

	/**
	 * Pool of threads, size is determined by the configured pool size
	 */
	private WaitTimeMonitorExecutorService wtme;

	private final ThroughputCounter counter;
	
	private final AuditTrailStorer storer;

	private volatile SSLServerSocket sslserversocket;

	public TLSAuditRepository() throws IOException {

		logger.debug("Instantiating a new ServerSSLSocket");

		// ArrayBlockingQueue needs a capacity of at least 1, otherwise it throws
		// IllegalArgumentException before any socket is created.
		this.queue = new ArrayBlockingQueue<Runnable>(conf.getMaxIncomingQueueBacklog());
		SSLContext sslcontext = null;
		long start =System.currentTimeMillis();

		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(conf.getKeystore(), conf.getKeystorePassword().toCharArray());

			TrustManagerFactory tms = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			// Passing a null truststore makes the factory fall back to the JDK default trust
			// store.
			tms.init(conf.getTruststore());

			sslcontext = SSLContext.getInstance(conf.getTLSprotocol());

			sslcontext.init(kmf.getKeyManagers(), tms.getTrustManagers(), new SecureRandom());

			logger.debug("Starting a new SSLServerSocket");
			
			SSLServerSocketFactory ssf = sslcontext.getServerSocketFactory();

			String bindAddress = conf.getTCPBindAddress();
			if (bindAddress != null && !bindAddress.equals("0.0.0.0")) {
			    sslserversocket = (SSLServerSocket) ssf.createServerSocket(conf.getTCPOverTLSport(),
							conf.getMaxSocketBacklog(), InetAddress.getByAddress(InetAddress.getLocalHost().getHostName(),
										InetAddress.getByName(bindAddress).getAddress()));
			} else {
				sslserversocket = (SSLServerSocket) ssf.createServerSocket(conf.getTCPOverTLSport(),
						conf.getMaxSocketBacklog());
			}

			// When true, a client without an accepted certificate fails the handshake.
			sslserversocket.setNeedClientAuth(conf.force_client_authn());

			// enabled ciphers
			String[] cipherSuites = new String[conf.getTLSciphersuite().size()];
			conf.getTLSciphersuite().toArray(cipherSuites);

			// Only the configured suites are enabled. An unsupported name throws
			// IllegalArgumentException, which the catch below turns into IllegalStateException.
			sslserversocket.setEnabledCipherSuites(cipherSuites);

		} catch (Exception e) {
			logger.error("Unable to instantiate the socket " + e.getMessage(), e);
			// Every setup failure surfaces as IllegalStateException, which ARR.start() catches.
			throw new IllegalStateException("Unable to instantiate the socket: " + e.getMessage(), e);

		}

		// Daemon threads do not keep the JVM alive on their own.
		BasicThreadFactory threadFactory = new BasicThreadFactory.Builder()
				// Define the name format
				.namingPattern("ARR-Server-%d")
				// Set the thread daemon flag
				.daemon(true)
				// Create the BasicThreadFactory
				.build();

		// The counter and storer threads start in the constructor, before run(), and are shared by
		// every TLSHandler.
		counter = new ThroughputCounter(new File(ARRConfiguration.getInstance()
				.getTCPMetricsFilePath()));
		counter.setName("ARR_ThroughtputCounter");
		counter.start();

		this.storer = new AuditTrailStorer(null, counter);
		storer.setName("ARR_AuditTrailStorer");
		storer.start();

		
		// The pool grows past core size only when the queue is full, and with a keep-alive of 0 ms
		// extra threads end as soon as they are idle. For example, with pool size 20 and backlog
		// 100, the first 20 tasks get threads, the next 100 queue, up to 10 more threads start,
		// and any task beyond that is rejected.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(conf.getPool_Size(), conf.getPool_Size() + 10, 0L,
				TimeUnit.MILLISECONDS, queue);

		wtme = new WaitTimeMonitorExecutorService(pool,counter);

		// The factory is set before any task is submitted, so every pool thread is named
		// ARR-Server-n and is a daemon.
		pool.setThreadFactory(threadFactory);
		
		// The handler runs on the thread that called submit, which is the accept loop, so
		// accepting pauses for the configured time. The resubmission can be rejected again and
		// re-enter this handler, and each rejection is counted only after its resubmit returns.
		pool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				String debug = String.format(
						"[error] [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
						executor.getPoolSize(), executor.getCorePoolSize(), executor.getActiveCount(),
						executor.getCompletedTaskCount(), executor.getTaskCount(), executor.isShutdown(),
						executor.isTerminated());

				System.err.println("The thread number " + r.toString()
						+ " has been rejected. Increase the pool size. At the moment is " + conf.getPool_Size());
				logger.error("Thread rejected: Debug message: " + debug);

				logger.debug("Waiting " + conf.getRejectedTimeOutMsec() + " milliseconds before resubmitting");
				try {
					Thread.sleep(conf.getRejectedTimeOutMsec());
				} catch (InterruptedException e1) {
					logger.error("Error in the exeuction handler, can be ignored" + e1.getMessage());
				}
				executor.submit(r);
				logger.debug("Task resubmitted");

				counter.increaseRejectedThreads();
			}

		});
		long end =System.currentTimeMillis();
		long total=end-start;
		logger.debug("ARR TIMINGS: end start server "+total);
		
	}
	
	/**
	 * The field is also volatile, so this lock only adds mutual exclusion with other synchronized
	 * methods.
	 */
	private synchronized SSLServerSocket getSSLServerSocket() {
		return sslserversocket;
	}

	@Override
	public void run() {
		while (true) {

			try {

				// Thread.interrupted() clears the flag and is checked once per loop, so an
				// interrupt during accept() takes effect only after the next connection arrives.
				if (Thread.interrupted()) {
					logger.debug("Interrupted!");
					shutdownAndAwaitTermination();

					return;
				}
				ThreadPoolExecutor myPool = wtme.getExecutorService();
				String debug = String.format(
						"[monitor] [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
						myPool.getPoolSize(), myPool.getCorePoolSize(), myPool.getActiveCount(),
						myPool.getCompletedTaskCount(), myPool.getTaskCount(), myPool.isShutdown(),
						myPool.isTerminated());

				logger.debug("Before the ACCEPT: " + debug + " queue size is " + queue.size());

				counter.setCurrentQueueSize(queue.size());
				counter.setActiveThreads(myPool.getActiveCount());

				// blocking method
				Socket acceptedSocket = getSSLServerSocket().accept();

				logger.debug("Adding a new task. The queue size is " + queue.size());

				TLSHandler handler = new TLSHandler(acceptedSocket, null,storer, counter);

				long total = 0;
				try {
					logger.debug("Blocking the thread");

					long start = System.currentTimeMillis();
					// Normally returns at once. The measured time includes the rejection handler's
					// sleep when the pool and queue are full.
					wtme.submit(handler);
					long end = System.currentTimeMillis();
					total = (end - start);
					logger.debug("Finished blocking the thread. Blocked for: " + total);

				} catch (Exception e) {
					logger.warn("Thread interrupted", e);
				}

				logger.debug("Returned from the execution");
				// Counted for every accepted connection, even when submit threw.
				counter.increase();
				counter.addTimeLived(total);
			} catch (IOException ex) {

				/*
				 * the server socket failed: stop the pool and leave
				 */
				wtme.shutdown();
				// Shuts the pool down without awaiting its tasks.
				return;

			}

		}
	}

	/*
	 * Shuts the pool down, first gracefully and then forcefully, and closes the
	 * server socket.
	 */
	void shutdownAndAwaitTermination() {
		// In the worst case this method takes about 120 s: 60 s of graceful wait, then 60 s after
		// shutdownNow.
		wtme.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!wtme.awaitTermination(60, TimeUnit.SECONDS)) {
				wtme.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!wtme.awaitTermination(60, TimeUnit.SECONDS))
					System.err.println("Pool did not terminate");
			}
		} catch (Exception ie) {
			// Cancel if waiting failed or was interrupted
			wtme.shutdownNow();
		} finally {
			
			try {
				// The socket is closed whether or not the pool terminated. A close failure escapes
				// run() as an unchecked exception, because run() catches only IOException.
				sslserversocket.close();
			} catch (IOException e) {
				throw new IllegalStateException("Unable to close the server ssl socket");
			}
		}

	}
}
