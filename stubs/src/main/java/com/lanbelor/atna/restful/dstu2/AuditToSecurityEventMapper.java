/*
 * Stand-in for the maker's ATNA FHIR library (not served by any registry), written from this
 * project's callers: maps a DICOM audit message to a FHIR DSTU2 AuditEvent.
 */
package com.lanbelor.atna.restful.dstu2;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent.Event;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent.ObjectElement;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent.Participant;
import ca.uhn.fhir.model.dstu2.valueset.AuditEventActionEnum;
import ca.uhn.fhir.model.dstu2.valueset.AuditEventObjectLifecycleEnum;
import ca.uhn.fhir.model.dstu2.valueset.AuditEventObjectRoleEnum;
import ca.uhn.fhir.model.dstu2.valueset.AuditEventObjectTypeEnum;
import ca.uhn.fhir.model.dstu2.valueset.AuditEventOutcomeEnum;
import ca.uhn.fhir.model.dstu2.valueset.AuditEventParticipantNetworkTypeEnum;

import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.TypeValuePairType;

import java.util.function.Function;

public class AuditToSecurityEventMapper {

	public static AuditEvent map(AuditMessageType audit) {
		AuditEvent auditEvent = new AuditEvent();
		EventIdentificationType id = audit.getEventIdentification();
		if (id != null) {
			Event event = auditEvent.getEvent();
			event.setType(coding(id.getEventID()));
			id.getEventTypeCode().forEach(c -> event.addSubtype(coding(c)));
			AuditEventActionEnum action = parse(AuditEventActionEnum::forCode, id.getEventActionCode());
			if (action != null) {
				event.setAction(action);
			}
			if (id.getEventDateTime() != null) {
				event.setDateTimeWithMillisPrecision(id.getEventDateTime());
			}
			AuditEventOutcomeEnum outcome = parse(AuditEventOutcomeEnum::forCode, id.getEventOutcomeIndicator());
			if (outcome != null) {
				event.setOutcome(outcome);
			}
			event.setOutcomeDesc(id.getEventOutcomeDescription());
		}
		for (ActiveParticipantType p : audit.getActiveParticipant()) {
			Participant participant = auditEvent.addParticipant();
			participant.setUserId(identifier(p.getUserID(), null));
			participant.setAltId(p.getAlternativeUserID());
			participant.setName(p.getUserName());
			if (p.isUserIsRequestor() != null) {
				participant.setRequestor(p.isUserIsRequestor());
			}
			if (p.getNetworkAccessPointID() != null || p.getNetworkAccessPointTypeCode() != null) {
				participant.getNetwork().setAddress(p.getNetworkAccessPointID());
				AuditEventParticipantNetworkTypeEnum type = parse(AuditEventParticipantNetworkTypeEnum::forCode, p.getNetworkAccessPointTypeCode());
				if (type != null) {
					participant.getNetwork().setType(type);
				}
			}
			p.getRoleIDCode().forEach(c -> participant.addRole(new CodeableConceptDt().addCoding(coding(c))));
		}
		AuditSourceIdentificationType source = audit.getAuditSourceIdentification();
		if (source != null) {
			auditEvent.getSource().setSite(source.getAuditEnterpriseSiteID())
					.setIdentifier(identifier(source.getAuditSourceID(), null));
			source.getAuditSourceTypeCode().forEach(c -> auditEvent.getSource().addType(coding(c)));
		}
		for (ParticipantObjectIdentificationType o : audit.getParticipantObjectIdentification()) {
			ObjectElement object = auditEvent.addObject();
			object.setIdentifier(identifier(o.getParticipantObjectID(), o.getParticipantObjectIDTypeCode()));
			AuditEventObjectTypeEnum type = parse(AuditEventObjectTypeEnum::forCode, o.getParticipantObjectTypeCode());
			if (type != null) {
				object.setType(new CodingDt(type.getSystem(), type.getCode()));
			}
			AuditEventObjectRoleEnum role = parse(AuditEventObjectRoleEnum::forCode, o.getParticipantObjectTypeCodeRole());
			if (role != null) {
				object.setRole(new CodingDt(role.getSystem(), role.getCode()));
			}
			AuditEventObjectLifecycleEnum lifecycle = parse(AuditEventObjectLifecycleEnum::forCode, o.getParticipantObjectDataLifeCycle());
			if (lifecycle != null) {
				object.setLifecycle(new CodingDt(lifecycle.getSystem(), lifecycle.getCode()));
			}
			object.setName(o.getParticipantObjectName());
			object.setDescription(o.getParticipantObjectDescription());
			object.setQuery(o.getParticipantObjectQuery());
			for (TypeValuePairType d : o.getParticipantObjectDetail()) {
				object.addDetail().setType(d.getType()).setValue(d.getValue());
			}
		}
		return auditEvent;
	}

	/** An identifier, typed by the coded value if there is one. */
	private static IdentifierDt identifier(String value, CodedValueType type) {
		IdentifierDt identifier = new IdentifierDt().setValue(value);
		if (type != null) {
			identifier.getType().addCoding(coding(type));
		}
		return identifier;
	}

	private static CodingDt coding(CodedValueType c) {
		if (c == null) {
			return null;
		}
		return new CodingDt(c.getCodeSystemName(), c.getCode())
				.setDisplay(c.getDisplayName() != null ? c.getDisplayName() : c.getOriginalText());
	}

	/** The enum value of the code, or null when the code is missing or unknown. */
	private static <T> T parse(Function<String, T> forCode, String code) {
		return code == null ? null : forCode.apply(code);
	}
}
