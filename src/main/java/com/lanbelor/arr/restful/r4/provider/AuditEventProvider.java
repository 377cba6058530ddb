/*
 * Exposes FHIR R4 AuditEvent resources over HAPI's REST server with four entry points: create,
 * batch transaction, read by id and search. Incoming AuditEvents are mapped to DICOM-style audit
 * messages and sent to the repository through the AuditTrail client. Reads and searches look up an
 * AuditTrailManager bean through JNDI, parse the XML strings it returns and map them back to
 * AuditEvents. createResourceID builds each resource id from the recorded time and the observer
 * identifier, and readAudit decodes that same id. A search also writes its own AuditLogUsed
 * message into the database before returning results.
 */
package com.lanbelor.arr.restful.r4.provider;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.RequiredParam;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
import ca.uhn.fhir.rest.api.MethodOutcome;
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
import com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper;
import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.arr.utils.AuditTrailUtils;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.security.AuditLogUsed;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;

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
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Bundle.BundleEntryComponent;
import org.hl7.fhir.r4.model.Bundle.BundleEntryResponseComponent;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Narrative;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Resource;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * HAPI binds the annotated methods below to AuditEvent because getResourceType returns that class;
 * the class keeps no per-request state apart from the static host fields.
 */
@SuppressWarnings("ALL")
public class AuditEventProvider implements IResourceProvider
{

    // Local host name and address
    protected static String HOST_NAME = null;
    protected static String HOST_ADDRESS = null;


    // Resolve the local host once when the class is loaded
    static
    {
        try
        {
            // If the local host cannot be resolved, both fields stay null; HOST_NAME later becomes
            // the audit log URI in the audit that findAudits writes about itself.
            HOST_NAME = InetAddress.getLocalHost().getHostName();
            HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException ignored)
        {
        }
    }

    private static final Logger L = LogManager.getLogger(AuditEventProvider.class);

    /**
     * Post function
     * This method support a transaction statement, recording all audits which are included in a Bundle.
     *
     * @param auditBundle Recording audit bundle
     * @return Bundle of type BATCHRESPONSE with the result of each processed entry.
     */
    @Transaction
    public Bundle recordAuditBundle(@TransactionParam Bundle auditBundle, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception
    {
        STL log_message = (STL) httpRequest.getAttribute("STL");

        // The response bundle is built fresh, so nothing from the request bundle is copied into it
        // except the id.
        Bundle returnBundle = new Bundle();

        //The same identifier of the original bundle - will be returned after processing of entries.
        returnBundle.setId(auditBundle != null ? auditBundle.getId() : null);

        // The response is always a batch response.
        returnBundle.setType(Bundle.BundleType.BATCHRESPONSE);

        // ### Iterate over all the coming entries
        if (auditBundle != null)
        {
            List<BundleEntryComponent> bundleEntries = auditBundle.getEntry();
            if (bundleEntries != null)
            {
                // Every input entry adds exactly one response entry, in input order: 201 with a
                // location on success, or 422 with an OperationOutcome on a non-AuditEvent or on
                // any error.
                for (BundleEntryComponent bundleEntry : bundleEntries)
                {
                    Resource resource = bundleEntry.getResource();

                    try
                    {
                        // A null resource also fails this test, so an entry with no resource gets
                        // a 422 with no location.
                        if (resource instanceof AuditEvent)
                        {
                            // ### Check if the resource is of type AuditEvent
                            AuditMessageType audit = new SecurityEventToAuditMapper().
                                    map((AuditEvent) resource);

                            // Each entry is sent on its own as soon as it is mapped, so the
                            // entries before a failing one are already sent and are not undone.
                            AuditTrail.getInstance().send(
                                    AuditLib.toElement(audit).getOwnerDocument(),
                                    AuditRepositoryClientConfiguration.getInstance());

                            // ## Record success result
                            BundleEntryComponent auditEntry = new BundleEntryComponent();
                            BundleEntryResponseComponent auditResponse = new BundleEntryResponseComponent();
                            auditResponse.setStatus("201");
                            // The location carries the same encoded time@source id that readAudit
                            // accepts, so a client can fetch the entry back with it.
                            auditResponse.setLocation("AuditEvent/" + createResourceID((AuditEvent) resource));
                            auditEntry.setResponse(auditResponse);
                            returnBundle.addEntry(auditEntry);
                        }
                        else
                        {
                            // ## Record Failure Result
                            BundleEntryComponent auditEntry = new BundleEntryComponent();
                            BundleEntryResponseComponent auditResponse = new BundleEntryResponseComponent();
                            auditResponse.setStatus("422");
                            // The location reuses the submitted type and id with any "urn:oid:"
                            // prefix removed; an entry without a resource or an id gets none.
                            if (resource != null && resource.getId() != null)
                                auditResponse.setLocation(resource.getResourceType().name()+ "/"+ resource.getId().replace("urn:oid:", ""));
                            OperationOutcome oo = new OperationOutcome();
                            oo.addIssue(getIssue(OperationOutcome.IssueSeverity.ERROR,
                                    OperationOutcome.IssueType.PROCESSING, null, null, "Only AuditEvent can be stored."));
                            auditResponse.setOutcome(oo);
                            auditEntry.setResponse(auditResponse);
                            returnBundle.addEntry(auditEntry);
                        }

                    }
                    catch (Throwable throwable)
                    {
                        // ## Failure evaluating/storing the audit

                        throwable.printStackTrace();

                        // Catching Throwable keeps one bad entry from aborting the batch; the
                        // client gets only a fixed diagnostic, and the cause goes only to the
                        // stack trace.
                        BundleEntryComponent auditEntry = new BundleEntryComponent();
                        BundleEntryResponseComponent auditResponse = new BundleEntryResponseComponent();
                        auditResponse.setStatus("422");
                        if (resource != null && resource.getId() != null)
                            auditResponse.setLocation(resource.getResourceType().name()+ "/"+ resource.getId().replace("urn:oid:", ""));
                        OperationOutcome oo = new OperationOutcome();
                        oo.addIssue(getIssue(OperationOutcome.IssueSeverity.ERROR,
                                OperationOutcome.IssueType.PROCESSING, null, null, "An Error occured during AuditEvent record."));
                        auditResponse.setOutcome(oo);
                        auditEntry.setResponse(auditResponse);
                        returnBundle.addEntry(auditEntry);
                    }
                }
            }
        }

        return returnBundle;
    }

    /**
     * Send the resource to the audit repository
     *
     * @param theAudit Audit object
     * @param theRequest Request
     * @param theResponse Response
     * @return Method outcome
     */
    @Create
    public MethodOutcome recordAuditEvent(
            @ResourceParam AuditEvent theAudit,
            HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception
    {

        STL log_message = (STL) theRequest.getAttribute("STL");

        // The request payload is recorded as pretty-printed XML in the request's STL log only when
        // a resource was actually posted.
        if (theAudit != null)
            log_message.addRequestContent(new STLContentString(FhirContext.forR4().newXmlParser().setPrettyPrint(true).encodeResourceToString(theAudit), "FHIR Resource"));

        MethodOutcome retVal = new MethodOutcome();

        // Map the FHIR resource to an audit message
        AuditMessageType audit = new SecurityEventToAuditMapper().map(theAudit);

        // Send the audit to the repository
        AuditTrail.getInstance().send(
                AuditLib.toElement(audit).getOwnerDocument(),
                AuditRepositoryClientConfiguration.getInstance());

        // The id returned to the client comes from the submitted resource's recorded time and
        // observer identifier rather than from anything the repository assigns.
        retVal.setId(new IdType("AuditEvent", createResourceID(theAudit)));
        return retVal;
    }

    /**
     * Reverses createResourceID: it strips prefixes, Base64-decodes the id to "millis@sourceID",
     * queries by that exact time and source, and requires exactly one hit.
     */
    @Read
    public AuditEvent readAudit(@IdParam IdType theId,HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws Exception
    {

        STL log_message = (STL) httpRequest.getAttribute("STL");

        String resourceId = theId .getValue();

        if (resourceId == null)
            throw new InvalidRequestException("Cannot get AuditEvent, resourceID is null!");

        // ### Retrieve the AuditEvent.id

        // Clear the url
        resourceId = resourceId.replace("AuditEvent/", "");
        // Both URN prefixes are removed from anywhere in the string before decoding, since they
        // are not part of the Base64 text.
        resourceId = resourceId.replaceAll("urn:oid:", "").replaceAll("urn:uuid:", "");

        // The URL-safe decoder matches the alphabet createResourceID uses; the decoded bytes
        // become a String in the platform charset.
        resourceId = new String(new Base64(true).decode(resourceId));

        if (!resourceId.contains("@"))
            throw new ResourceNotFoundException("Could not access the AuditEvent resource ("+ resourceId +")!");

        // [0] => timestamp
        // [1] => sourceID
        String dateSourceID[] = resourceId.split("@");

        if (dateSourceID.length != 2)
            throw new ResourceNotFoundException("Could not access the AuditEvent resourceID value unclear ("+ resourceId +")!");

        // ## Execute the query...
        Context ic = new InitialContext();
        // The audit trail bean is looked up on every call, with no caching, and narrowed to the
        // manager interface before use.
        Object obj = ic.lookup("java:global/audit/audittrail");
        AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject
                .narrow(obj, AuditTrailManager.class);

        // The decoded time is passed as both the lower and the upper bound, so for id "1000@SRC"
        // only audits at exactly 1000 ms from that source match; a non-numeric time part makes
        // parseLong throw NumberFormatException out of this method.
        List<String> audits = trail.filterAuditsForIti81(
                new Timestamp(Long.parseLong(dateSourceID[0])),
                new Timestamp(Long.parseLong(dateSourceID[0])),
                null,
                null,
                null,
                null,
                null,
                dateSourceID[1],
                null,
                null,
                null,
                null);

        if (audits == null || audits.isEmpty())
        {
            throw new ResourceNotFoundException(theId);
        }


        // If there is more than one audit, the resource cannot be identified.
        if (audits.size() != 1)
        {
            throw new ResourceNotFoundException("No unique AuditEvent found ("+ audits.size() +")!");
        }

        // The stored record is audit XML; it is parsed, rebuilt as the audit model and then mapped
        // back to FHIR.
        Document document = toDocument(audits.get(0));
        AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
        AuditEvent auditEvent = AuditToSecurityEventMapper.map(audit);

        // Overwrite the given id to avoid incompatibility
        auditEvent.setId(theId.getValue());

        // The id set just above is the caller's original id value, not one recomputed from the
        // mapped resource.
        return auditEvent;

    }


    /**
     * Searches the audit repository for AuditEvent resources.
     *
     * @param date REQUIRED The audit record event time
     */
    @Search
    public IBundleProvider findAudits(

            @RequiredParam( name = "date" )
            DateRangeParam date,

            @OptionalParam( name = "address" )
            StringParam address,


            @OptionalParam( name = "agent.identifier" )
            TokenParam userID,

            @OptionalParam( name = "patient.identifier" )
            TokenParam patient,

            @OptionalParam( name = "entity.identifier" )
            TokenParam identity,

            @OptionalParam( name = "entity-type" )
            TokenParam object_type,

            @OptionalParam( name = "entity-role" )
            TokenParam role,


            @OptionalParam( name = "source.identifier" )
            TokenParam source,

            @OptionalParam( name = "type" )
            TokenParam type,

            @OptionalParam( name = "subtype" )
            TokenParam subtype,

            @OptionalParam( name = "outcome" )
            TokenParam outcome,

            @OptionalParam( name = "agent-name" )
            StringParam userName,

            HttpServletRequest theRequest,
            HttpServletResponse theResponse
    )
    {

        // To be used in case of errors
        OperationOutcome oo = new OperationOutcome();

        // The requested date bounds
        Date from = null;
        Date to = null;

        // The strings to query the DB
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

        // The first phase only validates and converts request parameters; any exception here,
        // including the InvalidRequestException for a bad patient token, is replaced by a new
        // InvalidRequestException whose narrative holds the original message.
        try
        {

            // ## Checking date declaration
            L.info("Calling the audit repository");
            from = date.getLowerBoundAsInstant();
            to = date.getUpperBoundAsInstant();

            L.debug("received querystring: "+theRequest.getQueryString());

            if (to == null && from == null)
                // At least one bound of the range must be declared
                throw new IllegalArgumentException("3.81.4.1.2.1    Date Search Parameters, at least one data must be set");


            // AuditEvent query must come with date, they are mandatory
            if (to != null)
                sto = new Timestamp(to.getTime());
            // Either bound may be open; for example, a request with only "date=ge2020-01-01" sets
            // sfrom and leaves sto null.
            if (from != null)
                sfrom = new Timestamp(from.getTime());


            // ## Checking address declaration
            if (address != null)
                saddress = address.getValueNotNull();

            // ## Checking patient declaration
            if (patient != null)
            {

                // It should be: system|value.
                if (patient.getValue() == null || patient .getSystem() == null)
                    throw new InvalidRequestException("Requires systemt|value for patient param.", oo);

                // The patient filter needs both system and value; the system loses its "urn:oid:"
                // prefix, and PatIdImpl turns the pair into an HL7-style identifier string for the
                // query.
                PatIdImpl patId = new PatIdImpl(patient.getValue(),
                        patient.getSystem().replace("urn:oid:", ""),
                        "ISO", "%", null);
                spatient = patId .createHL7PatId();

            }

            // ## Other params

            if (identity != null)
                sidentity = identity.getValueNotNull();
            // For these token parameters only the value is used, and any system part the client
            // sent is ignored.
            if (object_type != null)
                sobject_type = object_type.getValueNotNull();
            if (role != null)
                srole = role.getValueNotNull();
            if (source != null)
                ssource = source.getValueNotNull();
            if (type != null)
                stype = type.getValueNotNull();
            if (userID != null)
                suserID = userID.getValueNotNull();
            if (userName != null)
                suserName = userName.getValueNotNull();
            if (subtype != null)
                ssubtype = subtype.getValueNotNull();
            if (outcome != null)
                soutcome = outcome.getValueNotNull();

        }
        catch (Exception e)
        {
            e.printStackTrace();

            Narrative text = new Narrative();
            text.setDivAsString(e.getMessage());
            oo.setText(text);

            // The thrown exception reuses the outcome that now carries the underlying error
            // message as its narrative.
            throw new InvalidRequestException("Unable to perform the REST query", oo);
        }


        // The second phase queries, converts and self-audits; HAPI server exceptions pass through
        // unchanged, and anything else becomes an InternalErrorException.
        try
        {

            L.debug("Starting the EJB");

            Context ic = new InitialContext();
            Object obj = ic.lookup("java:global/audit/audittrail");
            AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject
                    .narrow(obj, AuditTrailManager.class);

            // Filters left null stay unset for the query, so only the date bounds are always
            // supplied.
            List<String> audits = trail.filterAuditsForIti81(
                    sfrom,
                    sto,
                    saddress,
                    spatient,
                    sidentity,
                    sobject_type,
                    srole,
                    ssource,
                    stype,
                    suserID,
                    suserName,
                    ssubtype,
                    soutcome);

            L.debug("The filter returned "+audits.size()+" audit");
            L.trace("Audits returned"+audits);

            //
            // Converting the audit from the EJB embedded container into FHIR notation.
            // !!! Remember that the ID is a unique 1:1 representation of the audit trail
            //
            L.debug("Marshalling the audit in the lambda");

            // All matches are converted eagerly into memory, and the paging below only slices this
            // list; one record that fails to convert turns into a RuntimeException that fails the
            // whole search.
            final List<AuditEvent> auditsAsResources = audits .stream() .map(xml ->
            {

                try
                {

                    Document document = toDocument(xml);

                    AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
                    AuditEvent auditEvent = AuditToSecurityEventMapper.map(audit);
                    // Search results get the encoded time@source id, so each one can be fetched
                    // with readAudit.
                    auditEvent.setId(createResourceID(auditEvent));

                    return auditEvent;

                }
                catch (Throwable e)
                {
                    L.error("Unable to create the list of resources", e);
                    throw new RuntimeException(e);
                }

            }) .collect(Collectors.toList());

            L.debug("Finish marshalling the audits in the lambda");

            //
            // The whole process should be audit as well.
            //
            L.debug("Storing the audit");

            // The search itself is recorded as an audit-log-used event with a nominal success
            // outcome and this repository as the participant and source.
            AuditLogUsed audit = new AuditLogUsed.Builder(
                    EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
                    new ActiveParticipant("Spirit Audit Record Repository", "ARR"))

                    .setAuditSourceID("Spirit Audit Record Repository")
                    .setAuditSourceType("4")
                    .setSourceIdCode("4")
                    .setAuditLogUri(HOST_NAME)

                    .build();

            Element auditElement = audit.getXML();
            String auditAsString = BOMUtils.toString(auditElement);


            // Storing the message in the database...
            AuditTrailUtils atu = new AuditTrailUtils();
            // The audit is wrapped as a decoded syslog message so that AuditTrailUtils can store
            // it through the same path as received syslog audits.
            DecodedSyslogMessage d = new DecodedSyslogMessage();
            d.setAppname("ARR");
            d.setDate(new DateTime().toString());
            d.setHostname(InetAddress.getLocalHost().getCanonicalHostName()); // TODO: Retrieve the correct one! This may break on dual interface servers!
            d.setMSG(auditAsString);
            d.setMsgID("msg-id-1");
            d.setPriority(85);
            d.setProcId(String.valueOf(Thread.currentThread().getId()));
            d.setVersion(1);

            try
            {
                // This store runs before the provider is returned, so a failure here fails the
                // whole search even though the results are already built.
                atu.storeinDB(d, false, false, null, null, null);
            }
            catch (Exception e)
            {
                throw new AuditException(e);
            }

            // The anonymous provider serves pages from the list built above; size reports the full
            // count and HAPI asks for slices by index.
            return new IBundleProvider()
            {
                @Override
                public Integer size()
                {
                    return auditsAsResources.size();
                }


                @Override
                public Integer preferredPageSize()
                {

                    // The recommended return resources amount.
                    return 10;
                }


                @Override
                public List<IBaseResource> getResources(int theFromIndex, int theToIndex)
                {

                    // The upper index is clamped to the list size; for example, 23 results with a
                    // request for 20 to 30 returns the three items at indexes 20, 21 and 22.
                    int end = Math.min(theToIndex, auditsAsResources.size());

                    List<IBaseResource> resources = new ArrayList<IBaseResource>();

                    for (int i = theFromIndex; i < end; i++)
                    {
                        resources.add(auditsAsResources.get(i));
                    }

                    // Return the sublist
                    L.debug("AuditResourceProvider.findAudits: Returning Results FromIndex "+theFromIndex+", toIndex "+theToIndex);
                    L.debug("AuditResourceProvider.findAudits: Result Size = "+resources.size());

                    return resources;
                }


                @Override
                public InstantDt getPublished()
                {
                    return new InstantDt();
                }

                // A new random UUID is produced on every call, so no two calls return the same
                // value and no page can be found again by it.
                @Override
                public String getUuid()
                {
                    // TODO: PageId, need to create a pool of "bundles" with a uuid.
                    return UUID.randomUUID().toString();
                }

            };

        }
        catch (BaseServerResponseException e1)
        {
            // This clause must come before the generic one so HAPI's own status codes, such as 400
            // or 404, reach the client unchanged.
            L.debug("BaseServerResponseException found");
            throw e1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new InternalErrorException(e);
        }

    }



    /**
     * Parses a stored audit XML string into a namespace-aware DOM for AuditLib.fromElement, as
     * used by readAudit and findAudits.
     */
    private Document toDocument(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // These settings stop the parser from loading external entities, external DTDs or XInclude
        // content while it reads the stored string.
        dbf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        return db.parse(new InputSource(new StringReader(xml)));

    }

    @Override
    public Class<? extends IBaseResource> getResourceType()
    {
        return AuditEvent.class;
    }


    /**
     * Builds one OperationOutcome issue; it returns null when neither a code nor a diagnostic is
     * given, and adds coded details only when a code is present.
     */
    private static OperationOutcome.OperationOutcomeIssueComponent getIssue(
            OperationOutcome.IssueSeverity severity,
            OperationOutcome.IssueType issueType,
            String code,
            String system,
            String diagnostic)
    {

        OperationOutcome.OperationOutcomeIssueComponent ret = null;
        if (code != null || diagnostic != null)
        {

            ret = new OperationOutcome.OperationOutcomeIssueComponent();

            ret.setSeverity(severity);
            ret.setDiagnostics(diagnostic);
            ret.setCode(issueType);

            if (code != null)
            {
                CodeableConcept codeableConcept = new CodeableConcept();

                codeableConcept.addCoding()
                        .setCode(code)
                        .setSystem(system);

                ret.setDetails(codeableConcept);
            }

        }
        return ret;
    }


    /**
     * Builds the public id by Base64-encoding "recordedMillis@observerIdentifier" with the
     * URL-safe alphabet and no line chunking; for example, a recorded time of 1000 ms and observer
     * "SRC" encode the string "1000@SRC", which readAudit decodes and splits back.
     */
    private String createResourceID(AuditEvent auditEvent)
    {

        String date = String.valueOf(auditEvent.getRecorded().getTime());
        String sourceID = auditEvent.getSource().getObserver().getIdentifier().getValue();


        // The bytes come from the platform charset and the result is read back as US-ASCII, which
        // is valid because Base64 output only ever uses ASCII characters.
        return StringUtils.newStringUsAscii(
                Base64.encodeBase64(
                        (date + "@" + sourceID).getBytes(), false, true));
    }

}
