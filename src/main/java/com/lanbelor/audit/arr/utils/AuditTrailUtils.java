/*
 * Turns one decoded syslog message whose MSG is audit XML into a single insertAudit call on an
 * AuditTrailManager. storeinDB parses the XML with parse, optionally checks it with
 * verifySignature, unmarshals it through AuditLib, and flattens the event, source, active
 * participants and participant objects into plain values and two lists. It then hands those, with
 * the syslog header fields, to the manager. The helpers first, text, base64 and timestamp supply
 * fallback values so that missing optional elements don't stop the insert. The only shared state
 * is the manager looked up once by JNDI name, which every later call that passes no manager
 * reuses.
 */
package com.lanbelor.audit.arr.utils;

import com.lanbelor.arr.db.AuditObject;
import com.lanbelor.arr.db.AuditPart;
import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.abnf.parser.DecodedSyslogMessage;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditMessageType.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.CodedValueType;
import com.lanbelor.audit.transition.AuditMessageType.EventIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.AuditMessageType.TypeValuePairType;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.naming.InitialContext;
import javax.xml.XMLConstants;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stores one audit message in the audit trail tables: the event, the syslog header fields, the
 * sender, the active participants (AuditPart) and the participant objects (AuditObject).
 */
public class AuditTrailUtils {

	private static final Logger L = LogManager.getLogger(AuditTrailUtils.class);

	private static final String MANAGER_NAME = "java:global/audit/audittrail";

	/**
	 * The bean found at MANAGER_NAME, kept: the name is unbound before the repository's stop
	 * audit is stored.
	 */
	private static AuditTrailManager defaultManager;

	/**
	 * @param message the syslog message whose MSG is the audit XML
	 * @param isFailure stored as the failure flag; an event outcome other than success counts too
	 * @param validateSignature when true, the XML signature must verify against trustedCertificates
	 * @param manager where to store; null means the bean at java:global/audit/audittrail
	 * @param sender the host the message came from, or null for the repository's own audits
	 * @param trustedCertificates the certificates a signature may be made with
	 */
	public void storeinDB(DecodedSyslogMessage message, boolean isFailure, boolean validateSignature,
			AuditTrailManager manager, InetAddress sender, List<X509Certificate> trustedCertificates) throws Exception {
		// The signature is checked on this DOM before anything is unmarshalled, so an audit that
		// fails verification throws here and nothing reaches the manager.
		Document document = parse(message.getMSG());
		if (validateSignature && !verifySignature(document, trustedCertificates)) {
			throw new SecurityException("The signature of the audit does not verify");
		}
		AuditMessageType audit = (AuditMessageType) AuditLib.fromElement(document);
		EventIdentificationType event = audit.getEventIdentification();
		// A missing EventID becomes an empty CodedValueType, so the code, code system and text
		// read for the insert need no null checks; first gives the same fallback for the optional
		// code lists below.
		CodedValueType eventId = event.getEventID() != null ? event.getEventID() : new CodedValueType();
		CodedValueType eventType = first(event.getEventTypeCode());
		AuditSourceIdentificationType source = audit.getAuditSourceIdentification();
		CodedValueType sourceType = first(source.getAuditSourceTypeCode());

		LinkedList<AuditPart> parts = new LinkedList<>();
		for (ActiveParticipantType participant : audit.getActiveParticipant()) {
			AuditPart part = new AuditPart();
			part.setUserID(participant.getUserID());
			part.setAlternateUserID(participant.getAlternativeUserID());
			part.setUserName(participant.getUserName());
			// UserIsRequestor is optional; when it is absent the setter is not called and the
			// AuditPart keeps its own default.
			if (participant.isUserIsRequestor() != null) {
				part.setUserIsRequestor(participant.isUserIsRequestor().booleanValue());
			}
			part.setNetworkAccessPointID(participant.getNetworkAccessPointID());
			part.setNetworkAccessPointTypeCode(participant.getNetworkAccessPointTypeCode());
			// Only the first RoleIDCode of a participant is stored; any further codes are dropped.
			CodedValueType role = first(participant.getRoleIDCode());
			part.setRoleIDCode(role.getCode());
			part.setRoleIDCodeSystemName(role.getCodeSystemName());
			part.setRoleIDDescription(text(role));
			parts.add(part);
		}

		LinkedList<AuditObject> objects = new LinkedList<>();
		for (ParticipantObjectIdentificationType object : audit.getParticipantObjectIdentification()) {
			AuditObject o = new AuditObject();
			o.setParticipantObjectID(object.getParticipantObjectID());
			o.setParticipantObjectTypeCode(object.getParticipantObjectTypeCode());
			o.setParticipantObjectTypeCodeRole(object.getParticipantObjectTypeCodeRole());
			o.setParticipantObjectDataLifeCycle(object.getParticipantObjectDataLifeCycle());
			o.setParticipantObjectSensitivity(object.getParticipantObjectSensitivity());
			CodedValueType idType = object.getParticipantObjectIDTypeCode() != null ? object.getParticipantObjectIDTypeCode() : new CodedValueType();
			o.setParticipantObjectIDTypeCode(idType.getCode());
			o.setParticipantObjectIDTypeCodeSystemName(idType.getCodeSystemName());
			o.setParticipantObjectIDTypeDescription(text(idType));
			o.setParticipantObjectName(object.getParticipantObjectName());
			// The query bytes are stored as Base64 text; with no query the field is left unset.
			if (object.getParticipantObjectQuery() != null) {
				o.setParticipantObjectQuery(Base64.getEncoder().encodeToString(object.getParticipantObjectQuery()));
			}
			// At most two detail pairs are kept, in the two detail field pairs; a third or later
			// pair is dropped, and a pair with a null value stores null through base64.
			List<TypeValuePairType> details = object.getParticipantObjectDetail();
			if (details.size() > 0) {
				o.setParticipantObjectDetailType(details.get(0).getType());
				o.setParticipantObjectDetailValue(base64(details.get(0).getValue()));
			}
			if (details.size() > 1) {
				o.setParticipantObjectDetailType1(details.get(1).getType());
				o.setParticipantObjectDetailValue1(base64(details.get(1).getValue()));
			}
			objects.add(o);
		}

		// A manager supplied by the caller, such as the recording proxy in the tests, is used as
		// is; only null falls back to the JNDI bean. The check and the assignment share one block
		// locked on the class, so concurrent first calls look the bean up once. A failed lookup
		// throws and leaves the field null, so the next call tries again.
		if (manager == null) {
			synchronized (AuditTrailUtils.class) {
				if (defaultManager == null) {
					defaultManager = (AuditTrailManager) new InitialContext().lookup(MANAGER_NAME);
				}
				manager = defaultManager;
			}
		}
		// The failure flag is true when the caller says so or when EventOutcomeIndicator is
		// present and not "0". For example, isFailure false with outcome "0" gives false, any
		// other outcome gives true, and a missing outcome leaves just isFailure; the outcome
		// string itself is stored unchanged.
		String outcome = event.getEventOutcomeIndicator();
		// The arguments are positional, so reordering them changes which parameter each value
		// fills. The sender goes in as its numeric host address, or null, and the raw MSG is
		// stored next to the parsed values.
		manager.insertAudit(event.getEventActionCode(), event.getEventDateTime(), outcome,
				isFailure || (outcome != null && !outcome.equals("0")),
				eventId.getCode(), eventId.getCodeSystemName(), text(eventId),
				eventType.getCode(), eventType.getCodeSystemName(), text(eventType),
				source.getAuditSourceID(), source.getAuditEnterpriseSiteID(),
				sourceType.getCode(), sourceType.getCodeSystemName(),
				sender == null ? null : sender.getHostAddress(),
				message.getAppname(), message.getHostname(), message.getMsgID(), timestamp(message.getDate()),
				message.getPriority(), message.getProcId(), message.getVersion(),
				message.getMSG(), parts, objects);
		L.debug("Stored the audit " + eventId.getCode() + " from " + source.getAuditSourceID());
	}

	/**
	 * Parses the audit XML namespace-aware, without DTDs or external entities.
	 */
	public static Document parse(String xml) throws Exception {
		// Namespace awareness is needed because verifySignature finds Signature elements by
		// namespace URI; refusing DOCTYPE declarations makes a document that has one fail to
		// parse.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * True when the document holds XML signatures and each verifies with a key of one of the
	 * trusted certificates.
	 */
	public static boolean verifySignature(Document document, final List<X509Certificate> trustedCertificates) throws Exception {
		// Signatures are searched for anywhere in the document. When none are found, or there is
		// no trust list, the result is false, so with validateSignature set an unsigned audit is
		// refused.
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0 || trustedCertificates == null) {
			return false;
		}
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The selector takes a key only from an X509Certificate inside the signature's own KeyInfo
		// that equals one of the trusted certificates, returning the first such certificate's
		// public key. Otherwise it throws, and validate passes that on to the catch below as a
		// failed verification.
		KeySelector trusted = new KeySelector() {
			@Override
			public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
					throws KeySelectorException {
				if (keyInfo != null) {
					for (Object info : keyInfo.getContent()) {
						if (info instanceof X509Data) {
							for (Object data : ((X509Data) info).getContent()) {
								if (data instanceof X509Certificate && trustedCertificates.contains(data)) {
									final Key key = ((X509Certificate) data).getPublicKey();
									return () -> key;
								}
							}
						}
					}
				}
				throw new KeySelectorException("No trusted certificate in the signature");
			}
		};
		// Every signature must validate, each with its own context bound to its element. The first
		// one that fails or throws returns false, and the exception is only logged at debug level.
		for (int i = 0; i < signatures.getLength(); i++) {
			DOMValidateContext context = new DOMValidateContext(trusted, signatures.item(i));
			try {
				if (!factory.unmarshalXMLSignature(context).validate(context)) {
					return false;
				}
			} catch (Exception e) {
				L.debug("Signature not verified", e);
				return false;
			}
		}
		return true;
	}

	/** The syslog TIMESTAMP; the nil value "-" means the time of reception. */
	private static Date timestamp(String date) {
		// A missing date or "-" gives the current time, an ISO 8601 string is parsed by Joda-Time,
		// and an unparseable one throws out of storeinDB.
		return date == null || date.equals("-") ? new Date() : DateTime.parse(date).toDate();
	}

	private static CodedValueType first(List<CodedValueType> codes) {
		return codes.isEmpty() ? new CodedValueType() : codes.get(0);
	}

	private static String text(CodedValueType code) {
		// Prefers originalText and falls back to displayName; for example, an EventID with
		// originalText "Test Event 110112" stores that string as its description.
		return code.getOriginalText() != null ? code.getOriginalText() : code.getDisplayName();
	}

	private static String base64(byte[] value) {
		// A null value stays null rather than being encoded.
		return value == null ? null : Base64.getEncoder().encodeToString(value);
	}
}
