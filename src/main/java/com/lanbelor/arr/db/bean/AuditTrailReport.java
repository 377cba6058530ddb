/*
 * Holds one audit trail entry for reporting: its raw XML, descriptions of its event type code and
 * event ID, the audit source identification, the syslog host name, the event time and a failure
 * text. The constructor passes every argument through its setter with no checks, so any field may
 * be null, and any setter can replace it later.
 */
package com.lanbelor.arr.db.bean;

import java.util.Date;

public class AuditTrailReport {
	private static final long serialVersionUID = -1633265551776263579L;

	private String xml = null;
	private String eventTypeCodeDescription = null;
	private String eventIDDescription = null;
	private String auditSourceIdentification = null;
	private String syslogHostname = null;
	/**
	 * Stored by reference: the constructor and setEventDateTime keep the caller's Date object, and
	 * getEventDateTime hands back that same object, so changing it outside changes this report
	 * too.
	 */
	private Date eventDateTime = null;
	private String failure = null;

	public AuditTrailReport(final String xml, final String eventTypeCodeDescription, final String eventIDDescription, final String auditSourceIdentification, final String syslogHostname, final Date eventDateTime, final String failure) {
		super();

		setXml(xml);
		setEventTypeCodeDescription(eventTypeCodeDescription);
		setEventIDDescription(eventIDDescription);
		setAuditSourceIdentification(auditSourceIdentification);
		setSyslogHostname(syslogHostname);
		setEventDateTime(eventDateTime);
		setFailure(failure);
	} // constructor

    public final String getXml() {
		return xml;
	} // getXml

	public final void setXml(String xml) {
		this.xml = xml;
	} // setXml

	public final String getEventTypeCodeDescription() {
		return eventTypeCodeDescription;
	} // getEventTypeCodeDescription

	public final void setEventTypeCodeDescription(String eventTypeCodeDescription) {
		this.eventTypeCodeDescription = eventTypeCodeDescription;
	} // setEventTypeCodeDescription

	public final String getEventIDDescription() {
		return eventIDDescription;
	} // getEventIDDescription

	public final void setEventIDDescription(String eventIDDescription) {
		this.eventIDDescription = eventIDDescription;
	} // setEventIDDescription

	public final String getAuditSourceIdentification() {
		return auditSourceIdentification;
	} // getAuditSourceIdentification

	public final void setAuditSourceIdentification(String auditSourceIdentification) {
		this.auditSourceIdentification = auditSourceIdentification;
	} // setAuditSourceIdentification

	public final String getSyslogHostname() {
		return syslogHostname;
	} // getSyslogHostname

	public final void setSyslogHostname(String syslogHostname) {
		this.syslogHostname = syslogHostname;
	} // setSyslogHostname

	public final Date getEventDateTime() {
		return eventDateTime;
	} // getEventDateTime

	public final void setEventDateTime(Date eventDateTime) {
		this.eventDateTime = eventDateTime;
	} // setEventDateTime

	/**
	 * Static, so it can be called without an instance; it only returns the fixed serialVersionUID
	 * constant.
	 */
	@SuppressWarnings("unused")
	public final static long getSerialversionuid() {
		return serialVersionUID;
	} // getSerialversionuid

	public String getFailure() {
		return failure;
	} // getFailure

	/**
	 * Unlike the other accessors, getFailure and setFailure are not final; a subclass overriding
	 * setFailure would have its override run inside this constructor, before the subclass's own
	 * fields are set.
	 */
	public void setFailure(String failure) {
		this.failure = failure;
	} // setFailure
} // class AuditTrailReport
