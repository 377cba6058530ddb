package com.lanbelor.arr.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Runs last: the end of the deployment stores "Application Stop"; the next start, with the
 * licence check on, is refused, binds no listener, stores nothing and fails the deployment.
 */
@Order(Integer.MAX_VALUE)
class StopIT {

	static final String STOPS = "/auditview/audit/count?like=%25110121%25";
	static final String STARTS = "/auditview/audit/count?like=%25110120%25";

	@Test
	void theStopIsAuditedAndARefusedLicenceStartsNothing() throws Exception {
		Host.start();
		assertEquals("{\"count\":0}", Host.get(STOPS).body());
		int starts = Integer.parseInt(Host.get(STARTS).body().replaceAll("[^0-9]", ""));

		Host.restart("-Dcom.lanbelor.ELC=true");

		assertTrue(Host.log().contains("* Not starting the audit repository *"));
		assertEquals(404, Host.get(STOPS).status(), "the refused start is deployed");
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", ReceiveIT.TLS).close());
		new DatagramSocket(ReceiveIT.UDP, InetAddress.getLoopbackAddress()).close();

		Host.restart("-Dcom.lanbelor.ELC=false");
		assertEquals("{\"count\":1}", Host.get(STOPS).body());
		assertEquals("{\"count\":" + (starts + 1) + "}", Host.get(STARTS).body());
	}
}
