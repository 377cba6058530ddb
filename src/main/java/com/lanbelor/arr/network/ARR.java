/*
 * Singleton that starts and stops the audit record repository. start() optionally checks the
 * license, then launches the TLS listener thread, the executors and the UDP listener thread,
 * initializes OpenSAML and stores an actor start audit record. stop() stores an actor stop record,
 * interrupts and wakes the TLS thread, waits for it to die, then interrupts the UDP thread and
 * shuts the executors down. The thread fields arrtls and arrudp are written by start() and read by
 * stop(), which skips a field that is still null.
 */
package com.lanbelor.arr.network;

import com.lanbelor.arr.BOMUtils;
import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.arr.network.nio.UDPAuditRepositoryNIO;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.arr.utils.AuditTrailUtils;
import com.lanbelor.audit.dicomsupp95.ActorStartStop;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.license.LicenseEnforcer;
import com.lanbelor.license.values.Product;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.joda.time.DateTime;
import org.opensaml.core.config.InitializationService;
import org.w3c.dom.Element;

public class ARR {
	// when set, the ARR license is checked at startup
	private static boolean ELC = Boolean.parseBoolean(System.getProperty("com.lanbelor.ELC", Boolean.FALSE.toString()));

	protected static String HOST_NAME = null;
	protected static String HOST_ADDRESS = null;
	static {
		// If the local host cannot be resolved, both fields stay null and HOST_ADDRESS is passed
		// as null to setNetworkAccessPoint in start() and stop().
		try {
			HOST_NAME = InetAddress.getLocalHost().getHostName();
			HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance and run AuditLib.init
	 * only once, before that instance exists.
	 */
	public static synchronized ARR getInstance() {
		if (singleton == null) {
			AuditLib.init();
			singleton=new ARR();
		}
		return singleton;

	}

	private static ARR singleton = null;

	/**
	 * Private, so getInstance() is the only way to obtain the repository.
	 */
	private ARR() {

	}
	
	/**
	 * Listener threads shared by start() and stop(); they stay null when start() fails before
	 * creating them.
	 */
	private Thread arrtls=null;
	private Thread arrudp=null;


	/**
	 * Order: license check, TLS listener, executors, UDP listener, OpenSAML, then a start audit
	 * record. On any Throwable the listeners and executors already started are stopped, and the
	 * caller gets an IllegalStateException.
	 */
	public void start() {
		try {
			System.out.println("*******************************************************");
			System.out.println("*  This system runs a rfc5424 Syslog with RESTFulATNA *");
			System.out.println("*******************************************************");

			if (ELC) {
				System.out.println("Checking the ARR License");
				SLog log_message = new SLog(STLType.Backend, STLDevice.ARR, STLActor.ARRApplication,
						new STLActorInstance("SpiritARR"), STLAction.Action_StartService);
				log_message.info("Checking the ARR License");

				try {

					// If enforceProduct throws, the finally block still logs and commits the
					// message, and the outer catch then aborts startup.
					LicenseEnforcer.enforceProduct(Product.ARR, log_message);
				} finally {
					log_message.info("License Check performed");
					log_message.commitCatched();
				}
			}
			System.out.println("Starting new TCP over TLS server");
			 // The TLSAuditRepository constructor binds the server socket and starts its counter
			 // and storer threads. A bind failure therefore throws before arrtls is assigned, and
			 // the catch below sees arrtls as null.
			 arrtls = new Thread(new TLSAuditRepository());
			 arrtls.start();
			System.out.println("Starting ALL the executors");
			BOMUtils.startExecutors();
			System.out.println("Starting new UDP server");
			 arrudp=new Thread(new UDPAuditRepositoryNIO());
			arrudp.start();
			System.out.println("Initializing OpenSAML");

			InitializationService.initialize();
			// The Builder's first argument is true here and false in stop(). The other arguments
			// and setters are the same in both.
			ActorStartStop audit = new ActorStartStop
			.Builder(
					true, 
					EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
					"Audit Record Repository", 
					"ARR")
			.
			setUserOrProcessStarting(System.getProperty("user.name")).
			setAuditSourceId("Spirit Audit Record Repository").
			setNetworkAccessPoint(HOST_ADDRESS,true).
			build();
			Element auditElement = audit.getXML();
			String auditAsString = BOMUtils.toString(auditElement);
			AuditTrailUtils atu=new AuditTrailUtils();
			// The audit XML is wrapped in a DecodedSyslogMessage with fixed app name, message id,
			// priority and version, and the current thread id as process id, so that storeinDB can
			// store it.
			DecodedSyslogMessage d=new DecodedSyslogMessage();
			d.setAppname("ARR");
			d.setDate(new DateTime().toString());
			// The canonical host name is looked up again on each call and can differ from
			// HOST_NAME.
			d.setHostname(InetAddress.getLocalHost().getCanonicalHostName());
			d.setMSG(auditAsString);
			d.setMsgID("msg-id-1");
			d.setPriority(85);
			d.setProcId(String.valueOf(Thread.currentThread().getId()));
			d.setVersion(1);
			try {
				// A storage failure here is a startup failure: the listeners are stopped below.
				atu.storeinDB(d, false, false,null,null,null);
			} catch (Exception e) {
				throw new AuditException(e);
			}

		} catch (Throwable e) {
			System.out.println("*************************************");
			System.out.println("* Not starting the audit repository *");
			System.out.println("*************************************");
			System.out.println("*************************************");
			System.out.println("*************************************");
			System.out.println("*************************************");
			System.out.println("*  Exception got during ARR startup * ");
			System.out.println("*************************************");
			System.out.println("*************************************");
			System.out.println("*************************************");
			System.out.println("*************************************");

			e.printStackTrace();
			// An interrupt alone does not unblock accept(), so the listener is woken to reach its
			// interrupt check.
			if (arrtls != null) {
				arrtls.interrupt();
				wakeTlsListener();
			}
			if (arrudp != null) {
				arrudp.interrupt();
			}
			// Called whether or not startExecutors was reached.
			BOMUtils.shutDownExecutors();
			// Wrapped unchecked so that callers such as container lifecycle methods can propagate
			// it.
			throw new IllegalStateException("Not starting the audit repository", e);
		}

	}

	/**
	 * Connects once so that the TLS listener's blocking accept() returns and its interrupt is seen.
	 * Any failure is ignored: the listener may have exited already.
	 */
	private static void wakeTlsListener() {
		// A plain TCP connection is enough, because accept() returns before any TLS handshake.
		// That connection is itself handed to a handler before the loop sees the interrupt.
		try (Socket s = new Socket("localhost", ARRConfiguration.getInstance().getTCPOverTLSport())) {
			s.getOutputStream().write(1);
		} catch (Throwable e) {}
	}

	/**
	 * The stop record is stored first. If storing fails, an AuditException is thrown and no
	 * listener or executor is stopped.
	 */
	public void stop() throws AuditException,IOException {
		System.out.println("*************************************");
		System.out.println("* Stopping the ARR                  *");
		System.out.println("*************************************");
		ActorStartStop audit = new ActorStartStop
				.Builder(
						false,
						EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
						"Audit Record Repository", 
						"ARR")
				.
				setUserOrProcessStarting(System.getProperty("user.name")).
				setAuditSourceId("Spirit Audit Record Repository").
				setNetworkAccessPoint(HOST_ADDRESS,true).
				build();
		Element auditElement = audit.getXML();
		String auditAsString = BOMUtils.toString(auditElement);
		AuditTrailUtils atu=new AuditTrailUtils();
		DecodedSyslogMessage d=new DecodedSyslogMessage();
		d.setAppname("ARR");
		d.setDate(new DateTime().toString());
		d.setHostname(InetAddress.getLocalHost().getCanonicalHostName());
		d.setMSG(auditAsString);
		d.setMsgID("msg-id-1");
		d.setPriority(85);
		d.setProcId(String.valueOf(Thread.currentThread().getId()));
		d.setVersion(1);
		try {
			atu.storeinDB(d, false, false,null,null,null);
		} catch (Exception e) {
			throw new AuditException(e);
		}

		System.out.println("Stopping the TLS audit repository: sending interrupt to the thread");
		// A listener that start() did not create is null here and is skipped.
		if (arrtls != null)
			arrtls.interrupt();
		// Called even when arrtls is null; any connection failure is ignored inside.
		wakeTlsListener();
		// Polls every 100 ms with no upper bound, unless this thread is interrupted. The TLS thread
		// can take up to about 120 s in shutdownAndAwaitTermination.
		while (arrtls != null && arrtls.isAlive()) {
			try {
				System.out.println("Waiting for the TLS ARR thread to die");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag for the caller. The break stops waiting while the
				// TLS thread may still be alive.
				Thread.currentThread().interrupt();
				break;
			}
		}
		System.out.println("Stopping the UDP audit repository");
		if (arrudp != null)
			arrudp.interrupt();
		System.out.println("Stopping forwarding and filtering");
		// The UDP thread is only interrupted and is not waited for before the executors are shut
		// down.
		BOMUtils.shutDownExecutors();

	}


}
