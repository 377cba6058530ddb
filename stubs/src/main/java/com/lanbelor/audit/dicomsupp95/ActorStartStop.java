/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the DICOM "Application Activity" audit message (Application Start or Stop).
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.Date;

public class ActorStartStop extends DicomAuditMessage {

	private ActorStartStop(AuditMessageType audit) {
		super(audit);
	}

	public static class Builder {
		private final boolean start;
		private final EventOutcomeIndicatorCodes outcome;
		private final String applicationName;
		private final String applicationId;
		private String userOrProcess;
		private String auditSourceId;
		private String networkAccessPoint;
		private boolean isIpAddress;

		/**
		 * @param start true for Application Start, false for Application Stop
		 */
		public Builder(boolean start, EventOutcomeIndicatorCodes outcome, String applicationName, String applicationId) {
			this.start = start;
			this.outcome = outcome;
			this.applicationName = applicationName;
			this.applicationId = applicationId;
		}

		public Builder setUserOrProcessStarting(String userOrProcess) {
			this.userOrProcess = userOrProcess;
			return this;
		}

		public Builder setAuditSourceId(String auditSourceId) {
			this.auditSourceId = auditSourceId;
			return this;
		}

		public Builder setNetworkAccessPoint(String networkAccessPoint, boolean isIpAddress) {
			this.networkAccessPoint = networkAccessPoint;
			this.isIpAddress = isIpAddress;
			return this;
		}

		public ActorStartStop build() {
			AuditMessageType audit = new AuditMessageType();
			EventIdentificationType event = new EventIdentificationType();
			event.setEventActionCode("E");
			event.setEventDateTime(new Date());
			event.setEventOutcomeIndicator(outcome.getCode());
			event.setEventID(new CodedValueType("110100", "DCM", "Application Activity"));
			event.getEventTypeCode().add(start ? new CodedValueType("110120", "DCM", "Application Start")
					: new CodedValueType("110121", "DCM", "Application Stop"));
			audit.setEventIdentification(event);

			ActiveParticipantType application = new ActiveParticipantType();
			application.setUserID(applicationId);
			application.setUserName(applicationName);
			application.setUserIsRequestor(false);
			if (networkAccessPoint != null) {
				application.setNetworkAccessPointID(networkAccessPoint);
				application.setNetworkAccessPointTypeCode(isIpAddress ? "2" : "1");
			}
			application.getRoleIDCode().add(new CodedValueType("110150", "DCM", "Application"));
			audit.getActiveParticipant().add(application);

			if (userOrProcess != null) {
				ActiveParticipantType launcher = new ActiveParticipantType();
				launcher.setUserID(userOrProcess);
				launcher.setUserIsRequestor(true);
				launcher.getRoleIDCode().add(new CodedValueType("110151", "DCM", "Application Launcher"));
				audit.getActiveParticipant().add(launcher);
			}

			AuditSourceIdentificationType source = new AuditSourceIdentificationType();
			source.setAuditSourceID(auditSourceId);
			audit.setAuditSourceIdentification(source);
			return new ActorStartStop(audit);
		}
	}
}
