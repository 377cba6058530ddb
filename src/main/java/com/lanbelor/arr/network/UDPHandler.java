package com.lanbelor.arr.network;

import com.lanbelor.arr.ARRUtilsException;
import com.lanbelor.arr.AuditTrailStorer;
import com.lanbelor.arr.BOMUtils;
import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.audit.abnf.parser.SyslogHeaderParseException;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This thread will parse an audit trail
 */
public class UDPHandler implements Runnable {
	private final ARRConfiguration conf = ARRConfiguration.getInstance();
    private final Logger l = LogManager.getLogger(UDPHandler.class);
    private DatagramPacket receivePacket;
    private AuditTrailStorer storer;

    /**
     * Constructor to create a new ARR UDP handler. This thread will parse an audit trail received in the DatagramPacket.
     *
     * @param receivePacket The packet holding the audit message
     * @param storer The storer the parsed audit is handed to
     */
    public UDPHandler(final DatagramPacket receivePacket, AuditTrailStorer storer) {
		this.receivePacket = receivePacket;
		this.storer = storer;
    }

    /**
     * This method will parse and store the audit trail that it has been passed to the constructor
     */
    @Override
    public void run() {

        final InetAddress remote_ip = receivePacket.getAddress();
        final int remote_port = receivePacket.getPort();
        final int remote_pkt_len = receivePacket.getLength();

        l.debug("[" + remote_ip + "] Received a packet from " + remote_ip + " on port " + remote_port + " of len " + remote_pkt_len);
        l.debug("[" + remote_ip + "] The packet is: " + new String(receivePacket.getData()));
        final byte[] data = new byte[receivePacket.getLength()];
        for (int i = 0; i < data.length; i++) {
            data[i] = receivePacket.getData()[i];
        }

        l.debug("Data is an array of: " + data.length);

        final BOMUtils bomUtils = new BOMUtils(conf, storer);
        try {
            bomUtils.parseLog(data, remote_pkt_len, remote_ip);
        } catch (ARRUtilsException | SyslogHeaderParseException e) {
            e.printStackTrace();
        }
    }
}
