/*
 * Holds one syslog record for reporting: priority, version, timestamp, host name, app name,
 * process ID, message ID and message text. The constructor routes each argument through its
 * setter, and all but the timestamp are stored as given and may be null. The timestamp is always
 * turned into a java.sql.Timestamp, so getTimestamp returns a Timestamp typed as Date.
 */
package com.lanbelor.arr.db.bean;

import java.sql.Timestamp;
import java.util.Date;

public class SyslogReport {
	private static final long serialVersionUID = -1633265551776263579L;

	private Integer pri = null;
	private Integer version = null;
	private Date timestamp = null;
	private String syslogHostname = null;
	private String appname = null;
	private String procid = null;
	private String msgid = null;
	private String msg = null;

	public SyslogReport(final Integer pri, final Integer version, final Date timestamp, final String syslogHostname, final String appname, final String procid, final String msgid, final String msg) {
		super();

		setPri(pri);
		setVersion(version);
		// Copies the Date's milliseconds into a new Timestamp, so later changes to the caller's
		// Date don't reach this record; for example 1500 ms becomes 1 second plus 500000000
		// nanoseconds. A null timestamp throws NullPointerException here.
		setTimestamp(new Timestamp(timestamp.getTime()));
		setSyslogHostname(syslogHostname);
		setAppname(appname);
		setProcid(procid);
		setMsgid(msgid);
		setMsg(msg);
	} // constructor

	public final Integer getPri() {
		return pri;
	} // getPri

	public final void setPri(Integer pri) {
		this.pri = pri;
	} // setPri

	public final Integer getVersion() {
		return version;
	} // getVersion

	public final void setVersion(Integer version) {
		this.version = version;
	} // setVersion

	public final Date getTimestamp() {
		return timestamp;
	} // getTimestamp

	/**
	 * Takes Timestamp rather than Date, so callers holding a plain Date must convert it as the
	 * constructor does.
	 */
	public final void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	} // setTimestamp

	public final String getSyslogHostname() {
		return syslogHostname;
	} // getSyslogHostname

	public final void setSyslogHostname(String syslogHostname) {
		this.syslogHostname = syslogHostname;
	} // setSyslogHostname

	public final String getAppname() {
		return appname;
	} // getAppname

	public final void setAppname(String appname) {
		this.appname = appname;
	} // setAppname

	public final String getProcid() {
		return procid;
	} // getProcid

	public final void setProcid(String procid) {
		this.procid = procid;
	} // setProcid

	public final String getMsgid() {
		return msgid;
	} // getMsgid

	public final void setMsgid(String msgid) {
		this.msgid = msgid;
	} // setMsgid

	public final String getMsg() {
		return msg;
	} // getMsg

	public final void setMsg(String msg) {
		this.msg = msg;
	} // setMsg

	@SuppressWarnings("unused")
	public final static long getSerialversionuid() {
		return serialVersionUID;
	} // getSerialversionuid
} // class SyslogReport
