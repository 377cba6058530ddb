/*
 * Serves FHIR DSTU3 AuditEvent reads and searches from a store of audit XML strings reached
 * through a JNDI lookup of an AuditTrailManager. Both paths parse each stored XML string into a
 * DOM, turn it into an audit message and map that to an AuditEvent. Search results get ids built
 * from the recorded time and the source identifier, and read decodes such an id back into a
 * repository query. A successful search also stores an audit message recording that the audit log
 * was used. The marshalled counter is instance state shared by all searches and is reset after
 * each one.
 */
package com.lanbelor.arr.restful.dstuv3;

import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.RequiredParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.api.server.IBundleProvider;
import ca.uhn.fhir.rest.param.DateRangeParam;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.arr.BOMUtils;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.atna.restful.dstu3.AuditToSecurityEventMapper;
import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.arr.utils.AuditTrailUtils;
import com.lanbelor.audit.dicomsupp95.security.AuditLogUsed;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hl7.fhir.dstu3.model.AuditEvent;
import org.hl7.fhir.dstu3.model.IdType;
import org.hl7.fhir.dstu3.model.Narrative;
import org.hl7.fhir.dstu3.model.OperationOutcome;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuditResourceProvider implements IResourceProvider {

	/**
	 * Local host name, used as the audit log URI in the usage audit written by each search.
	 */
	protected static String HOST_NAME = null;
	
	protected static String HOST_ADDRESS = null;

	static {
		// If the local host cannot be resolved the exception is swallowed and both host fields
		// stay null.
		try {
			HOST_NAME = InetAddress.getLocalHost().getHostName();
			HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {}
	}
	
	private static final Logger L = LogManager.getLogger(AuditResourceProvider.class);

	/**
	 * Read the current state of the AuditEvent with the given ID
	 *
	 * @param theId
	 *            The read operation takes one parameter, which must be of type IdType and must be annotated with the "@IdParam" annotation.
	 * @return Returns the resource matching this identifier; throws ResourceNotFoundException if none exists.
	 * @throws Exception
	 */
	@Read
	public AuditEvent readDocumentManifest(@IdParam IdType theId, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
	        throws Exception {
		// The id is expected in the form produced by createResourceID, optionally with an
		// "AuditEvent/" or urn prefix.
		String resourceId = theId.getValue();

		// Make sure an ID was given
		if (resourceId == null) {
			throw new InvalidRequestException("Cannot get AuditEvent, resourceID is null!");
		}
		// Make sure we have a proper ID
		resourceId = resourceId.replace("AuditEvent/", "");
		resourceId = resourceId.replaceAll("urn:oid:", "").replaceAll("urn:uuid:", "");
		// Ids are URL-safe Base64, so a URL-safe decoder is used; e.g. recorded time 1500000000000
		// and source "SRC" give the decoded string "1500000000000@SRC".
		resourceId = new String(new Base64(true).decode(resourceId));

		if (!resourceId.contains("@")) {
			throw new ResourceNotFoundException(
					"Could not access the AuditEvent resource (" + resourceId + ")!");
		}

		// split the string
		String[] dateSourceID = resourceId.split("@");
		// A source identifier that itself contains "@" splits into more than two parts and is
		// reported as not found.
		if (dateSourceID.length != 2) {
			throw new ResourceNotFoundException(
					"Could not access the AuditEvent resourceID value unclear (" + resourceId + ")!");
		}

		// The audit trail bean is looked up through JNDI on every read.
		Context ic = new InitialContext();
		Object obj = ic.lookup("java:global/audit/audittrail");
		// The decoded millisecond value is used as both ends of the time range, so only audits
		// recorded at that exact instant match, together with the source part of the id.
		AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);
		// get the content
		List<String> audits = trail.filterAuditsForIti81(new Timestamp(new Long(dateSourceID[0])), new Timestamp(new Long(dateSourceID[0])), null,
				null, null, null, null, dateSourceID[1], null, null, null, null);

		// Do we have a resource?
		if (audits == null || audits.isEmpty()) {
			throw new ResourceNotFoundException(theId);
		}
		// Two audits with the same recorded time and source cannot be told apart by this id, so
		// any count other than one is a not-found.
		if (audits.size() != 1) {
			throw new ResourceNotFoundException("No unique AuditEvent found (" + audits.size() + ")!");
		}
		// convert back to the object type
		Document document = toDocument(audits.get(0));
		AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
		
		AuditEvent auditEvent = AuditToSecurityEventMapper.map(audit);
		// The id is echoed back as the client sent it rather than recomputed from the mapped
		// event.
		auditEvent.setId(theId.getValue());
		return auditEvent;
	}

	/**
	 * Find AuditEvents based on filter criteria
	 * 
	 * @param date
	 *            the date range of the event; at least one bound must be set
	 * @param address
	 *            Network address to filter AuditEvent by
	 * @param patient
	 *            a specific patient, given as system|value
	 * @param identity
	 *            Identifier of the entity involved in the event
	 * @param object_type
	 *            Who or what is the object of the action, used to identify the nature of the object involved.
	 * @param role
	 *            What role the entity played in the action.
	 * @param source
	 *            Distinguishing the originating source of the event
	 * @param type
	 *            Broad categorization of the event
	 * @param userID
	 *            The identity of the user that caused the event to be generated.
	 * @param subtype
	 *            More specific categorization of the event.
	 * @param outcome
	 *            The result of the event
	 * @param userName
	 *            The name of the agent
	 * @param theRequest
	 * @param theResponse
	 * @return the matching AuditEvents
	 */
	@Search
	public IBundleProvider findAudits(@RequiredParam(name = "date") DateRangeParam date,
			@OptionalParam(name = "address") StringParam address, @OptionalParam(name = "patient") TokenParam patient,
			@OptionalParam(name = "entity-id") TokenParam identity,
			@OptionalParam(name = "entity-type") TokenParam object_type,
			@OptionalParam(name = "entity-role") TokenParam role, @OptionalParam(name = "source") TokenParam source,
			@OptionalParam(name = "type") TokenParam type, @OptionalParam(name = "user") TokenParam userID,
			@OptionalParam(name = "subtype") TokenParam subtype, @OptionalParam(name = "outcome") TokenParam outcome,
			@OptionalParam(name = "agent-name") StringParam userName, HttpServletRequest theRequest,
			HttpServletResponse theResponse) {

		// Carries the error text back to the client if parameter conversion below fails.
		OperationOutcome oo = new OperationOutcome();
		Date from = null;
		Date to = null;
		Timestamp sfrom = null;
		Timestamp sto = null;
		String saddress = null;
		String spatient = null;
		String sidentity = null;
		String sobject_type = null;
		String srole = null;
		String ssource = null;
		String stype = null;
		String suserID = null;
		String suserName = null;
		String ssubtype = null;
		String soutcome = null;

		try {
			L.info("Calling the audit repository");

			from = date.getLowerBoundAsInstant();
			to = date.getUpperBoundAsInstant();

			L.debug("received querystring: " + theRequest.getQueryString());

			// The date parameter is required, but a range with neither bound set is rejected here.
			if (to == null && from == null) {
				throw new IllegalArgumentException(
						"3.81.4.1.2.1\tDate Search Parameters, at least one data must be set");
			}

			if (to != null) {
				sto = new Timestamp(to.getTime());
			}
			if (from != null) {
				sfrom = new Timestamp(from.getTime());
			}

			if (address != null) {
				saddress = address.getValueNotNull();
			}
			if (patient != null) {
				// Both parts of system|value are needed; e.g. "urn:oid:1.2.3|123" gives system
				// "1.2.3" once the prefix is stripped, and value "123".
				if (patient.getValue() == null || patient.getSystem() == null) {
					throw new InvalidRequestException("Requires systemt|value for patient param.", oo);
				}
				// The patient is turned into the repository's HL7 patient id string before
				// filtering.
				PatIdImpl patId = new PatIdImpl(patient.getValue(),
						patient.getSystem().replace("urn:oid:", ""), "ISO", "%", null);
				spatient = patId.createHL7PatId();
			}
			if (identity != null) {
				sidentity = identity.getValueNotNull();
			}
			if (object_type != null) {
				sobject_type = object_type.getValueNotNull();
			}

			if (role != null) {
				srole = role.getValueNotNull();
			}
			if (source != null) {
				ssource = source.getValueNotNull();
			}
			if (type != null) {
				stype = type.getValueNotNull();
			}
			if (userID != null) {
				suserID = userID.getValueNotNull();
			}
			if (userName != null) {
				suserName = userName.getValueNotNull();
			}
			if (subtype != null) {
				ssubtype = subtype.getValueNotNull();
			}
			if (outcome != null) {
				soutcome = outcome.getValueNotNull();
			}
		} catch (Exception e) {
			// Any failure above, including the patient check's own InvalidRequestException, is
			// rewrapped here with its message placed in the outcome narrative.
			e.printStackTrace();
			Narrative text = new Narrative();
			text.setDivAsString(e.getMessage());
			oo.setText(text);
			throw new InvalidRequestException("Unable to perform the REST query", oo);
		}

		try {
			L.debug("Starting the EJB");
			Context ic = new InitialContext();
			Object obj = ic.lookup("java:global/audit/audittrail");

			AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);
			// Every matching audit is loaded into memory at once; paging below only slices this
			// list.
			List<String> audits = trail.filterAuditsForIti81(sfrom, sto, saddress, spatient, sidentity, sobject_type, srole,
					ssource, stype, suserID, suserName, ssubtype, soutcome);
			L.debug("The filter returned " + audits.size() + " audit");
			L.trace("Audits returned" + audits);

			L.debug("Marshalling the audit in the lambda");
			// A failure on any single audit throws out of the stream, aborting the whole search,
			// and ends as an InternalErrorException.
			final List<AuditEvent> auditsAsResources = audits.stream()
					.map(xml -> {
						try {
							Document document = toDocument(xml);
							AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
							AuditEvent auditEvent = AuditToSecurityEventMapper.map(audit);
							// The id is built so that a later read can decode it back into a time
							// and source.
							auditEvent.setId(createResourceID(auditEvent));
							increase();
							return auditEvent;
						} catch (Throwable e) {
							L.error("Unable to create the list of resources", e);
							throw new RuntimeException(e);
						}
					}).collect(Collectors.toList());
			L.debug("Finish marshalling the audits in the lambda");
			// Resetting the counter makes the next search start its progress logging from zero.
			marshalled = 0;
			L.debug("Storing the audit");
			// After a successful query, an audit of the log being used is built and stored as a
			// syslog-style message, the same way received audits are stored.
			AuditLogUsed audit = new AuditLogUsed.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
					new ActiveParticipant("Acme Audit Record Repository", "ARR"))
							.setAuditSourceID("Acme Audit Record Repository").setAuditSourceType("4")
							.setSourceIdCode("4").setAuditLogUri(HOST_NAME).build();
			Element auditElement = audit.getXML();
			String auditAsString = BOMUtils.toString(auditElement);
			System.out.println(auditAsString);
			AuditTrailUtils atu = new AuditTrailUtils();
			DecodedSyslogMessage d = new DecodedSyslogMessage();
			d.setAppname("ARR");
			d.setDate(new DateTime().toString());
			d.setHostname(InetAddress.getLocalHost().getCanonicalHostName());
			d.setMSG(auditAsString);
			d.setMsgID("msg-id-1");
			d.setPriority(85);
			d.setProcId(String.valueOf(Thread.currentThread().getId()));
			d.setVersion(1);
			// If storing the usage audit fails, the search returns no results; the wrapped error
			// reaches the outer handlers.
			try {
				atu.storeinDB(d, false, false, null, null, null);
			} catch (Exception e) {
				throw new AuditException(e);
			}
			return new IBundleProvider() {
				@Override
				public Integer preferredPageSize() {
					return 10;
				}

				@Override
				public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
					// The end is clamped to the list size; e.g. 25 results and a request for 20 to
					// 30 return indexes 20 to 24.
					int end = Math.min(theToIndex, auditsAsResources.size());
					L.debug("The actual auditAsResources is " + auditsAsResources.size() + " from is " + theFromIndex
							+ " end is " + end);
					List<IBaseResource> resources = new ArrayList<>();
					for (int i = theFromIndex; i < end; i++) {
						resources.add(auditsAsResources.get(i));
					}

					L.debug("AuditResourceProvider.findAudits: Returning Results FromIndex " + theFromIndex
							+ ", toIndex " + theToIndex);
					L.debug("AuditResourceProvider.findAudits: Result Size = " + resources.size());

					return resources;

				}

				@Override
				public InstantDt getPublished() {
					return new InstantDt();
				}

				@Override
				public String getUuid() {
					// A new random UUID is returned on each call.
					return UUID.randomUUID().toString();
				}

				@Override
				public Integer size() {
					return auditsAsResources.size();
				}
			};
		} catch (BaseServerResponseException e) {
			// Server response exceptions are rethrown unchanged so their HTTP status survives;
			// everything else becomes an internal error.
			L.debug("BaseServerResponseException found");
			throw e;
		} catch (Exception e) {
			throw new InternalErrorException(e);
		}
	}

	private Document toDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		// A new namespace-aware factory is made per call; malformed XML or XML with a DOCTYPE
		// makes parse throw, which propagates to the caller.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// reject DOCTYPE declarations to prevent external entity resolution
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(new StringReader(xml)));
	}

	/*
	 * (non-Javadoc)
	 * @see ca.uhn.fhir.rest.server.IResourceProvider#getResourceType()
	 */
	@Override
	public Class<AuditEvent> getResourceType() {
		// Tells the FHIR server which resource type this provider serves.
		return AuditEvent.class;
	}

	/**
	 * Number of audits mapped since the last reset, used only for progress logging.
	 */
	private int marshalled;

	private void increase() {
		// Logs at 100, 200 and so on, skipping the first audit when the count is zero.
		if ((marshalled % 100) == 0 && (marshalled != 0)) {
			L.debug("Marshalling audit  " + marshalled);
		}
		marshalled++;
	}

	/**
	 * Builds URL-safe, unchunked Base64 of the recorded epoch milliseconds, "@" and the source
	 * identifier value, the inverse of the decoding done in the read method.
	 */
	private String createResourceID(AuditEvent auditEvent) {
		String date = new Long(auditEvent.getRecorded().getTime()).toString();
		String sourceID = auditEvent.getSource().getIdentifier().getValue();
		return StringUtils.newStringUsAscii(Base64.encodeBase64((date + "@" + sourceID).getBytes(), false, true));
	}

}
