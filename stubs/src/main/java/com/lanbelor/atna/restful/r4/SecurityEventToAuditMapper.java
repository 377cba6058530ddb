/*
 * Stand-in for the maker's ATNA FHIR library (not served by any registry), written from this
 * project's callers: maps a FHIR R4 AuditEvent to a DICOM audit message, the inverse of
 * AuditToSecurityEventMapper.
 */
package com.lanbelor.atna.restful.r4;

import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.TypeValuePairType;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventEntityComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventEntityDetailComponent;
import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Type;

public class SecurityEventToAuditMapper {

	public SecurityEventToAuditMapper() {
	}

	/**
	 * A missing recorded time becomes now and is set on the event as well, since the providers
	 * build the id they answer with from the event's recorded time.
	 */
	public AuditMessageType map(AuditEvent event) {
		AuditMessageType audit = new AuditMessageType();
		if (!event.hasRecorded()) {
			event.setRecorded(new Date());
		}
		EventIdentificationType id = new EventIdentificationType();
		id.setEventID(event.hasType() ? code(event.getType()) : null);
		event.getSubtype().forEach(c -> id.getEventTypeCode().add(code(c)));
		id.setEventActionCode(event.hasAction() ? event.getAction().toCode() : null);
		id.setEventDateTime(event.getRecorded());
		id.setEventOutcomeIndicator(event.hasOutcome() ? event.getOutcome().toCode() : null);
		id.setEventOutcomeDescription(event.getOutcomeDesc());
		audit.setEventIdentification(id);
		for (AuditEventAgentComponent agent : event.getAgent()) {
			ActiveParticipantType p = new ActiveParticipantType();
			p.setUserID(value(agent.getWho()));
			p.setAlternativeUserID(agent.getAltId());
			p.setUserName(agent.getName());
			p.setUserIsRequestor(agent.hasRequestor() ? agent.getRequestor() : null);
			if (agent.hasNetwork()) {
				p.setNetworkAccessPointID(agent.getNetwork().getAddress());
				p.setNetworkAccessPointTypeCode(agent.getNetwork().hasType() ? agent.getNetwork().getType().toCode() : null);
			}
			agent.getRole().stream().filter(CodeableConcept::hasCoding).forEach(r -> p.getRoleIDCode().add(code(r.getCodingFirstRep())));
			audit.getActiveParticipant().add(p);
		}
		AuditSourceIdentificationType source = new AuditSourceIdentificationType();
		source.setAuditEnterpriseSiteID(event.getSource().getSite());
		source.setAuditSourceID(value(event.getSource().getObserver()));
		event.getSource().getType().forEach(c -> source.getAuditSourceTypeCode().add(code(c)));
		audit.setAuditSourceIdentification(source);
		for (AuditEventEntityComponent entity : event.getEntity()) {
			ParticipantObjectIdentificationType o = new ParticipantObjectIdentificationType();
			o.setParticipantObjectID(value(entity.getWhat()));
			if (entity.getWhat().getIdentifier().getType().hasCoding()) {
				o.setParticipantObjectIDTypeCode(code(entity.getWhat().getIdentifier().getType().getCodingFirstRep()));
			}
			o.setParticipantObjectTypeCode(entity.getType().getCode());
			o.setParticipantObjectTypeCodeRole(entity.getRole().getCode());
			o.setParticipantObjectDataLifeCycle(entity.getLifecycle().getCode());
			o.setParticipantObjectName(entity.getName());
			o.setParticipantObjectDescription(entity.getDescription());
			o.setParticipantObjectQuery(entity.getQuery());
			for (AuditEventEntityDetailComponent d : entity.getDetail()) {
				Type v = d.getValue();
				byte[] bytes = v instanceof Base64BinaryType ? ((Base64BinaryType) v).getValue()
						: v == null || v.primitiveValue() == null ? null : v.primitiveValue().getBytes(StandardCharsets.UTF_8);
				o.getParticipantObjectDetail().add(new TypeValuePairType(d.getType(), bytes));
			}
			audit.getParticipantObjectIdentification().add(o);
		}
		return audit;
	}

	/** The identifier value of the reference, else the reference itself. */
	private static String value(Reference reference) {
		return reference.getIdentifier().hasValue() ? reference.getIdentifier().getValue() : reference.getReference();
	}

	/** The display goes to both displayName and originalText. */
	private static CodedValueType code(Coding c) {
		CodedValueType value = new CodedValueType(c.getCode(), c.getSystem(), c.getDisplay());
		value.setDisplayName(c.getDisplay());
		return value;
	}
}
