package com.lanbelor.arr.db.bean;

import com.lanbelor.arr.db.AuditObject;
import com.lanbelor.arr.db.AuditPart;
import com.lanbelor.arr.db.AuditTrail;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.arr.db.interfaces.CacheStatistics;

import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionManagement;
import jakarta.ejb.TransactionManagementType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceUnit;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;
import jakarta.transaction.UserTransaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.stat.CacheRegionStatistics;
import org.hibernate.stat.Statistics;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The bean uses bean-managed transactions, so each public method opens, commits or rolls back its
 * own UserTransaction; the container refuses method transaction attributes under this mode.
 */
@Stateless
@EJB(name = "java:global/audit/audittrail", beanInterface = AuditTrailManager.class)
@TransactionManagement(value = TransactionManagementType.BEAN)
public class AuditTrailBean implements AuditTrailManager
{
	private static final Logger L = LogManager.getLogger(AuditTrailBean.class);

	/**
	 * Each method creates its own EntityManager from this factory, joins it to utx and closes it.
	 */
	@PersistenceUnit(unitName = "ARR")
	private EntityManagerFactory factory;

	@Resource
	private UserTransaction utx;

	/** Retrieve a list of audit trails for an active participant. The list is ordered by date descending
	 *
	 * @param dateFrom The date from which this filter should start
	 * @param dateTo The date when the filter should end
	 * @param address The address (or client ID) of the active participant
	 * @param patient The Patient ID of the PDQ patient done by the active participant
	 * @param identity The Patient ID of the PIX patient done by the active participant
	 * @param objectType The object type on which the active participant operate on
	 * @param role The role the active patient played in the audit
	 * @param source The source of the audit
	 * @param type The audit type (RFC3881)
	 * @param userID The userID passed by the active participant
	 * @param subType The audit subtype
	 * @param outcome The outcome of the operation
	 * @return A list of XMLs (one for each audit) satisfying the search criteria
	 * @throws Exception If anything goes wrong in operating with the database */
	public List<String> filterAuditsForIti81(Timestamp dateFrom,
			Timestamp dateTo,
			String address,
			String patient,
			String identity,
			String objectType,
			String role,
			String source,
			String type,
			String userID,
			String subType,
			String outcome) throws Exception
	{
		// This delegates with a null userName, which means no username filter is applied.
		return this.filterAuditsForIti81(dateFrom, dateTo, address, patient, identity, objectType, role, source, type, userID, null, subType, outcome);
	}

	/** Retrieve a list of audit trails for an active participant. The list is ordered by date descending
	 *
	 * @param dateFrom The date from which this filter should start
	 * @param dateTo The date when the filter should end
	 * @param address The address (or client ID) of the active participant
	 * @param patient The Patient ID of the PDQ patient done by the active participant
	 * @param identity The Patient ID of the PIX patient done by the active participant
	 * @param objectType The object type on which the active participant operate on
	 * @param role The role the active patient played in the audit
	 * @param source The source of the audit
	 * @param type The audit type (RFC3881)
	 * @param userID The userID passed by the active participant
	 * @param userName The user name
	 * @param subType The audit subtype
	 * @param outcome The outcome of the operation
	 * @return A list of XMLs (one for each audit) satisfying the search criteria
	 * @throws Exception If anything goes wrong in operating with the database */
	public List<String> filterAuditsForIti81(Timestamp dateFrom,
			Timestamp dateTo,
			String address,
			String patient,
			String identity,
			String objectType,
			String role,
			String source,
			String type,
			String userID,
			String userName,
			String subType,
			String outcome) throws Exception
	{
		EntityManager manager = null;
		try
		{
			utx.begin();
			// The EntityManager is application-managed, so joinTransaction ties it to utx and
			// makes the query and flush part of the commit below.
			manager = factory.createEntityManager();
			// The criteria builder
			manager.joinTransaction();
			CriteriaBuilder cb = manager.getCriteriaBuilder();
			CriteriaQuery<String> criteria = cb.createQuery(String.class);
			Root<AuditTrail> auditTrail = criteria.from(AuditTrail.class);
			// The LEFT joins repeat a trail once per participant and per object, which is why this
			// first query selects distinct PKs instead of whole rows.
			Join<AuditPart, AuditTrail> auditpart = auditTrail.join("activeParticipants", JoinType.LEFT);
			Join<AuditObject, AuditTrail> auditobject = auditTrail.join("participantObjectId", JoinType.LEFT);
			Predicate predicate = null;

			// With no dateTo, the upper bound is the current time, so later timestamps are
			// excluded.
			if (dateTo == null)
			{
				L.debug("No dateTo found, adding today");
				dateTo = new Timestamp((new Date()).getTime());
			}

			L.debug("Filtering data lessThanOrEqualTo: " + dateTo);
			predicate = cb.lessThanOrEqualTo(auditTrail.get("eventDateTime"), dateTo);

			// With no dateFrom there is no lower bound here, unlike createQueryPredicate, which
			// falls back to one day ago.
			if (dateFrom != null)
			{
				L.debug("Filter data greaterThanOrEqualTo: " + dateFrom);
				predicate = cb.and(predicate, cb.greaterThanOrEqualTo(auditTrail.get("eventDateTime"), dateFrom));
			}

			// Filtering on each parameter that is passed
			if (address != null)
				predicate = cb.and(predicate, cb.equal(auditpart.get("networkAccessPointId"), address));

			// patient is passed as a LIKE pattern as given, so % and _ in it act as wildcards.
			// identity below is matched exactly.
			if (patient != null)
				predicate = cb.and(predicate, cb.like(auditobject.get("participantObjectId"), patient));

			if (identity != null)
				predicate = cb.and(predicate, cb.equal(auditobject.get("participantObjectId"), identity));

			if (objectType != null)
				predicate = cb.and(predicate, cb.equal(auditobject.get("participantObjectTypeCode"), objectType));

			if (role != null)
				predicate = cb.and(predicate, cb.equal(auditobject.get("participantObjectTypeCodeRole"), role));

			if (source != null)
				predicate = cb.and(predicate, cb.equal(auditTrail.get("auditSourceIdentification"), source));

			if (type != null)
				predicate = cb.and(predicate, cb.equal(auditTrail.get("eventIdCode"), type));

			if (subType != null)
				predicate = cb.and(predicate, cb.equal(auditTrail.get("eventTypeCode"), subType));

			// All conditions on auditpart apply to one joined participant row, so a trail matches
			// only if a single participant satisfies address, userID and userName together. The
			// same holds for auditobject with patient, identity, objectType and role.
			if (userID != null)
				predicate = cb.and(predicate, cb.equal(auditpart.get("userID"), userID));

			// A null or empty userName adds no filter. Any other value is matched as a substring:
			// "smith" becomes "%smith%", and "%smith" also becomes "%smith%". The other string
			// filters treat "" as a value to match.
			if (userName != null && !userName.isEmpty())
			{
				String userNamePattern = userName;
				if (!userNamePattern.startsWith("%"))
					userNamePattern = "%" + userNamePattern;

				if (!userNamePattern.endsWith("%"))
					userNamePattern = userNamePattern + "%";

				predicate = cb.and(predicate, cb.like(auditpart.get("username"), userNamePattern));
			}

			if (outcome != null)
				predicate = cb.and(predicate, cb.equal(auditTrail.get("eventOutcome"), outcome));

			// Query to select only the PKs that satisfy the search
			CriteriaQuery<String> cq = criteria.select(auditTrail.get("pk")).where(predicate).distinct(true);
			TypedQuery<String> query = manager.createQuery(cq);
			L.info("Querying For the Audits PKs: " + query.unwrap(Query.class).getQueryString());
			List<String> pks = query.getResultList();
			L.info(pks.size() + " PKs found.");
			List<String> ret = new ArrayList<>();

			// An empty PK list skips the second query, which would otherwise fail on pks.get(0),
			// and returns an empty list.
			if (pks != null && pks.size() > 0)
			{
				L.info("Retrieving the XMLs");
				// Filter all the audits with the returned PKs. It is just easier than retrieving in the previous query
				// all the columns
				cb = manager.getCriteriaBuilder();
				criteria = cb.createQuery(String.class);
				auditTrail = criteria.from(AuditTrail.class);

				predicate = cb.equal(auditTrail.get("pk"), pks.get(0));

				// This adds one OR term per PK, so the statement grows with the match count. With
				// PKs a, b and c it becomes pk=a OR pk=b OR pk=c.
				for (int i = 1; i < pks.size(); i++)
					predicate = cb.or(predicate, cb.equal(auditTrail.get("pk"), pks.get(i)));

				// Ordering by date is applied only here. The PK query above returns its rows in no
				// defined order.
				cq = criteria.select(auditTrail.get("xml")).where(predicate).orderBy(cb.desc(auditTrail.get("eventDateTime")));
				query = manager.createQuery(cq);
				ret = query.getResultList();
				L.info(pks.size() + " XMLs found.");
			}

			manager.flush();
			utx.commit();
			return ret;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				// A rollback is tried only while the transaction is active or marked for rollback.
				// After a failed commit it may already be finished, and a rollback would throw.
				if (utx != null && (utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
					utx.rollback();
			}
			catch (IllegalStateException | SecurityException | SystemException e1)
			{
				e1.printStackTrace();
			}

			// The original Throwable is rethrown unchanged. Precise rethrow lets it pass under
			// throws Exception.
			throw e;
		}
		finally
		{
			if (manager != null)
				manager.close();
		}
	}

	/** Insert a new audit into the database
	 *
	 * @param eventActionCode The event action value
	 * @param eventDateTime The date and time of the event
	 * @param eventOutcomeIndicator The outcome of the audit
	 * @param isFailure True if it had failure
	 * @param eventIDCode The code of the event ID
	 * @param eventIDCodeSystemName The code system name of the event ID code
	 * @param eventIDDisplayName The display name of the event ID code
	 * @param eventTypeCode The event type code value
	 * @param eventTypeCodeSystemName The system in which the event type code belong
	 * @param eventTypeDescription The display name of the event type code
	 * @param auditSourceID The audit source ID
	 * @param auditEnterpriseSiteID The enterprise site ID
	 * @param auditSourceTypeCode The source type code value
	 * @param auditSourceTypeCodeSystemName The system name of the audit source code
	 * @param host The RFC5424 host
	 * @param syslogAppName The RFC5424 app-name
	 * @param syslogHostname The RFC5424 hostname
	 * @param syslogMessageId The RFC5424 message-id
	 * @param syslogTimestamp The RFC5424 timestamp
	 * @param syslogPriority The RFC5424 priority
	 * @param syslogProcId The RFC5424 proc-id
	 * @param syslogVersion The RFC5424 version
	 * @param axml The XML of the audit
	 * @param apList The list of participants
	 * @param poList The list of objects
	 * @throws Exception If anything goes wrong in persisting the audit*/
	public void insertAudit(String eventActionCode,
			Date eventDateTime,
			String eventOutcomeIndicator,
			boolean isFailure,
			String eventIDCode,
			String eventIDCodeSystemName,
			String eventIDDisplayName,
			String eventTypeCode,
			String eventTypeCodeSystemName,
			String eventTypeDescription,
			String auditSourceID,
			String auditEnterpriseSiteID,
			String auditSourceTypeCode,
			String auditSourceTypeCodeSystemName,
			String host,
			String syslogAppName,
			String syslogHostname,
			String syslogMessageId,
			Date syslogTimestamp,
			Integer syslogPriority,
			String syslogProcId,
			Integer syslogVersion,
			String axml,
			LinkedList<AuditPart> apList,
			LinkedList<AuditObject> poList) throws Exception
	{
		// eventDateTime is required because the query methods filter and order on it.
		if (eventDateTime == null)
			throw new IllegalStateException("No eventDateTime passed");

		AuditTrail trail = new AuditTrail();
		trail.setEventActionCode(eventActionCode);
		trail.setEventDateTime(new Timestamp(eventDateTime.getTime()));
		trail.setEventOutcomeIndicator(eventOutcomeIndicator);
		trail.setFailure(isFailure);
		trail.setEventIDCode(eventIDCode);
		trail.setEventIDCodeSystemName(eventIDCodeSystemName);
		trail.setEventIDDescription(eventIDDisplayName);
		trail.setEventTypeCode(eventTypeCode);
		trail.setEventTypeCodeSystemName(eventTypeCodeSystemName);
		trail.setEventTypeDescription(eventTypeDescription);
		trail.setAuditSourceID(auditSourceID);
		trail.setAuditEnterpriseSiteID(auditEnterpriseSiteID);
		trail.setAuditSourceTypeCode(auditSourceTypeCode);
		trail.setAuditSourceTypeCodeSystemName(auditSourceTypeCodeSystemName);
		trail.setHost(host);
		trail.setSyslogAppname(syslogAppName);
		trail.setSyslogHostname(syslogHostname);
		trail.setSyslogMessageId(syslogMessageId);
		trail.setSyslogPriority(syslogPriority);
		trail.setSyslogProcId(syslogProcId);
		trail.setSyslogVersion(syslogVersion);
		// A missing syslog timestamp is stored as null.
		trail.setSyslogTimeStamp(syslogTimestamp == null ? null : new Timestamp(syslogTimestamp.getTime()));
		trail.setXml(axml);
		trail.setActiveParticipants(apList);
		trail.setParticipantObjectIDs(poList);

		// This is a plain Java call, not one made through the container. The overload below still
		// begins and commits its own utx.
		this.insertAudit(trail);
	}

	/**
	 * Persists a fully built trail in its own user transaction. eventDateTime must be set.
	 */
	public void insertAudit(AuditTrail audit) throws Exception
	{
		if (audit.getEventDateTime() == null)
			throw new IllegalStateException("No eventDateTime passed");

		EntityManager manager = null;
		try
		{
			utx.begin();
			manager = factory.createEntityManager();
			manager.joinTransaction();
			// Create the audit trail entry
			manager.persist(audit);
			// Flushing before commit makes constraint errors surface inside the try, so the
			// rollback path handles them.
			manager.flush();
			utx.commit();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				if (utx != null && (utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
					utx.rollback();
			}
			catch (IllegalStateException | SecurityException | SystemException e1)
			{
				e1.printStackTrace();
			}

			throw e;
		}
		finally
		{
			if (manager != null)
				manager.close();
		}
	}

	/**
	 * Counts trails matching the viewer filters. There are no joins, so every trail is counted
	 * once, and the same one-day default lower bound applies.
	 */
	public long count(Timestamp from, Timestamp to, String syslogHost, String sourceID, String eventID, String eventActionCode, String like)
			throws Exception
	{
		EntityManager manager = null;
		try
		{
			utx.begin();
			manager = factory.createEntityManager();

			// The criteria builder
			manager.joinTransaction();
			CriteriaBuilder cb = manager.getCriteriaBuilder();
			CriteriaQuery<Long> criteria = cb.createQuery(Long.class);
			Root<AuditTrail> auditTrail = criteria.from(AuditTrail.class);
			Predicate predicate = createQueryPredicate(cb, auditTrail, from, to, syslogHost, sourceID, eventID, eventActionCode, like, true);

			// Create the query
			CriteriaQuery<Long> criteriaQuery = criteria.where(predicate).select(cb.count(auditTrail.get("pk")));
			TypedQuery<Long> query = manager.createQuery(criteriaQuery);
			long audits = query.getSingleResult();
			manager.flush();
			utx.commit();
			return audits;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				if (utx != null && (utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
					utx.rollback();
			}
			catch (IllegalStateException | SecurityException | SystemException e1)
			{
				e1.printStackTrace();
			}

			throw e;
		}
		finally
		{
			if (manager != null)
				manager.close();
		}
	}

	/**
	 * Returns one page of viewer rows, newest first. Each row is date, hostname, source, event ID
	 * description, event type description, failure, and indented XML.
	 */
	public List<String[]> getPageForViewer(int start,
			int end,
			Timestamp from,
			Timestamp to,
			String syslogHost,
			String sourceID,
			String eventID,
			String eventActionCode,
			String like) throws Exception
	{
		EntityManager manager = null;
		try
		{
			List<String[]> li = new LinkedList<>();
			utx.begin();
			manager = factory.createEntityManager();
			// The criteria builder
			manager.joinTransaction();
			CriteriaBuilder cb = manager.getCriteriaBuilder();

			CriteriaQuery<AuditTrailReport> criteria = cb.createQuery(AuditTrailReport.class);
			Root<AuditTrail> auditTrail = criteria.from(AuditTrail.class);
			Predicate predicate = createQueryPredicate(cb, auditTrail, from, to, syslogHost, sourceID, eventID, eventActionCode, like, false);

			// Run the query
			CriteriaQuery<AuditTrailReport> criteriaQuery = criteria
					.select(cb.construct(AuditTrailReport.class,
							auditTrail.get("xml"),
							auditTrail.get("eventTypeCodeDescription"),
							auditTrail.get("eventIDDescription"),
							auditTrail.get("auditSourceIdentification"),
							auditTrail.get("syslogHostname"),
							auditTrail.get("eventDateTime"),
							auditTrail.get("failure")))
					.where(predicate)
					.orderBy(cb.desc(auditTrail.get("eventDateTime")));
			TypedQuery<AuditTrailReport> query = manager.createQuery(criteriaQuery);
			// The page holds at most end rows counted from start, because setMaxResults takes a
			// row count.
			query.setFirstResult(start);
			query.setMaxResults(end);
			List<AuditTrailReport> results = query.getResultList();

			for (AuditTrailReport result : results)
			{
				String[] row = new String[7];
				row[0] = result.getEventDateTime().toString();
				row[1] = result.getSyslogHostname();
				row[2] = result.getAuditSourceIdentification();
				row[3] = result.getEventIDDescription();
				row[4] = result.getEventTypeCodeDescription();
				row[5] = result.getFailure();
				// Every stored XML is parsed here, so one malformed document makes the whole page
				// fail and roll back.
				row[6] = prettyPrint(result.getXml());
				li.add(row);
			}

			manager.flush();
			utx.commit();
			return li;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				if (utx != null && (utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
					utx.rollback();
			}
			catch (IllegalStateException | SecurityException | SystemException e1)
			{
				e1.printStackTrace();
			}

			throw e;
		}
		finally
		{
			if (manager != null)
				manager.close();
		}
	}

	/**
	 * Builds the shared filter for count and getPageForViewer. Date bounds are always present: to
	 * defaults to now and from defaults to one day ago. A null string skips its filter.
	 */
	private Predicate createQueryPredicate(CriteriaBuilder cb,
			Root<AuditTrail> auditTrail,
			Timestamp from,
			Timestamp to,
			String syslogHost,
			String sourceID,
			String eventID,
			String eventActionCode,
			String like,
			boolean count) throws Exception
	{
		Timestamp dateTo = null;
		Timestamp dateFrom = null;
		Predicate predicate = null;

		if (to != null)
		{
			L.debug("Filtering data lessThanOrEqualTo: " + to);
			dateTo = to;
		}
		else
		{
			L.debug("Not finding a dateLessaThanOrEqualTo. Adding now()");
			dateTo = new Timestamp((new Date()).getTime());
		}

		predicate = cb.lessThanOrEqualTo(auditTrail.get("eventDateTime"), dateTo);

		if (from != null)
		{
			L.debug("Filter data greaterThanOrEqualTo: " + from);
			dateFrom = from;
		}
		else
		{
			// Without a from date, count and getPageForViewer only see the last 24 hours. Both
			// date bounds are inclusive.
			L.debug("Not finding a date greaterThanOrEqualTo. Adding yesterday");
			// The offset is the one in force at yesterday's local time, so a daylight-saving
			// change between then and now does not shift the bound.
			LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
			ZonedDateTime zdt = yesterday.atZone(ZoneOffset.systemDefault());
			Date yesterdayLocal = Date.from(yesterday.toInstant(zdt.getOffset()));
			dateFrom = new Timestamp(yesterdayLocal.getTime());
		}

		predicate = cb.and(predicate, cb.greaterThanOrEqualTo(auditTrail.get("eventDateTime"), dateFrom));

		if (syslogHost != null)
		{
			L.debug("Adding syslog host to the search");
			predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogHostname"), syslogHost));
		}

		if (sourceID != null)
		{
			L.debug("Adding auditSourceIdentification  to the search");
			predicate = cb.and(predicate, cb.equal(auditTrail.get("auditSourceIdentification"), sourceID));
		}

		if (eventID != null)
		{
			L.debug("Adding eventIDDescription to the search");
			predicate = cb.and(predicate, cb.equal(auditTrail.get("eventIDDescription"), eventID));
		}

		if (eventActionCode != null)
		{
			L.debug("Adding eventActionCode to the search");
			predicate = cb.and(predicate, cb.equal(auditTrail.get("eventTypeCodeDescription"), eventActionCode));
		}

		if (like != null)
		{
			L.debug("Doing a LIKE query");
			// like is used as a LIKE pattern over the raw XML, so callers supply their own
			// wildcards.
			predicate = cb.and(predicate, cb.like(auditTrail.get("xml"), like));
		}

		return predicate;
	}

	/**
	 * Re-serialises the XML with a two-space indent. It throws on input that does not parse.
	 */
	private String prettyPrint(String xml) throws SAXException, IOException, ParserConfigurationException, TransformerException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Parse without resolving external entities or external DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// getBytes uses the platform default charset.
		Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This is a vendor output property for indent width that JDK and Apache transformers
		// accept. Without it, INDENT alone may give no visible indent.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
		return result.getWriter().toString();
	}

	/**
	 * Returns syslog fields of matching trails, newest syslog timestamp first. Each row holds
	 * priority, version, timestamp, hostname, app-name, proc-id, message-id and XML.
	 */
	public List<String[]> getSyslogEntries(Timestamp from,
			Timestamp to,
			String[] pri,
			String version,
			String[] hostname,
			String[] appname,
			String[] procid,
			String[] msgid,
			String[] msg) throws Exception
	{
		EntityManager manager = null;
		try
		{
			L.debug("In getSyslogEntries");
			List<String[]> li = new LinkedList<>();
			utx.begin();
			manager = factory.createEntityManager();
			// The criteria builder
			manager.joinTransaction();
			CriteriaBuilder cb = manager.getCriteriaBuilder();

			CriteriaQuery<SyslogReport> criteria = cb.createQuery(SyslogReport.class);
			Root<AuditTrail> auditTrail = criteria.from(AuditTrail.class);
			L.debug("Creating the predicate");
			Predicate predicate = createQueryPredicateSyslog(cb, auditTrail, from, to, pri, version, hostname, appname, procid, msgid, msg);

			// Run the query
			CriteriaQuery<SyslogReport> criteriaQuery = criteria
					.select(cb.construct(SyslogReport.class,
							auditTrail.get("syslogPriority"),
							auditTrail.get("syslogVersion"),
							auditTrail.get("syslogTimestamp"),
							auditTrail.get("syslogHostname"),
							auditTrail.get("syslogAppname"),
							auditTrail.get("syslogProcId"),
							auditTrail.get("syslogMessageId"),
							auditTrail.get("xml")))
					.where(predicate)
					.orderBy(cb.desc(auditTrail.get("syslogTimestamp")));
			L.debug("Doing the query");
			TypedQuery<SyslogReport> query = manager.createQuery(criteriaQuery);
			List<SyslogReport> results = query.getResultList();
			L.debug("Returning " + results.size() + " record in the set");
			for (SyslogReport result : results)
			{
				String[] row = new String[8];
				row[0] = String.valueOf(result.getPri());
				row[1] = String.valueOf(result.getVersion());
				// A missing syslog timestamp stays null in the row instead of becoming the text
				// "null".
				row[2] = result.getTimestamp() == null ? null : result.getTimestamp().toString();
				row[3] = result.getSyslogHostname();
				row[4] = result.getAppname();
				row[5] = result.getProcid();
				row[6] = result.getMsgid();
				row[7] = result.getMsg();
				li.add(row);
			}

			manager.flush();
			utx.commit();
			return li;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				if (utx != null && (utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
					utx.rollback();
			}
			catch (IllegalStateException | SecurityException | SystemException e1)
			{
				e1.printStackTrace();
			}

			throw e;
		}
		finally
		{
			if (manager != null)
				manager.close();
		}
	}

	/**
	 * Same date defaults as createQueryPredicate, but applied to syslogTimestamp. Each array
	 * element adds its own AND condition on the same column.
	 */
	private Predicate createQueryPredicateSyslog(CriteriaBuilder cb,
			Root<AuditTrail> auditTrail,
			Timestamp from,
			Timestamp to,
			String[] pri,
			String version,
			String[] hostname,
			String[] appname,
			String[] procid,
			String[] msgid,
			String[] msg) throws Exception
	{
		Timestamp dateTo = null;
		Timestamp dateFrom = null;
		Predicate predicate = null;

		if (to != null)
		{
			L.debug("Filtering data lessThanOrEqualTo: " + to);
			dateTo = to;
		}
		else
		{
			L.debug("Not finding a dateLessaThanOrEqualTo. Adding now()");
			dateTo = new Timestamp((new Date()).getTime());
		}

		predicate = cb.lessThanOrEqualTo(auditTrail.get("syslogTimestamp"), dateTo);

		if (from != null)
		{
			L.debug("Filter data greaterThanOrEqualTo: " + from);
			dateFrom = from;
		}
		else
		{
			L.debug("Not finding a date greaterThanOrEqualTo. Adding yesterday");
			LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
			ZonedDateTime zdt = yesterday.atZone(ZoneOffset.systemDefault());
			Date yesterdayLocal = Date.from(yesterday.toInstant(zdt.getOffset()));
			dateFrom = new Timestamp(yesterdayLocal.getTime());
		}

		predicate = cb.and(predicate, cb.greaterThanOrEqualTo(auditTrail.get("syslogTimestamp"), dateFrom));

		if (pri != null)
		{
			for (int i = 0; i < pri.length; i++)
			{
				L.debug("Adding priority host to the search");
				predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogPriority"), pri[i]));
			}
		}

		if (version != null)
		{
			L.debug("Adding version to the search");
			predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogVersion"), version));
		}

		if (hostname != null)
		{
			for (int i = 0; i < hostname.length; i++)
			{
				L.debug("Adding syslog host to the search");
				predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogHostname"), hostname[i]));
			}
		}

		if (appname != null)
		{
			L.debug("Adding appname to the search");
			for (int i = 0; i < appname.length; i++)
				predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogAppname"), appname[i]));
		}

		if (procid != null)
		{
			for (int i = 0; i < procid.length; i++)
			{
				L.debug("Adding process id host to the search");
				predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogProcId"), procid[i]));
			}
		}

		if (msgid != null)
		{
			for (int i = 0; i < msgid.length; i++)
			{
				L.debug("Adding msgid id host to the search");
				predicate = cb.and(predicate, cb.equal(auditTrail.get("syslogMessageId"), msgid[i]));
			}
		}

		if (msg != null)
		{
			for (int i = 0; i < msg.length; i++)
			{
				L.debug("Adding msg id host to the search");
				// Each msg entry is a LIKE pattern over the stored XML, and every pattern must
				// match.
				predicate = cb.and(predicate, cb.like(auditTrail.get("xml"), msg[i]));
			}
		}

		return predicate;
	}

	@SuppressWarnings("deprecation")
	public CacheStatistics getStatistics() throws Exception
	{
		EntityManager manager = null;
		try
		{
			utx.begin();
			L.debug("Searching statistics");
			manager = factory.createEntityManager();
			// The criteria builder
			manager.joinTransaction();
			CriteriaBuilder cb = manager.getCriteriaBuilder();
			CriteriaQuery<Long> criteria = cb.createQuery(Long.class);
			Root<AuditTrail> auditTrail = criteria.from(AuditTrail.class);
			CriteriaQuery<Long> criteriaQuery = criteria.select(cb.count(auditTrail.get("pk")));
			L.debug("Selecting how many audits are in the table");
			TypedQuery<Long> query = manager.createQuery(criteriaQuery);
			long audits_in_table = query.getSingleResult();
			L.debug("Found " + audits_in_table + " in the DB table");
			L.debug("Unwrapping statistics");
			// Statistics come from Hibernate's SessionFactory behind the JPA factory. The counters
			// stay at zero unless statistics are enabled, which is logged below.
			Statistics stats = factory.unwrap(SessionFactory.class).getStatistics();
			String names[] = stats.getSecondLevelCacheRegionNames();
			L.debug("Is statistics enabled: " + stats.isStatisticsEnabled());
			L.debug("Finding names");
			for (int i = 0; i < names.length; i++)
				L.debug("names: " + names[i]);

			// Region names follow Hibernate naming: the entity class name for the entity, and
			// class name plus role for each collection.
			CacheRegionStatistics auditCacheStats = stats.getDomainDataRegionStatistics(AuditTrail.class.getName());
			CacheRegionStatistics auditPartCacheStats = stats.getDomainDataRegionStatistics(AuditTrail.class.getName() + ".activeParticipants");
			CacheRegionStatistics auditObjStats = stats.getDomainDataRegionStatistics(AuditTrail.class.getName() + ".participantObjectId");

			CacheStatistics cacheStatistics = new CacheStatistics();
			cacheStatistics.setCount(audits_in_table);
			cacheStatistics.setAuditTrailElementInMemory(auditCacheStats.getElementCountInMemory());
			cacheStatistics.setAuditTrailHitCount(auditCacheStats.getHitCount());
			cacheStatistics.setAuditTrailMissCount(auditCacheStats.getMissCount());
			cacheStatistics.setAuditTrailPutCount(auditCacheStats.getPutCount());
			cacheStatistics.setAuditTrailSize(auditCacheStats.getSizeInMemory());

			cacheStatistics.setAuditPartElementInMemory(auditPartCacheStats.getElementCountInMemory());
			cacheStatistics.setAuditPartHitCount(auditPartCacheStats.getHitCount());
			cacheStatistics.setAuditPartMissCount(auditPartCacheStats.getMissCount());
			cacheStatistics.setAuditPartPutCount(auditPartCacheStats.getPutCount());
			cacheStatistics.setAuditPartSize(auditPartCacheStats.getSizeInMemory());
			cacheStatistics.setAuditObjElementInMemory(auditObjStats.getElementCountInMemory());
			cacheStatistics.setAuditObjHitCount(auditObjStats.getHitCount());
			cacheStatistics.setAuditObjMissCount(auditObjStats.getMissCount());
			cacheStatistics.setAuditObjPutCount(auditObjStats.getPutCount());
			cacheStatistics.setAuditObjSize(auditObjStats.getSizeInMemory());

			manager.flush();
			utx.commit();
			return cacheStatistics;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				if (this.utx != null && (utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
					utx.rollback();
			}
			catch (IllegalStateException | SecurityException | SystemException e1)
			{
				e1.printStackTrace();
			}

			throw e;
		}
		finally
		{
			if (manager != null)
				manager.close();
		}
	}
}
