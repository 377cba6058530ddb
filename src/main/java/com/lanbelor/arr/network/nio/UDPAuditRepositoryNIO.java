/*
 * Receives audit log datagrams on the configured UDP port through a non-blocking channel and a
 * selector, and passes each payload to BOMUtils for parsing and storing. The constructor starts a
 * throughput counter thread and an AuditTrailStorer thread before any datagram can arrive. run()
 * then opens, binds and registers the channel, and loops on select until its thread is
 * interrupted, calling handleRead for each readable key. Setup failures abort run with an
 * IllegalArgumentException, while a failure on one datagram is only logged.
 */
package com.lanbelor.arr.network.nio;

import com.lanbelor.arr.AuditTrailStorer;
import com.lanbelor.arr.BOMUtils;
import com.lanbelor.arr.ThroughputCounter;
import com.lanbelor.arr.configuration.ARRConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * The connector that will receive the NIO messages when using UDP
 */

public class UDPAuditRepositoryNIO implements Runnable {

	private final Logger log = LogManager.getLogger(UDPAuditRepositoryNIO.class);
	private final ARRConfiguration conf = ARRConfiguration.getInstance();
	private AuditTrailStorer storer;
	/**
	 * Throuput counter to keep track of the number of records received, and the number written to the storage channel
	 */
	private final ThroughputCounter counter;

	/**
	 * Size of the receive buffer, large enough for any UDP datagram
	 */
	private static final int DATAGRAMSIZE = 65536;

	public UDPAuditRepositoryNIO() throws IOException {
		log.debug("Instantiating a new Datagrame Socket listener");

		// The counter records its metrics in the UDP metrics file, and the storer created below
		// and every BOMUtils share this one counter.
		counter = new ThroughputCounter(new File(ARRConfiguration.getInstance().getUDPMetricsFilePath()));
		counter.setName("ARR_UDP_ThroughtputCounter");
		counter.start();

		storer = new AuditTrailStorer(null, counter);
		storer.start();
	}

	@Override
	public void run() {

		Selector selector = null;

		try {
			selector = Selector.open();
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to start the selector: " + e.getMessage(), e);
		}

		log.debug("Opening the DatagramChannel");
		DatagramChannel datagramSocketChannel = null;

		try {
			datagramSocketChannel = DatagramChannel.open();
			// Non-blocking mode is required before register, which otherwise throws
			// IllegalBlockingModeException.
			datagramSocketChannel.configureBlocking(false);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to start the socket channel: " + e.getMessage(), e);
		}

		log.debug("Obtaining the socket");
		DatagramSocket datagramSocket = datagramSocketChannel.socket();

		log.debug("Binding to the socket");
		InetSocketAddress address = new InetSocketAddress(conf.getUdpport());

		try {
			datagramSocket.bind(address);
		} catch (SocketException e) {
			throw new IllegalArgumentException("Unable to bind to socket: " + e.getMessage(), e);
		}

		log.info("Registering the socket to the selector on the UDP READ operation");
		try {
			// A single AuditRecord is attached, so its buffer is reused for every datagram read on
			// this thread.
			datagramSocketChannel.register(selector, SelectionKey.OP_READ, new AuditRecord());
		} catch (ClosedChannelException e) {
			throw new IllegalArgumentException("Unable to register the channel in the selector: " + e.getMessage(), e);
		}

		log.debug("Listening on port: " + conf.getUdpport());
		int num;

		while (true) {
			// Interrupting the thread makes a blocked select return, and interrupted() then clears
			// the flag and ends the loop after closing the socket, channel and selector.
			if (Thread.interrupted()) {
				log.debug("UDP Interrupted!");

				datagramSocket.close();
				try {
					datagramSocketChannel.close();
					selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			}
			try {
				// This may return 0 after a wakeup or interrupt, and then the inner loop finds no
				// keys.
				num = selector.select();
				log.debug("Selected bucket: " + num);
			} catch (IOException e) {
				throw new IllegalArgumentException("Unable to carry the select: " + e.getMessage(), e);
			}

			Set<SelectionKey> selectedKeys = selector.selectedKeys();
			Iterator<SelectionKey> it = selectedKeys.iterator();

			log.debug("Iterating over the selection keys");

			while (it.hasNext()) {
				SelectionKey key = it.next();
				if (key.isReadable()) {
					log.debug("Data available for reading");
					try {
						handleRead(key);
					} catch (Throwable e) {
						log.warn("Unable to process the read" + e.getMessage(), e);
					}
				}
				// The selector never removes handled keys from the selected set itself, so a key
				// left here would be handled again after the next select.
				it.remove();
			}
		}
	}

	/**
	 * Copies one received datagram out of the shared buffer and parses it. For example, a 300-byte
	 * datagram leaves the position at 300, the flip sets the limit to 300, and the copy loop
	 * yields exactly 300 bytes.
	 */
	private void handleRead(SelectionKey key) throws Exception {
		log.debug("Reading data");

		//Retrieve the DatagramChannel
		DatagramChannel channel = (DatagramChannel) key.channel();
		//Retrieve the attachment object
		AuditRecord record = (AuditRecord) key.attachment();
		//Clear the buffer
		record.buffer.clear();

		//Read from the DatagramChannel
		record.clientAddress = channel.receive(record.buffer);
		InetAddress iAddress = ((InetSocketAddress) record.clientAddress).getAddress();

		log.debug("Finish read data");

		String remote_ip = record.clientAddress.toString();
		// The length is taken before flip, because flip resets the position to 0.
		int remote_pkt_len = record.buffer.position();

		//Prepare the buffer for reading
		record.buffer.flip();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count = 0;
		while (record.buffer.remaining() > 0) {
			byte b = record.buffer.get();
			baos.write(b);
			count++;
		}

		log.debug("Wrote " + count + " bytes into baos");

		byte[] dataArray = baos.toByteArray();

		log.debug("[" + remote_ip + "] Received a packet from " + remote_ip + " of len " + remote_pkt_len);
		log.debug("[" + remote_ip + "] The packet is: " + new String(dataArray));
		log.debug("Data is an array of: " + dataArray.length);

		// A new BOMUtils is built for each datagram, but it shares the long-lived storer and
		// counter.
		BOMUtils bomUtils = new BOMUtils(conf, storer, counter);
		log.debug("Before parseLog");
		bomUtils.parseLog(dataArray, remote_pkt_len, iAddress);
		log.debug("After parseLog");
		log.info("Processed a log entry from: " + remote_ip);
	}

	static class AuditRecord {
		public SocketAddress clientAddress;
		/**
		 * 65536 bytes is more than the largest UDP payload, so receive never has to drop excess
		 * bytes.
		 */
		public ByteBuffer buffer = ByteBuffer.allocate(DATAGRAMSIZE);
	}

}
