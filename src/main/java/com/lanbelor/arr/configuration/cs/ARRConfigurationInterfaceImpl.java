package com.lanbelor.arr.configuration.cs;

import com.lanbelor.arr.configuration.cs.interfaces.ARRConfigurationInterface;
import com.lanbelor.arr.configuration.cs.interfaces.FiltersConfiguration;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterActive;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.COBIteratorFilterGroup;
import com.lanbelor.config.interfaces.TCPE;
import com.lanbelor.config.interfaces.UDPE;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Root configuration element for the Audit server configuration element.
 *
 */
public class ARRConfigurationInterfaceImpl extends SusiResourceImpl implements ARRConfigurationInterface
{
	//internal logging
	private Boolean logIncorrectAudits;
	private String logIncorrectAuditsFile;

	//Listener with security
	private Boolean forceClientAuthentication;

	//Forwarder behavior
	private Boolean blockOnAuditForward;
	//Threadpools
	private Integer poolSize;
	private Integer forwardPoolSize;

	//Endpoints
	private TCPE tcp;
	private UDPE udp;
	private FiltersConfiguration filtersConfiguration;
	/**
	 * The maximum number of audit messages that are allowed to wait before rejecting incoming messages.
	 */
	private Integer maxIncomingQueueBacklog;
	/**
	 * The maximum number of audit messages that can be received from a UDP/TCP socket.
	 */
	private Integer maxSocketBacklog;
	/**
	 * The maximum length for the audit storer queue.
	 */
	private Integer maxAuditStorerLength;
	/**
	 * The maximum time (in msec) the sending of audit messages should block if there are too many messages queued.
	 */
	private Integer rejectedTimeOutMsec;

	/**
	 * Defines the interval (sleep time in msec) for combining previous messages together.
	 */
	private Integer sleepTime;
	/**
	 * The window size defines the number of messages that should be packed together. 
	 */
	private Integer windowSize;

	/**
	 * The location where the TCP Metrics file will be stored in.
	 */
	private String tcpMetricsFilePath;
	/**
	 * The location where the UDP Metrics file will be stored in.
	 */
	private String udpMetricsFilePath;

	private ARRAuditSignerConfiguration auditsignerConfiguration;

	private boolean validateSignature;

	/**
	 * Automatically constructed with the help of the code system
	 */
	public ARRConfigurationInterfaceImpl()
	{
		super();
	}

	/**
	 * Automatically invoked once the XML node is linked to this instance
	 */
	@Override
	public void afterInitCS() throws CodeSystemException
	{
		// These values are stored boxed, but the int and boolean getters unbox them. A value left
		// null therefore throws NullPointerException when its getter is called, not here.
		this.logIncorrectAudits = this.getAttrValBool("logIncorrectAudits");
		this.logIncorrectAuditsFile = this.getAttrVal("logIncorrectAuditsFile");
		this.forceClientAuthentication = this.getAttrValBool("forceClientAuthentication");
		this.blockOnAuditForward = this.getAttrValBool("blockOnAuditForward");
		this.maxIncomingQueueBacklog = this.getAttrValInt("maxIncomingQueueBacklog");
		this.maxSocketBacklog = this.getAttrValInt("maxSocketBacklog");
		this.maxAuditStorerLength = this.getAttrValInt("maxAuditStorerLength");
		this.rejectedTimeOutMsec = this.getAttrValInt("rejectedTimeOutMsec");
		this.poolSize = this.getAttrValInt("poolSize");
		this.sleepTime = this.getAttrValInt("sleepTime");
		this.windowSize = this.getAttrValInt("windowSize");
		this.tcpMetricsFilePath = this.getAttrVal("tcpMetricsFilePath");
		this.udpMetricsFilePath = this.getAttrVal("udpMetricsFilePath");
		this.forwardPoolSize = this.getAttrValInt("forwardPoolSize");

		// The field is a primitive boolean, so unboxing happens at this assignment. A null would
		// make afterInitCS itself fail.
		this.validateSignature = this.getAttrValBool("validateSignature");

		// Endpoints and filters are looked up by these fixed names once, at link time. The getters
		// return the references cached here.
		this.tcp = this.filter().tcpEndpoint("ARRSERVER_TCP");
		this.udp = this.filter().udpEndpoint("ARRSERVER_UDP");
		this.filtersConfiguration = this.filter().resource("Filters");
		// The signer is found by type rather than by element name, and only among active elements.
		// Both checks are grouped into one filter.
		this.auditsignerConfiguration = (ARRAuditSignerConfiguration) filter().findObject(
				new COBIteratorFilterGroup(new COBIteratorFilter[] { new COBIteratorFilterActive(), new COBIteratorFilterClass(ARRAuditSignerConfiguration.class) }),
				false, true);
	}

	

	

	@Override
	public boolean isValidateSignature()
	{
		return this.validateSignature;
	}

	/**
	 * The {@code serialVersionUID}
	 */
	private static final long serialVersionUID = 198177943310756659L;

	/**
	 * @return the {@code serialVersionUID}
	 */
	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	/**
	 * @return the logIncorrectAudits
	 */
	@Override
	public boolean isLogIncorrectAudits()
	{
		return logIncorrectAudits;
	}

	/**
	 * @return the logIncorrectAuditsFile
	 */
	@Override
	public String getLogIncorrectAuditsFile()
	{
		return logIncorrectAuditsFile;
	}

	/**
	 * @return the forceClientAuthentication
	 */
	@Override
	public boolean isForceClientAuthentication()
	{
		return forceClientAuthentication;
	}

	/**
	 * @return the blockOnAuditForward
	 */
	@Override
	public boolean isBlockOnAuditForward()
	{
		return blockOnAuditForward;
	}

	/**
	 * @return the poolSize
	 */
	@Override
	public int getPoolSize()
	{
		return poolSize;
	}

	@Override
	public int getForwardPoolSize()
	{
		return forwardPoolSize;
	}

	/**
	 * @return the tcp
	 */
	@Override
	public TCPE getTCPConfiguration()
	{
		return tcp;
	}

	/**
	 * @return the udp
	 */
	@Override
	public UDPE getUDPConfiguration()
	{
		return udp;
	}

	/**
	 * @return the filtersConfiguration
	 */
	@Override
	public FiltersConfiguration getFilters()
	{
		return filtersConfiguration;
	}

	/**
	 * @return the maxIncomingQueueBacklog
	 */
	@Override
	public int getMaxIncomingQueueBacklog()
	{
		return maxIncomingQueueBacklog;
	}

	/**
	 * @return the maxSocketBacklog
	 */
	@Override
	public int getMaxSocketBacklog()
	{
		return maxSocketBacklog;
	}

	/**
	 * @return the maxAuditStorerLength
	 */
	@Override
	public int getMaxAuditStorerLength()
	{
		return maxAuditStorerLength;
	}

	/**
	 * @return the rejectedTimeOutMsec
	 */
	@Override
	public int getRejectedTimeOutMsec()
	{
		return rejectedTimeOutMsec;
	}

	/**
	 * @return the sleepTime
	 */
	@Override
	public int getSleepTime()
	{
		return sleepTime;
	}

	/**
	 * @return the windowSize
	 */
	@Override
	public int getWindowSize()
	{
		return windowSize;
	}

	 @Override
	public String getTCPMetricsFilePath()
	{
		return this.tcpMetricsFilePath;
	}

	 @Override
	public String getUDPMetricsFilePath()
	{
		return this.udpMetricsFilePath;
	}

	 @Override
	public ARRAuditSignerConfiguration getAuditSignerConfiguration()
	{
		return this.auditsignerConfiguration;
	}

}
