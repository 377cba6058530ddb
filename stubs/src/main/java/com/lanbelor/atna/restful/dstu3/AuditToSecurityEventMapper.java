/*
 * Stand-in for the maker's ATNA FHIR library (not served by any registry), written from this
 * project's callers: maps a DICOM audit message to a FHIR DSTU3 AuditEvent.
 */
package com.lanbelor.atna.restful.dstu3;

import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.TypeValuePairType;

import java.util.function.Function;

import org.hl7.fhir.dstu3.model.AuditEvent;
import org.hl7.fhir.dstu3.model.AuditEvent.AuditEventAction;
import org.hl7.fhir.dstu3.model.AuditEvent.AuditEventAgentComponent;
import org.hl7.fhir.dstu3.model.AuditEvent.AuditEventAgentNetworkType;
import org.hl7.fhir.dstu3.model.AuditEvent.AuditEventEntityComponent;
import org.hl7.fhir.dstu3.model.AuditEvent.AuditEventOutcome;
import org.hl7.fhir.dstu3.model.CodeableConcept;
import org.hl7.fhir.dstu3.model.Coding;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.codesystems.DicomAuditLifecycle;
import org.hl7.fhir.dstu3.model.codesystems.ObjectRole;
import org.hl7.fhir.dstu3.model.codesystems.ObjectType;
import org.hl7.fhir.exceptions.FHIRException;

public class AuditToSecurityEventMapper {

	public static AuditEvent map(AuditMessageType audit) {
		AuditEvent event = new AuditEvent();
		EventIdentificationType id = audit.getEventIdentification();
		if (id != null) {
			event.setType(coding(id.getEventID()));
			id.getEventTypeCode().forEach(c -> event.addSubtype(coding(c)));
			event.setAction(parse(AuditEventAction::fromCode, id.getEventActionCode()));
			if (id.getEventDateTime() != null) {
				event.setRecorded(id.getEventDateTime());
			}
			event.setOutcome(parse(AuditEventOutcome::fromCode, id.getEventOutcomeIndicator()));
			event.setOutcomeDesc(id.getEventOutcomeDescription());
		}
		for (ActiveParticipantType p : audit.getActiveParticipant()) {
			AuditEventAgentComponent agent = event.addAgent();
			agent.setUserId(identifier(p.getUserID(), null));
			agent.setAltId(p.getAlternativeUserID());
			agent.setName(p.getUserName());
			if (p.isUserIsRequestor() != null) {
				agent.setRequestor(p.isUserIsRequestor());
			}
			if (p.getNetworkAccessPointID() != null || p.getNetworkAccessPointTypeCode() != null) {
				agent.getNetwork().setAddress(p.getNetworkAccessPointID())
						.setType(parse(AuditEventAgentNetworkType::fromCode, p.getNetworkAccessPointTypeCode()));
			}
			p.getRoleIDCode().forEach(c -> agent.addRole(new CodeableConcept(coding(c))));
		}
		AuditSourceIdentificationType source = audit.getAuditSourceIdentification();
		if (source != null) {
			event.getSource().setSite(source.getAuditEnterpriseSiteID())
					.setIdentifier(identifier(source.getAuditSourceID(), null));
			source.getAuditSourceTypeCode().forEach(c -> event.getSource().addType(coding(c)));
		}
		for (ParticipantObjectIdentificationType o : audit.getParticipantObjectIdentification()) {
			AuditEventEntityComponent entity = event.addEntity();
			entity.setIdentifier(identifier(o.getParticipantObjectID(), o.getParticipantObjectIDTypeCode()));
			ObjectType type = parse(ObjectType::fromCode, o.getParticipantObjectTypeCode());
			if (type != null) {
				entity.setType(new Coding(type.getSystem(), type.toCode(), type.getDisplay()));
			}
			ObjectRole role = parse(ObjectRole::fromCode, o.getParticipantObjectTypeCodeRole());
			if (role != null) {
				entity.setRole(new Coding(role.getSystem(), role.toCode(), role.getDisplay()));
			}
			DicomAuditLifecycle lifecycle = parse(DicomAuditLifecycle::fromCode, o.getParticipantObjectDataLifeCycle());
			if (lifecycle != null) {
				entity.setLifecycle(new Coding(lifecycle.getSystem(), lifecycle.toCode(), lifecycle.getDisplay()));
			}
			entity.setName(o.getParticipantObjectName());
			entity.setDescription(o.getParticipantObjectDescription());
			entity.setQuery(o.getParticipantObjectQuery());
			for (TypeValuePairType d : o.getParticipantObjectDetail()) {
				entity.addDetail().setType(d.getType()).setValue(d.getValue());
			}
		}
		return event;
	}

	/** An identifier, typed by the coded value if there is one. */
	private static Identifier identifier(String value, CodedValueType type) {
		Identifier identifier = new Identifier().setValue(value);
		if (type != null) {
			identifier.setType(new CodeableConcept(coding(type)));
		}
		return identifier;
	}

	private static Coding coding(CodedValueType c) {
		if (c == null) {
			return null;
		}
		return new Coding(c.getCodeSystemName(), c.getCode(), c.getDisplayName() != null ? c.getDisplayName() : c.getOriginalText());
	}

	/** The enum value of the code, or null when the code is missing or unknown. */
	private static <T> T parse(Function<String, T> fromCode, String code) {
		try {
			return code == null ? null : fromCode.apply(code);
		} catch (FHIRException e) {
			return null;
		}
	}
}
