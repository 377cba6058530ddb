/*
 * Serves FHIR R4 reads and searches of AuditEvent resources built from audit XML held by the audit
 * trail manager, which is looked up over JNDI on every request. A read decodes the id into a
 * "millis@sourceID" pair and queries for exactly that instant and source. It then requires a
 * single stored XML, which it parses and maps to an AuditEvent. A search turns each supplied
 * parameter into a string or timestamp filter and maps every returned XML the same way. Each
 * result gets an id from createResourceID in the form readAudit decodes, and the search records
 * its own log-used audit before returning an in-memory bundle. The marshalled field is shared
 * across calls; it only drives progress logging and is reset after each search.
 */
package com.lanbelor.arr.restful.r4.provider;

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
import com.lanbelor.atna.restful.r4.AuditToSecurityEventMapper;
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
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Narrative;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * FHIR R4 resource provider for reading and searching AuditEvent resources
 * stored in the audit record repository (ITI-81).
 * <ul>
 * <li>GET [base]/AuditEvent</li>
 * <li>GET [base]/AuditEvent/id</li>
 * </ul>
 */

@Deprecated
public class AuditRetrieveProvider implements IResourceProvider {

    /**
     * Filled once when the class loads and left null if the local host cannot be resolved;
     * HOST_NAME becomes the audit log URI of the event that findAudits stores.
     */
    protected static String HOST_NAME = null;
    protected static String HOST_ADDRESS = null;

    static {

        // The lookup failure is swallowed so that class loading never fails because of host name
        // resolution.
        try {
            HOST_NAME = InetAddress.getLocalHost().getHostName();
            HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
        }

    }

    private final static Logger L = LogManager.getLogger(AuditRetrieveProvider.class);

    /**
     * @param theId        the logical id
     * @param httpRequest  the HttpServletRequest
     * @param httpResponse the HttpServletResponse
     * @return an {@link AuditEvent}
     * @throws Exception if the lookup or the parsing of the audit fails
     */
    @Read
    public AuditEvent readAudit(@IdParam IdType theId, HttpServletRequest httpRequest,
                                HttpServletResponse httpResponse) throws Exception {
        // the resource id is base64(date@sourceID)
        AuditEvent auditEvent = null;
        // Clients may send a bare id or one with a type or urn prefix; the prefixes are stripped
        // below before the URL-safe base64 decoding.
        String resourceId = theId.getValue();

        if (resourceId == null) {
            throw new InvalidRequestException("Cannot get AuditEvent, resourceID is null!");
        }

        // we are expecting just the value (no the full URL)
        resourceId = resourceId.replace("AuditEvent/", ""); // some clients may add the url before the id

        // removing oid or uuid
        resourceId = resourceId.replaceAll("urn:oid:", "").replaceAll("urn:uuid:", "");

        // decoding
        resourceId = new String(new Base64(true).decode(resourceId));

        // A decoded id must look like "1000@SRC", meaning recorded millis 1000 and source id SRC;
        // without "@" it cannot have come from createResourceID, so it is reported as not found.
        if (!resourceId.contains("@")) {
            throw new ResourceNotFoundException("Could not access the AuditEvent resource (" + resourceId + ")!");
        }
        // A source id that itself contains "@" splits into more than two parts, and String.split
        // drops trailing empty parts, so "1000@" gives one part; both cases are rejected just
        // below.
        String[] dateSourceID = resourceId.split("@");

        if (dateSourceID.length != 2) {
            throw new ResourceNotFoundException("Could not access the AuditEvent resourceID value unclear (" + resourceId + ")!");
        }

        // A fresh InitialContext and lookup on every read; narrow turns the looked-up object into
        // the manager interface or fails with a ClassCastException.
        Context ic = new InitialContext();
        Object obj = ic.lookup("java:global/audit/audittrail");
        AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);

        // Both time bounds are the same millisecond, so only audits recorded at exactly that
        // instant can match. A non-numeric first part makes new Long throw NumberFormatException,
        // which leaves this method through its throws clause.
        List<String> audits = trail.filterAuditsForIti81(new Timestamp(new Long(dateSourceID[0])), new Timestamp(new Long(dateSourceID[0])), null, null, null, null, null, dateSourceID[1], null, null, null, null);
        // A null or empty result answers 404 naming the requested id.
        if (audits == null || audits.isEmpty()) {
            throw new ResourceNotFoundException(theId);
        }
        // Several audits at the same instant from the same source are reported as not found rather
        // than picking one.
        if (audits.size() != 1) {
            throw new ResourceNotFoundException("No unique AuditEvent found (" + audits.size() + ")!");
        }
        Document document = toDocument(audits.get(0));
        AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
        auditEvent = AuditToSecurityEventMapper.map(audit);
        // The id is set to the value the client sent, prefixes included, not recomputed through
        // createResourceID.
        auditEvent.setId(theId.getValue());
        return auditEvent;
    }

    /**
     * @param date         the date param MANDATORY (3.81.4.1.2.1 Date Search Parameters)
     * @param address      the client IP address OPTIONAL
     * @param userID       the client USER ID, for "agent.identifier" SEARCH ATTR
     * @param patient      the patient identifier, for "patient.identifier" SEARCH ATTR
     * @param identity     for "entity.identifier" SEARCH ATTR
     * @param object_type  for "entity-type" SEARCH ATTR
     * @param role         for "entity-role" SEARCH ATTR
     * @param source       for "source.identifier" SEARCH ATTR
     * @param type         for "type" SEARCH ATTR
     * @param subtype      for "subtype" SEARCH ATTR
     * @param outcome      for "outcome" SEARCH ATTR
     * @param userName     the user name, for "agent-name" SEARCH ATTR
     * @return list of audits according to search parameters
     */
    @Search
    public IBundleProvider findAudits(@RequiredParam(name = AuditEvent.SP_DATE) DateRangeParam date, //MANDATORY
                                      @OptionalParam(name = AuditEvent.SP_ADDRESS) StringParam address, // OPT
                                      @OptionalParam(name = "agent.identifier") TokenParam userID, // OPT
                                      @OptionalParam(name = "patient.identifier") TokenParam patient, // OPT
                                      @OptionalParam(name = "entity.identifier") TokenParam identity, // OPT
                                      @OptionalParam(name = AuditEvent.SP_ENTITY_TYPE) TokenParam object_type, // OPT
                                      @OptionalParam(name = AuditEvent.SP_ENTITY_ROLE) TokenParam role, // OPT
                                      @OptionalParam(name = "source.identifier") TokenParam source, // OPT
                                      @OptionalParam(name = AuditEvent.SP_TYPE) TokenParam type, // OPT
                                      @OptionalParam(name = AuditEvent.SP_SUBTYPE) TokenParam subtype, // OPT
                                      @OptionalParam(name = AuditEvent.SP_OUTCOME) TokenParam outcome, // OPT
                                      @OptionalParam(name = AuditEvent.SP_AGENT_NAME) StringParam userName, // OPT
                                      HttpServletRequest theRequest, HttpServletResponse theResponse) {
        // Carries the error message as narrative text when input conversion fails and an
        // InvalidRequestException is thrown.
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
            // An open-ended range such as only "ge" yields null for the missing bound, and that
            // null is passed on as an unbounded filter.
            from = date.getLowerBoundAsInstant();
            to = date.getUpperBoundAsInstant();

            L.debug("received querystring: " + theRequest.getQueryString());

            // At least one bound is needed; the IllegalArgumentException is caught below and
            // turned into an InvalidRequestException whose narrative holds this message.
            if (to == null && from == null) {
                throw new IllegalArgumentException("3.81.4.1.2.1\tDate Search Parameters, at least one data must be set");
            } else {

                if (to != null) {
                    sto = new Timestamp(to.getTime());
                }
                if (from != null) {
                    sfrom = new Timestamp(from.getTime());
                }

            }
            // Each optional parameter that is absent leaves its filter string null when passed to
            // filterAuditsForIti81.
            if (address != null) {
                saddress = address.getValueNotNull();
            }
            if (patient != null) {
                // FHIR uses OID sometimes

                if (patient.getValue() == null || patient.getSystem() == null) {
                    // This InvalidRequestException is also caught by the catch below, so the
                    // client gets the generic message with this text as the narrative.
                    throw new InvalidRequestException("Requires systemt|value for patient param.", oo);
                }

                // For system "urn:oid:1.2.3" and value "123", the id value is "123" with assigning
                // authority "1.2.3" of type ISO, rendered by createHL7PatId into the string used
                // as the patient filter.
                PatIdImpl patId = new PatIdImpl(patient.getValue(), patient.getSystem().replace("urn:oid:", ""), "ISO", "%", null);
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
            // Any failure while converting parameters becomes a 400-style InvalidRequestException,
            // with the original message kept in the OperationOutcome narrative.
            e.printStackTrace();
            Narrative text = new Narrative();
            text.setDivAsString(e.getMessage());
            oo.setText(text);
            // prepare the response
            throw new InvalidRequestException("Unable to perform the REST query", oo);
        }

        try {
            L.debug("Starting the EJB");
            Context ic = new InitialContext();
            Object obj = ic.lookup("java:global/audit/audittrail");
            AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);
            // The filters are positional; their order here must match the manager's parameter
            // order, or filters end up on the wrong fields.
            List<String> audits = trail.filterAuditsForIti81(sfrom, sto, saddress, spatient, sidentity, sobject_type, srole, ssource, stype, suserID, suserName, ssubtype, soutcome);
            L.debug("The filter returned " + audits.size() + " audit");
            L.trace("Audits returned" + audits);

            L.debug("Marshalling the audit in the lambda");
            // Every result is parsed and mapped eagerly; one unparsable XML throws a
            // RuntimeException that aborts the whole search and reaches the generic catch as an
            // InternalErrorException.
            List<AuditEvent> auditsAsResources = audits.stream().map(xml -> {
                try {
                    // parse the stored audit XML and map it to an AuditEvent
                    Document document = toDocument(xml);
                    AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
                    AuditEvent auditEvent = AuditToSecurityEventMapper.map(audit);
                    // The id encodes the recorded time and source id, so a later read with it
                    // queries for this same audit.
                    auditEvent.setId(createResourceID(auditEvent));
                    increase();
                    return auditEvent;
                } catch (Throwable e1) {
                    L.error("Unable to create the list of resources", e1);
                    throw new RuntimeException(e1);
                }
            }).collect(Collectors.toList());
            L.debug("Finish marshalling the audits in the lambda");
            // Reset so that the progress logging in increase starts from zero on the next search.
            marshalled = 0;

            L.debug("Storing the audit");
            // Builds an audit of this search itself, an audit-log-used event with a nominal
            // success outcome and HOST_NAME as the log URI.
            AuditLogUsed audit = new AuditLogUsed.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, new ActiveParticipant("Spirit Audit Record Repository", "ARR"))
                    .setAuditSourceID("Spirit Audit Record Repository").setAuditSourceType("4").setSourceIdCode("4").setAuditLogUri(HOST_NAME).build();
            Element auditElement = audit.getXML();
            String auditAsString = BOMUtils.toString(auditElement);
            // wrap it into a syslog message
            AuditTrailUtils atu = new AuditTrailUtils();

            // The audit XML is wrapped in a syslog message with fixed app name, message id,
            // priority and version, the current time, the canonical host name and the current
            // thread id.
            DecodedSyslogMessage d = new DecodedSyslogMessage();
            d.setAppname("ARR");
            d.setDate(new DateTime().toString());
            d.setHostname(InetAddress.getLocalHost().getCanonicalHostName());
            d.setMSG(auditAsString);
            d.setMsgID("msg-id-1");
            d.setPriority(85);
            d.setProcId(String.valueOf(Thread.currentThread().getId()));
            d.setVersion(1);
            try {
                // A failure to store the search's own audit becomes an AuditException and then an
                // InternalErrorException, so the search fails even though its results were already
                // built.
                atu.storeinDB(d, false, false, null, null, null);
            } catch (Exception e) {
                throw new AuditException(e);
            }

            // The results are already materialized, so the bundle only slices the list for each
            // page.
            return new IBundleProvider() {
                @Override
                public Integer size() {
                    return auditsAsResources.size();
                }

                @Override
                public Integer preferredPageSize() {
                    return 10;
                }

                @Override
                public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
                    // The end index is clamped to the list size: with 25 results and a request for
                    // indices 20 to 30, only indices 20 to 24 are returned.
                    int end = Math.min(theToIndex, auditsAsResources.size());
                    List<IBaseResource> resources = new ArrayList<>();
                    for (int i = theFromIndex; i < end; i++) {
                        resources.add(auditsAsResources.get(i));
                    }
                    L.debug("AuditResourceProvider.findAudits: Returning Results FromIndex " + theFromIndex + ", toIndex " + theToIndex);
                    L.debug("AuditResourceProvider.findAudits: Result Size = " + resources.size());
                    return resources;
                }

                @Override
                public InstantDt getPublished() {
                    // A new instant and a new random UUID are made on every call, so neither stays
                    // fixed for a given bundle.
                    return new InstantDt();
                }

                @Override
                public String getUuid() {
                    return UUID.randomUUID().toString();
                }
            };
        } catch (BaseServerResponseException bse) {
            L.debug("BaseServerResponseException found");
            throw bse;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalErrorException(e);
        }

    }

    /**
     * Parses one stored audit string into a DOM for AuditLib.fromElement, using a new factory on
     * each call from both readAudit and the search lambda.
     */
    private Document toDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // no external entities or DTDs while parsing stored audits
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new InputSource(new StringReader(xml)));
    }

    @Override
    public Class<AuditEvent> getResourceType() {
        return AuditEvent.class;
    }

    /**
     * Counts audits mapped during the current search, used only for progress logging.
     */
    private int marshalled;

    private void increase() {
        // Logs at 100, 200 and so on before incrementing, but never at zero.
        if (marshalled % 100 == 0 && marshalled != 0) {
            L.debug("Marshalling audit  " + marshalled);
        }
        marshalled++;
    }

    private String createResourceID(AuditEvent auditEvent) {
        // The recorded instant in epoch milliseconds, matching the value readAudit turns back into
        // a Timestamp.
        String date = new Long(auditEvent.getRecorded().getTime()).toString();
        String sourceID = auditEvent.getSource().getObserver().getIdentifier().getValue();
        // Encodes "millis@sourceID" as unchunked URL-safe base64, the form readAudit decodes with
        // its URL-safe Base64 instance.
        return StringUtils.newStringUsAscii(Base64.encodeBase64((date + "@" + sourceID).getBytes(), false, true));
    }

}
