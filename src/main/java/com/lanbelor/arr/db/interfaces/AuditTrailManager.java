/*
 * Declares the repository's storage and query operations: one insert that takes every column of a
 * trail together with its participants and objects, and several queries filtered by time range and
 * field values. Every method is declared to throw Exception, so callers must handle any failure
 * themselves.
 */
package com.lanbelor.arr.db.interfaces;

import com.lanbelor.arr.db.AuditObject;
import com.lanbelor.arr.db.AuditPart;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores and queries audit trails. AuditTrailBean implements it and is bound at
 * java:global/audit/audittrail.
 */
public interface AuditTrailManager {

	/**
	 * Differs from the overload below only by lacking the userName filter.
	 */
	public List<String> filterAuditsForIti81(Timestamp dateFrom, Timestamp dateTo, String address, String patient,
			String identity, String objectType, String role, String source, String type, String userID, String subType,
			String outcome) throws Exception;

	public List<String> filterAuditsForIti81(Timestamp dateFrom, Timestamp dateTo, String address, String patient,
			String identity, String objectType, String role, String source, String type, String userID,
			String userName, String subType, String outcome) throws Exception;

	/**
	 * Participants and objects are passed as LinkedLists, the only concrete collection types in
	 * the interface.
	 */
	public void insertAudit(String eventActionCode, Date eventDateTime, String eventOutcomeIndicator, boolean isFailure,
			String eventIDCode, String eventIDCodeSystemName, String eventIDDisplayName, String eventTypeCode,
			String eventTypeCodeSystemName, String eventTypeDescription, String auditSourceID,
			String auditEnterpriseSiteID, String auditSourceTypeCode, String auditSourceTypeCodeSystemName,
			String host, String syslogAppName, String syslogHostname, String syslogMessageId, Date syslogTimestamp,
			Integer syslogPriority, String syslogProcId, Integer syslogVersion, String axml,
			LinkedList<AuditPart> apList, LinkedList<AuditObject> poList) throws Exception;

	/**
	 * Shares its filter parameters, in the same order, with getPageForViewer.
	 */
	public long count(Timestamp from, Timestamp to, String syslogHost, String sourceID, String eventID,
			String eventActionCode, String like) throws Exception;

	public List<String[]> getPageForViewer(int start, int end, Timestamp from, Timestamp to, String syslogHost,
			String sourceID, String eventID, String eventActionCode, String like) throws Exception;

	/**
	 * Most fields take an array of accepted values, while version takes a single String.
	 */
	public List<String[]> getSyslogEntries(Timestamp from, Timestamp to, String[] pri, String version,
			String[] hostname, String[] appname, String[] procid, String[] msgid, String[] msg) throws Exception;

	public CacheStatistics getStatistics() throws Exception;
}
