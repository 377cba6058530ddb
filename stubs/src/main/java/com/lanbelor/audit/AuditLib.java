/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: reads a DICOM audit message from XML into AuditMessageType and writes it
 * back.
 */
package com.lanbelor.audit;

import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.TypeValuePairType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuditLib {

	private static DatatypeFactory datatypes;

	/** Prepares the XML date support; further calls do nothing. */
	public static synchronized void init() {
		if (datatypes == null) {
			try {
				datatypes = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Reads an AuditMessage element (or the document holding it).
	 *
	 * @throws AuditException if the node is not a DICOM audit message
	 */
	public static Object fromElement(Node node) throws AuditException {
		init();
		Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
		if (root == null || !"AuditMessage".equals(name(root))) {
			throw new AuditException("Not an AuditMessage: " + (root == null ? null : name(root)));
		}
		AuditMessageType audit = new AuditMessageType();
		for (Element e : children(root)) {
			switch (name(e)) {
			case "EventIdentification":
				EventIdentificationType event = new EventIdentificationType();
				event.setEventActionCode(attr(e, "EventActionCode"));
				String dateTime = attr(e, "EventDateTime");
				if (dateTime == null) {
					throw new AuditException("EventIdentification without EventDateTime");
				}
				try {
					event.setEventDateTime(datatypes.newXMLGregorianCalendar(dateTime).toGregorianCalendar().getTime());
				} catch (IllegalArgumentException ex) {
					throw new AuditException("Invalid EventDateTime " + dateTime, ex);
				}
				event.setEventOutcomeIndicator(attr(e, "EventOutcomeIndicator"));
				for (Element c : children(e)) {
					if (name(c).equals("EventID")) {
						event.setEventID(code(c));
					} else if (name(c).equals("EventTypeCode")) {
						event.getEventTypeCode().add(code(c));
					} else if (name(c).equals("EventOutcomeDescription")) {
						event.setEventOutcomeDescription(c.getTextContent());
					}
				}
				audit.setEventIdentification(event);
				break;
			case "ActiveParticipant":
				ActiveParticipantType participant = new ActiveParticipantType();
				participant.setUserID(attr(e, "UserID"));
				participant.setAlternativeUserID(attr(e, "AlternativeUserID"));
				participant.setUserName(attr(e, "UserName"));
				String requestor = attr(e, "UserIsRequestor");
				participant.setUserIsRequestor(requestor == null ? null : Boolean.valueOf(requestor));
				participant.setNetworkAccessPointID(attr(e, "NetworkAccessPointID"));
				participant.setNetworkAccessPointTypeCode(attr(e, "NetworkAccessPointTypeCode"));
				for (Element c : children(e)) {
					if (name(c).equals("RoleIDCode")) {
						participant.getRoleIDCode().add(code(c));
					}
				}
				audit.getActiveParticipant().add(participant);
				break;
			case "AuditSourceIdentification":
				AuditSourceIdentificationType source = new AuditSourceIdentificationType();
				source.setAuditEnterpriseSiteID(attr(e, "AuditEnterpriseSiteID"));
				source.setAuditSourceID(attr(e, "AuditSourceID"));
				for (Element c : children(e)) {
					if (name(c).equals("AuditSourceTypeCode")) {
						source.getAuditSourceTypeCode().add(code(c));
					}
				}
				audit.setAuditSourceIdentification(source);
				break;
			case "ParticipantObjectIdentification":
				ParticipantObjectIdentificationType object = new ParticipantObjectIdentificationType();
				object.setParticipantObjectID(attr(e, "ParticipantObjectID"));
				object.setParticipantObjectTypeCode(attr(e, "ParticipantObjectTypeCode"));
				object.setParticipantObjectTypeCodeRole(attr(e, "ParticipantObjectTypeCodeRole"));
				object.setParticipantObjectDataLifeCycle(attr(e, "ParticipantObjectDataLifeCycle"));
				object.setParticipantObjectSensitivity(attr(e, "ParticipantObjectSensitivity"));
				for (Element c : children(e)) {
					switch (name(c)) {
					case "ParticipantObjectIDTypeCode":
						object.setParticipantObjectIDTypeCode(code(c));
						break;
					case "ParticipantObjectName":
						object.setParticipantObjectName(c.getTextContent());
						break;
					case "ParticipantObjectQuery":
						object.setParticipantObjectQuery(Base64.getMimeDecoder().decode(c.getTextContent()));
						break;
					case "ParticipantObjectDetail":
						String value = attr(c, "value");
						object.getParticipantObjectDetail().add(new TypeValuePairType(attr(c, "type"),
								value == null ? null : Base64.getMimeDecoder().decode(value)));
						break;
					case "ParticipantObjectDescription":
						object.setParticipantObjectDescription(c.getTextContent());
						break;
					default:
						break;
					}
				}
				audit.getParticipantObjectIdentification().add(object);
				break;
			default:
				break;
			}
		}
		if (audit.getEventIdentification() == null || audit.getAuditSourceIdentification() == null) {
			throw new AuditException("An AuditMessage needs EventIdentification and AuditSourceIdentification");
		}
		return audit;
	}

	/** Writes the audit as the AuditMessage element of a new document. */
	public static Element toElement(AuditMessageType audit) throws AuditException {
		init();
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new AuditException(e);
		}
		Element root = doc.createElement("AuditMessage");
		doc.appendChild(root);
		EventIdentificationType event = audit.getEventIdentification();
		Element e = add(root, "EventIdentification");
		set(e, "EventActionCode", event.getEventActionCode());
		set(e, "EventDateTime", event.getEventDateTime() == null ? null : format(event.getEventDateTime()));
		set(e, "EventOutcomeIndicator", event.getEventOutcomeIndicator());
		code(e, "EventID", event.getEventID());
		event.getEventTypeCode().forEach(c -> code(e, "EventTypeCode", c));
		if (event.getEventOutcomeDescription() != null) {
			add(e, "EventOutcomeDescription").setTextContent(event.getEventOutcomeDescription());
		}
		for (ActiveParticipantType participant : audit.getActiveParticipant()) {
			Element p = add(root, "ActiveParticipant");
			set(p, "UserID", participant.getUserID());
			set(p, "AlternativeUserID", participant.getAlternativeUserID());
			set(p, "UserName", participant.getUserName());
			set(p, "UserIsRequestor", participant.isUserIsRequestor() == null ? null : participant.isUserIsRequestor().toString());
			set(p, "NetworkAccessPointID", participant.getNetworkAccessPointID());
			set(p, "NetworkAccessPointTypeCode", participant.getNetworkAccessPointTypeCode());
			participant.getRoleIDCode().forEach(c -> code(p, "RoleIDCode", c));
		}
		AuditSourceIdentificationType source = audit.getAuditSourceIdentification();
		if (source != null) {
			Element s = add(root, "AuditSourceIdentification");
			set(s, "AuditEnterpriseSiteID", source.getAuditEnterpriseSiteID());
			set(s, "AuditSourceID", source.getAuditSourceID());
			source.getAuditSourceTypeCode().forEach(c -> code(s, "AuditSourceTypeCode", c));
		}
		for (ParticipantObjectIdentificationType object : audit.getParticipantObjectIdentification()) {
			Element o = add(root, "ParticipantObjectIdentification");
			set(o, "ParticipantObjectID", object.getParticipantObjectID());
			set(o, "ParticipantObjectTypeCode", object.getParticipantObjectTypeCode());
			set(o, "ParticipantObjectTypeCodeRole", object.getParticipantObjectTypeCodeRole());
			set(o, "ParticipantObjectDataLifeCycle", object.getParticipantObjectDataLifeCycle());
			set(o, "ParticipantObjectSensitivity", object.getParticipantObjectSensitivity());
			code(o, "ParticipantObjectIDTypeCode", object.getParticipantObjectIDTypeCode());
			if (object.getParticipantObjectName() != null) {
				add(o, "ParticipantObjectName").setTextContent(object.getParticipantObjectName());
			}
			if (object.getParticipantObjectQuery() != null) {
				add(o, "ParticipantObjectQuery").setTextContent(Base64.getEncoder().encodeToString(object.getParticipantObjectQuery()));
			}
			for (TypeValuePairType detail : object.getParticipantObjectDetail()) {
				Element d = add(o, "ParticipantObjectDetail");
				set(d, "type", detail.getType());
				set(d, "value", detail.getValue() == null ? null : Base64.getEncoder().encodeToString(detail.getValue()));
			}
			if (object.getParticipantObjectDescription() != null) {
				add(o, "ParticipantObjectDescription").setTextContent(object.getParticipantObjectDescription());
			}
		}
		return root;
	}

	/** xs:dateTime in UTC with milliseconds. */
	public static String format(Date date) {
		return date.toInstant().toString();
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static Iterable<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static CodedValueType code(Element e) {
		CodedValueType c = new CodedValueType(attr(e, "csd-code"), attr(e, "codeSystemName"), attr(e, "originalText"));
		if (c.getCode() == null) {
			c.setCode(attr(e, "code"));
		}
		c.setDisplayName(attr(e, "displayName"));
		return c;
	}

	private static Element add(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static void set(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	private static void code(Element parent, String name, CodedValueType c) {
		if (c != null) {
			Element e = add(parent, name);
			set(e, "csd-code", c.getCode());
			set(e, "codeSystemName", c.getCodeSystemName());
			set(e, "displayName", c.getDisplayName());
			set(e, "originalText", c.getOriginalText());
		}
	}
}
