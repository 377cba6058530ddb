/*
 * Records FHIR R4 AuditEvent resources posted as a transaction bundle. Each AuditEvent entry is
 * mapped to an audit message and sent through the audit trail with the repository client
 * configuration, and any other resource is refused. The reply is a batch-response bundle with one
 * entry per input entry, in input order. Each reply entry is either 201 with a location built from
 * the event's recorded time and observer identifier, or 422 with an OperationOutcome. A null
 * bundle or entry list gives a reply with no entries.
 */
package com.lanbelor.arr.restful.r4.provider;

import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
import ca.uhn.fhir.rest.server.IResourceProvider;

import com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.transition.AuditMessageType;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Bundle.BundleEntryComponent;
import org.hl7.fhir.r4.model.Bundle.BundleEntryResponseComponent;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.r4.model.OperationOutcome.IssueType;
import org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent;
import org.hl7.fhir.r4.model.Resource;

/**
*
* FHIR Audit Record Service Provider (FHIR R4)
*
*/
public class AuditRecordProvider implements IResourceProvider{

	@Transaction
	public Bundle recordAuditBundle(@TransactionParam Bundle auditBundle, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		Bundle returnBundle = new Bundle();
		if(auditBundle != null)
			returnBundle.setId(auditBundle.getId());
		// Batch-response means each entry succeeds or fails on its own, and one failure does not
		// undo or stop the others.
		returnBundle.setType(Bundle.BundleType.BATCHRESPONSE);
		if(auditBundle != null) {
			List<BundleEntryComponent> bundleEntries = auditBundle.getEntry();
			if(bundleEntries != null) {
				for(BundleEntryComponent bundleEntry: bundleEntries) {
					Resource resource = bundleEntry.getResource();
					// The try sits inside the loop, so an error on one entry turns only that entry
					// into a 422.
					try {						
						if(resource instanceof AuditEvent) {
							AuditMessageType audit = new SecurityEventToAuditMapper().map((AuditEvent)resource);
							// The whole DOM document that owns the mapped element is sent, not
							// just the element.
							AuditTrail.getInstance().send(AuditLib.toElement(audit).getOwnerDocument(), AuditRepositoryClientConfiguration.getInstance());							
							BundleEntryComponent auditEntry = new BundleEntryComponent(); 
							Bundle.BundleEntryResponseComponent auditResponse = new BundleEntryResponseComponent();
							auditResponse.setStatus("201");
							// The location id is the base64url form of the recorded time and
							// observer identifier, so it is not the id given in the request.
							auditResponse.setLocation("AuditEvent/"+createResourceID((AuditEvent)resource));
							auditEntry.setResponse(auditResponse);
							returnBundle.addEntry(auditEntry);									
						}
						else {
							BundleEntryComponent auditEntry = new BundleEntryComponent(); 
							Bundle.BundleEntryResponseComponent auditResponse = new BundleEntryResponseComponent();
							auditResponse.setStatus("422");
							// Any "urn:oid:" prefix is dropped from the entry id in the location; an entry without
							// a resource or an id gets no location.
							if(resource != null && resource.getId() != null)
								auditResponse.setLocation(resource.getResourceType().name()+"/"+resource.getId().replace("urn:oid:", ""));
							OperationOutcome oo = new OperationOutcome();
							oo.addIssue(getIssue(IssueSeverity.ERROR, IssueType.PROCESSING, null, null, "Only AuditEvent can be stored."));
							auditResponse.setOutcome(oo);
							auditEntry.setResponse(auditResponse);
							returnBundle.addEntry(auditEntry);	
						}
					}
					catch(Throwable e) {
						// Throwable is caught, so errors as well as exceptions from mapping or
						// sending become a 422 with a generic diagnostic. The cause is only
						// printed to standard error.
						e.printStackTrace();
						BundleEntryComponent auditEntry = new BundleEntryComponent(); 
						Bundle.BundleEntryResponseComponent auditResponse = new BundleEntryResponseComponent();
						auditResponse.setStatus("422");
						if(resource != null && resource.getId() != null)
							auditResponse.setLocation(resource.getResourceType().name()+"/"+resource.getId().replace("urn:oid:", ""));
						OperationOutcome oo = new OperationOutcome();						
						oo.addIssue(getIssue(IssueSeverity.ERROR, IssueType.PROCESSING, null, null, "An Error occured during AuditEvent record."));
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
	 * Binds this provider to the AuditEvent resource type on the server.
	 */
	@Override
	public Class<? extends IBaseResource> getResourceType() {
		return AuditEvent.class;
	}

	/**
	 * Returns null when both code and diagnostic are null. A details coding is added only when a
	 * code is given, so the calls here, which pass no code, get diagnostics only.
	 */
	private static OperationOutcomeIssueComponent getIssue(IssueSeverity severity, IssueType issueType, String code, String system, String diagnostic) {
		OperationOutcomeIssueComponent ret = null;
		if(code != null || diagnostic != null) { 
			ret = new OperationOutcomeIssueComponent();
			ret.setSeverity(severity);
			ret.setDiagnostics(diagnostic);
			ret.setCode(issueType);
			if(code != null) {
				CodeableConcept codeableConcept = new CodeableConcept();
				codeableConcept.addCoding().setCode(code).setSystem(system);
				ret.setDetails(codeableConcept);
			}
		}
		return ret;
	}

	private String createResourceID(AuditEvent auditEvent) {
		// Example: an event recorded at epoch millisecond 1000 with observer identifier value
		// "abc" gives "1000@abc". That string is encoded with the platform default charset as
		// URL-safe base64 without padding.
		String date = new Long(auditEvent.getRecorded().getTime()).toString();
		String sourceID = auditEvent.getSource().getObserver().getIdentifier().getValue();
		return Base64.encodeBase64URLSafeString((date+"@"+sourceID).getBytes());
	}

}
