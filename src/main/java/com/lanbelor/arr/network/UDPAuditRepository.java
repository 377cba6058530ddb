package com.lanbelor.arr.network;

import com.lanbelor.arr.AuditTrailStorer;
import com.lanbelor.arr.configuration.ARRConfiguration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This thread will be listening on an UDP socket (port defined in the configuration) and when receiving an UDP
 * packet, it will start parsing the packet.
 */
public class UDPAuditRepository implements Runnable {
    private final DatagramSocket serverSocket;
    private final ExecutorService pool;
    private final Logger l = LogManager.getLogger(UDPAuditRepository.class);
    private final ARRConfiguration conf = ARRConfiguration.getInstance();
    private AuditTrailStorer storer;

    public UDPAuditRepository() throws IOException {

        l.debug("Instantiating a new DatagramSocket");
        final String bindAddress = conf.getUdpBindAddress();
        if (bindAddress != null && !bindAddress.equals("0.0.0.0")) {
            serverSocket = new DatagramSocket(conf.getUdpport(), InetAddress.getByAddress(InetAddress.getLocalHost().getHostName(), InetAddress.getByName(bindAddress).getAddress()));
        } else {
            serverSocket = new DatagramSocket(conf.getUdpport());
        }
        pool = Executors.newFixedThreadPool(conf.getPool_Size());
		storer = new AuditTrailStorer(null);
		storer.start();
    }

    @Override
    public void run() {

        while (true) {
            try {
                final byte[] receiveData = new byte[65536];
                final DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                serverSocket.receive(receivePacket);

                l.debug("Received a packet of: " + receivePacket.getLength() + " from: " + receivePacket.getAddress());

				l.debug("Starting new thread UDP");
				try {
					pool.execute(new UDPHandler(receivePacket, storer));
				} catch (Exception e) {

					l.error("Unable to parse the audit: " + e.getMessage(), e);
					throw new IOException(e.getMessage());
				}
			} catch (IOException ex) {
				serverSocket.close();
				pool.shutdown();
				break;
			}
		}
    }

    void shutdownAndAwaitTermination() {
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks

                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                    System.err.println("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }
}
