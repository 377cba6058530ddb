/*
 * Answers FHIR DSTU2 AuditEvent searches. It turns the optional query parameters into nullable
 * strings and timestamps, looks up an AuditTrailManager through JNDI and filters the stored audit
 * XML with them. It parses and maps each row into a resource with a fresh random id, then stores
 * an audit record of its own about this read. The result is a bundle provider that pages over the
 * mapped list in memory. Parameter errors become InvalidRequestException; later failures become
 * InternalErrorException unless they are already server response exceptions.
 */
package com.lanbelor.arr.restful.dstuv2;

import ca.uhn.fhir.model.api.IResource;
import ca.uhn.fhir.model.dstu2.composite.NarrativeDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.rest.annotation.OptionalParam;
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

import com.lanbelor.arr.BOMUtils;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.atna.restful.dstu2.AuditToSecurityEventMapper;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * provides the Audits as Resources
 * 
 * 
 */
public class AuditResourceProvider implements IResourceProvider {

	/**
	 * Set once at class load; if the local host cannot be resolved both stay null, and the null
	 * host name is then passed to setAuditLogUri.
	 */
	protected static String HOST_NAME = null;
	protected static String HOST_ADDRESS = null;
	static {
		try {
			HOST_NAME = InetAddress.getLocalHost().getHostName();
			HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			
		}
	}
	/**
	 * Also used by the anonymous bundle provider returned from findAudits.
	 */
	final private static Logger L = LogManager
			.getLogger(AuditResourceProvider.class);

	/**
	 * Search handler for AuditEvent: only date is required, and each parameter not sent stays null
	 * so the filter can ignore it.
	 */
	@Search
	public IBundleProvider findAudits(
			@RequiredParam(name = "date") DateRangeParam date,
			@OptionalParam(name = "address") StringParam address,
			@OptionalParam(name = "patient") TokenParam patient,
			@OptionalParam(name = "identity") TokenParam identity,
			@OptionalParam(name = "object-type") TokenParam object_type,
			@OptionalParam(name = "role") TokenParam role,
			@OptionalParam(name = "source") TokenParam source,
			@OptionalParam(name = "type") TokenParam type,
			@OptionalParam(name = "user") TokenParam userID,
			@OptionalParam(name = "subtype") TokenParam subtype,
			@OptionalParam(name = "outcome") TokenParam outcome,

			@OptionalParam(name = "name") StringParam userName,

			HttpServletRequest theRequest, HttpServletResponse theResponse) {

		// Carried inside the InvalidRequestException so the client receives the failure message as
		// narrative text.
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

			// A date range with only one bound gives null for the other side, which then stays
			// null as an open end of the filter.
			from = date.getLowerBoundAsInstant();
			to = date.getUpperBoundAsInstant();

			L.debug("received querystring: " + theRequest.getQueryString());

			// 3.81.4.1.2.1 Date Search Parameters

			if (to == null && from == null) {
				// Caught by the catch below and rewrapped, so the client sees this message as
				// narrative text.
				throw new IllegalArgumentException(
						"3.81.4.1.2.1	Date Search Parameters, at least one data must be set");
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

				// Both parts are needed, as in system "urn:oid:1.2.3" with value "123"; a missing
				// part is rejected here and then rewrapped by the catch below.
				if (patient.getValue() == null || patient.getSystem() == null) {
					throw new InvalidRequestException(
							"Requires systemt|value for patient param.", oo);
				}

				// The "urn:oid:" prefix is stripped, so "urn:oid:1.2.3" becomes "1.2.3". The
				// string built from these parts is what the filter matches against.
				PatIdImpl patId = new PatIdImpl(patient.getValue(),
						patient.getSystem().replace("urn:oid:", ""), "ISO",
						"%", null);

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
			// Every failure above lands here, including the InvalidRequestException for the
			// patient parameter. Its message is moved into the narrative of oo.
			e.printStackTrace();
			NarrativeDt text = new NarrativeDt();
			text.setDiv(e.getMessage());
			oo.setText(text);
			throw new InvalidRequestException("Unable to perform the REST query", oo);
		}

		try {
			L.debug("Starting the EJB");

			// The context is closed right after the lookup; the narrowed object is used
			// afterwards.
			Context ic = new InitialContext();
			Object obj;
			try {
				obj = ic.lookup("java:global/audit/audittrail");
			} finally {
				ic.close();
			}

			final AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject
					.narrow(obj, AuditTrailManager.class);

			// The thirteen values go in a fixed order that must match the filter's parameter list,
			// and any of them may be null.
			List<String> audits = trail.filterAuditsForIti81(sfrom, sto, saddress,
					spatient, sidentity, sobject_type, srole, ssource, stype,
					suserID, suserName, ssubtype, soutcome);

			L.debug("The filter returned " + audits.size() + " audit");
			L.trace("Audits returned" + audits);

			L.debug("Marshalling the audit in the lambda");

			// Each stored XML string is parsed and mapped; one row that fails to parse or map aborts
			// the whole search with an internal error.
			List<IResource> auditsAsResources = audits.stream().map(xml -> {

				try {
					Document document = this.toDocument(xml);
					
					AuditMessageType audit = (AuditMessageType) AuditLib
							.fromElement(document);
					IResource auditEvent = AuditToSecurityEventMapper.map(audit);
					// A new random id on each search, so the same stored audit gets a different id
					// every time it is returned.
					auditEvent.setId(UUID.randomUUID().toString());
					// Counts mapped audits only to log progress.
					increase();
					return auditEvent;

				} catch (Throwable e) {
					L.error("Unable to create the list of resources", e);
					throw new RuntimeException(e);
				}

			}).collect(Collectors.toList());
			
			L.debug("Finish marshalling the audits in the lambda");
			// Resets the per-instance counter so the next search's progress logging starts from
			// zero.
			marshalled = 0;
			
			
			L.debug("Storing the audit");
			
			
			// Builds an audit that the audit log was read, with a success outcome; it is stored
			// only after all rows mapped without error.
			AuditLogUsed audit = new AuditLogUsed.Builder(
					EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
					new ActiveParticipant("Spirit Audit Record Repository",
							"ARR")).setAuditSourceID(
					"Spirit Audit Record Repository").setAuditSourceType("4")
					.setSourceIdCode("4").setAuditLogUri(HOST_NAME).
					build();

			
			Element auditElement = audit.getXML();
			
			// The audit XML is serialized and wrapped as the message body of a syslog message, so
			// it is stored the same way as received audits.
			String auditAsString = BOMUtils.toString(auditElement);
			System.out.println(auditAsString);
			AuditTrailUtils atu = new AuditTrailUtils();
			DecodedSyslogMessage d = new DecodedSyslogMessage();
			d.setAppname("ARR");
			d.setDate(new DateTime().toString());
			d.setHostname(InetAddress.getLocalHost()
					.getCanonicalHostName());
			d.setMSG(auditAsString);
			d.setMsgID("msg-id-1");
			d.setPriority(85);
			d.setProcId(String.valueOf(Thread.currentThread()
					.getId()));
			d.setVersion(1);
			
			try {
				// A storage failure is wrapped and reaches the generic catch below, so the search
				// fails even though the results were already mapped.
				atu.storeinDB(d, false, false, null, null, null);
			} catch (Exception e) {
				throw new AuditException(e);
			}			
			
			// The whole result is already in memory. The preferred page size equals the total, so
			// the first page can hold every audit.
			return new IBundleProvider() {

				@Override
				public Integer size() {

					return auditsAsResources.size();
				}

				@Override
				public Integer preferredPageSize() {
					return auditsAsResources.size();
				}

				@Override
				public List<IBaseResource> getResources(int theFromIndex,
						int theToIndex) {
					// Clamps the end of the page, e.g. a request for 0 to 50 over 20 audits
					// returns indexes 0 to 19.
					final int end = Math.min(theToIndex, auditsAsResources
							.size());

					List<IBaseResource> resources = new ArrayList<IBaseResource>();
					for (int i = theFromIndex; i < end; i++) {
						resources.add(auditsAsResources.get(i));
					}

					AuditResourceProvider.L
							.debug("AuditResourceProvider.findAudits: Returning Results FromIndex "
									+ theFromIndex + ", toIndex " + theToIndex);
					AuditResourceProvider.L
							.debug("AuditResourceProvider.findAudits: Result Size = "
									+ resources.size());

					return resources;
				}

				@Override
				public InstantDt getPublished() {
					return new InstantDt();
				}

				@Override
				public String getUuid() {
					// Returns a new id on each call, not one fixed id for this result set.
					return UUID.randomUUID().toString();
				}
			};

		} catch (BaseServerResponseException e) {
			L.debug(BaseServerResponseException.class.getSimpleName()
					+ " found");
			throw e;
		} catch (Exception e) {
			throw new InternalErrorException(e);
		}
	}

	/**
	 * Parses one stored audit string into a namespace-aware DOM. Malformed XML throws
	 * SAXException, which the mapping lambda turns into a RuntimeException.
	 */
	private Document toDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// stored audits come from external senders: do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// XInclude processing and entity expansion are turned off as well.
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		return db.parse(new InputSource(new StringReader(xml)));
	}


	/**
	 * Binds this provider to the DSTU2 AuditEvent resource type.
	 */
	@Override
	public Class<AuditEvent> getResourceType() {
		return AuditEvent.class;
	}

	/**
	 * Count of audits mapped in the current search, shared by increase and the reset in
	 * findAudits.
	 */
	private int marshalled;

	private void increase() {
		
		// Logs before incrementing, so the message for 100 appears while the 101st audit is
		// mapped, then again at 200, and so on; the zero check skips the first call.
		if (marshalled % 100 == 0 && marshalled != 0) {
			L.debug("Marshalling audit  " + marshalled);		
		}
		marshalled++;
	}

}
