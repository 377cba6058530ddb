/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the DICOM "Audit Log Used" audit message.
 */
package com.lanbelor.audit.dicomsupp95.security;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.DicomAuditMessage;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.Date;

public class AuditLogUsed extends DicomAuditMessage {

	private AuditLogUsed(AuditMessageType audit) {
		super(audit);
	}

	public static class Builder {
		private final EventOutcomeIndicatorCodes outcome;
		private final ActiveParticipant user;
		private String auditSourceID;
		private String auditSourceType;
		private String sourceIdCode;
		private String auditLogUri;

		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant user) {
			this.outcome = outcome;
			this.user = user;
		}

		public Builder setAuditSourceID(String auditSourceID) {
			this.auditSourceID = auditSourceID;
			return this;
		}

		/** The AuditSourceTypeCode of the source (RFC 3881, e.g. "4" application server). */
		public Builder setAuditSourceType(String auditSourceType) {
			this.auditSourceType = auditSourceType;
			return this;
		}

		/** The code of the source id, written as the AuditEnterpriseSiteID. */
		public Builder setSourceIdCode(String sourceIdCode) {
			this.sourceIdCode = sourceIdCode;
			return this;
		}

		/** The URI of the audit log that was read. */
		public Builder setAuditLogUri(String auditLogUri) {
			this.auditLogUri = auditLogUri;
			return this;
		}

		public AuditLogUsed build() {
			AuditMessageType audit = new AuditMessageType();
			EventIdentificationType event = new EventIdentificationType();
			event.setEventActionCode("R");
			event.setEventDateTime(new Date());
			event.setEventOutcomeIndicator(outcome.getCode());
			event.setEventID(new CodedValueType("110101", "DCM", "Audit Log Used"));
			audit.setEventIdentification(event);

			ActiveParticipantType participant = new ActiveParticipantType();
			participant.setUserID(user.getUserID());
			participant.setUserName(user.getUserName());
			participant.setUserIsRequestor(true);
			audit.getActiveParticipant().add(participant);

			AuditSourceIdentificationType source = new AuditSourceIdentificationType();
			source.setAuditSourceID(auditSourceID);
			source.setAuditEnterpriseSiteID(sourceIdCode);
			if (auditSourceType != null) {
				source.getAuditSourceTypeCode().add(new CodedValueType(auditSourceType, "RFC-3881", null));
			}
			audit.setAuditSourceIdentification(source);

			ParticipantObjectIdentificationType log = new ParticipantObjectIdentificationType();
			log.setParticipantObjectID(auditLogUri);
			log.setParticipantObjectTypeCode("2");
			log.setParticipantObjectTypeCodeRole("13");
			log.setParticipantObjectIDTypeCode(new CodedValueType("12", "RFC-3881", "URI"));
			log.setParticipantObjectName("Security Audit Log");
			audit.getParticipantObjectIdentification().add(log);
			return new AuditLogUsed(audit);
		}
	}
}
