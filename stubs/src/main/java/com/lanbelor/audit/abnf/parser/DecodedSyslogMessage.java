/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the fields of one RFC 5424 syslog message.
 */
package com.lanbelor.audit.abnf.parser;

public class DecodedSyslogMessage {
	private int priority;
	private int version;
	private String date;
	private String hostname;
	private String appname;
	private String procId;
	private String msgID;
	private String structuredData;
	private String msg;

	public int getPriority() { return priority; }
	public void setPriority(int priority) { this.priority = priority; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	/** The TIMESTAMP field as sent (RFC 3339, or "-"). */
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getHostname() { return hostname; }
	public void setHostname(String hostname) { this.hostname = hostname; }
	public String getAppname() { return appname; }
	public void setAppname(String appname) { this.appname = appname; }
	public String getProcId() { return procId; }
	public void setProcId(String procId) { this.procId = procId; }
	public String getMsgID() { return msgID; }
	public void setMsgID(String msgID) { this.msgID = msgID; }
	public String getStructuredData() { return structuredData; }
	public void setStructuredData(String structuredData) { this.structuredData = structuredData; }
	/** The MSG part: the audit XML, without the BOM. */
	public String getMSG() { return msg; }
	public void setMSG(String msg) { this.msg = msg; }
}
