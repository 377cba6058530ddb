/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the model of a DICOM (PS3.15 A.5) audit message that AuditLib reads from and
 * writes to XML.
 */
package com.lanbelor.audit.transition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditMessageType {

	/** A coded value: csd-code, codeSystemName, displayName and originalText. */
	public static class CodedValueType {
		private String code;
		private String codeSystemName;
		private String displayName;
		private String originalText;

		public CodedValueType() {
		}

		public CodedValueType(String code, String codeSystemName, String originalText) {
			this.code = code;
			this.codeSystemName = codeSystemName;
			this.originalText = originalText;
		}

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public String getCodeSystemName() { return codeSystemName; }
		public void setCodeSystemName(String codeSystemName) { this.codeSystemName = codeSystemName; }
		public String getDisplayName() { return displayName; }
		public void setDisplayName(String displayName) { this.displayName = displayName; }
		public String getOriginalText() { return originalText; }
		public void setOriginalText(String originalText) { this.originalText = originalText; }
	}

	public static class EventIdentificationType {
		private String eventActionCode;
		private Date eventDateTime;
		private String eventOutcomeIndicator;
		private CodedValueType eventID;
		private final List<CodedValueType> eventTypeCode = new ArrayList<>();
		private String eventOutcomeDescription;

		public String getEventActionCode() { return eventActionCode; }
		public void setEventActionCode(String eventActionCode) { this.eventActionCode = eventActionCode; }
		public Date getEventDateTime() { return eventDateTime; }
		public void setEventDateTime(Date eventDateTime) { this.eventDateTime = eventDateTime; }
		public String getEventOutcomeIndicator() { return eventOutcomeIndicator; }
		public void setEventOutcomeIndicator(String eventOutcomeIndicator) { this.eventOutcomeIndicator = eventOutcomeIndicator; }
		public CodedValueType getEventID() { return eventID; }
		public void setEventID(CodedValueType eventID) { this.eventID = eventID; }
		public List<CodedValueType> getEventTypeCode() { return eventTypeCode; }
		public String getEventOutcomeDescription() { return eventOutcomeDescription; }
		public void setEventOutcomeDescription(String eventOutcomeDescription) { this.eventOutcomeDescription = eventOutcomeDescription; }
	}

	public static class ActiveParticipantType {
		private String userID;
		private String alternativeUserID;
		private String userName;
		private Boolean userIsRequestor;
		private String networkAccessPointID;
		private String networkAccessPointTypeCode;
		private final List<CodedValueType> roleIDCode = new ArrayList<>();

		public String getUserID() { return userID; }
		public void setUserID(String userID) { this.userID = userID; }
		public String getAlternativeUserID() { return alternativeUserID; }
		public void setAlternativeUserID(String alternativeUserID) { this.alternativeUserID = alternativeUserID; }
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public Boolean isUserIsRequestor() { return userIsRequestor; }
		public void setUserIsRequestor(Boolean userIsRequestor) { this.userIsRequestor = userIsRequestor; }
		public String getNetworkAccessPointID() { return networkAccessPointID; }
		public void setNetworkAccessPointID(String networkAccessPointID) { this.networkAccessPointID = networkAccessPointID; }
		public String getNetworkAccessPointTypeCode() { return networkAccessPointTypeCode; }
		public void setNetworkAccessPointTypeCode(String networkAccessPointTypeCode) { this.networkAccessPointTypeCode = networkAccessPointTypeCode; }
		public List<CodedValueType> getRoleIDCode() { return roleIDCode; }
	}

	public static class AuditSourceIdentificationType {
		private String auditEnterpriseSiteID;
		private String auditSourceID;
		private final List<CodedValueType> auditSourceTypeCode = new ArrayList<>();

		public String getAuditEnterpriseSiteID() { return auditEnterpriseSiteID; }
		public void setAuditEnterpriseSiteID(String auditEnterpriseSiteID) { this.auditEnterpriseSiteID = auditEnterpriseSiteID; }
		public String getAuditSourceID() { return auditSourceID; }
		public void setAuditSourceID(String auditSourceID) { this.auditSourceID = auditSourceID; }
		public List<CodedValueType> getAuditSourceTypeCode() { return auditSourceTypeCode; }
	}

	/** A ParticipantObjectDetail: a type and its value (Base64 in the XML, plain bytes here). */
	public static class TypeValuePairType {
		private String type;
		private byte[] value;

		public TypeValuePairType() {
		}

		public TypeValuePairType(String type, byte[] value) {
			this.type = type;
			this.value = value;
		}

		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public byte[] getValue() { return value; }
		public void setValue(byte[] value) { this.value = value; }
	}

	public static class ParticipantObjectIdentificationType {
		private String participantObjectID;
		private String participantObjectTypeCode;
		private String participantObjectTypeCodeRole;
		private String participantObjectDataLifeCycle;
		private String participantObjectSensitivity;
		private CodedValueType participantObjectIDTypeCode;
		private String participantObjectName;
		private byte[] participantObjectQuery;
		private final List<TypeValuePairType> participantObjectDetail = new ArrayList<>();
		private String participantObjectDescription;

		public String getParticipantObjectID() { return participantObjectID; }
		public void setParticipantObjectID(String participantObjectID) { this.participantObjectID = participantObjectID; }
		public String getParticipantObjectTypeCode() { return participantObjectTypeCode; }
		public void setParticipantObjectTypeCode(String participantObjectTypeCode) { this.participantObjectTypeCode = participantObjectTypeCode; }
		public String getParticipantObjectTypeCodeRole() { return participantObjectTypeCodeRole; }
		public void setParticipantObjectTypeCodeRole(String participantObjectTypeCodeRole) { this.participantObjectTypeCodeRole = participantObjectTypeCodeRole; }
		public String getParticipantObjectDataLifeCycle() { return participantObjectDataLifeCycle; }
		public void setParticipantObjectDataLifeCycle(String participantObjectDataLifeCycle) { this.participantObjectDataLifeCycle = participantObjectDataLifeCycle; }
		public String getParticipantObjectSensitivity() { return participantObjectSensitivity; }
		public void setParticipantObjectSensitivity(String participantObjectSensitivity) { this.participantObjectSensitivity = participantObjectSensitivity; }
		public CodedValueType getParticipantObjectIDTypeCode() { return participantObjectIDTypeCode; }
		public void setParticipantObjectIDTypeCode(CodedValueType participantObjectIDTypeCode) { this.participantObjectIDTypeCode = participantObjectIDTypeCode; }
		public String getParticipantObjectName() { return participantObjectName; }
		public void setParticipantObjectName(String participantObjectName) { this.participantObjectName = participantObjectName; }
		public byte[] getParticipantObjectQuery() { return participantObjectQuery; }
		public void setParticipantObjectQuery(byte[] participantObjectQuery) { this.participantObjectQuery = participantObjectQuery; }
		public List<TypeValuePairType> getParticipantObjectDetail() { return participantObjectDetail; }
		public String getParticipantObjectDescription() { return participantObjectDescription; }
		public void setParticipantObjectDescription(String participantObjectDescription) { this.participantObjectDescription = participantObjectDescription; }
	}

	private EventIdentificationType eventIdentification;
	private final List<ActiveParticipantType> activeParticipant = new ArrayList<>();
	private AuditSourceIdentificationType auditSourceIdentification;
	private final List<ParticipantObjectIdentificationType> participantObjectIdentification = new ArrayList<>();

	public EventIdentificationType getEventIdentification() { return eventIdentification; }
	public void setEventIdentification(EventIdentificationType eventIdentification) { this.eventIdentification = eventIdentification; }
	public List<ActiveParticipantType> getActiveParticipant() { return activeParticipant; }
	public AuditSourceIdentificationType getAuditSourceIdentification() { return auditSourceIdentification; }
	public void setAuditSourceIdentification(AuditSourceIdentificationType auditSourceIdentification) { this.auditSourceIdentification = auditSourceIdentification; }
	public List<ParticipantObjectIdentificationType> getParticipantObjectIdentification() { return participantObjectIdentification; }
}
