/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: what the DICOM audit message builders build.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.transition.AuditMessageType;

import org.w3c.dom.Element;

public abstract class DicomAuditMessage {

	private final AuditMessageType audit;

	protected DicomAuditMessage(AuditMessageType audit) {
		this.audit = audit;
	}

	/** The audit message as the AuditMessage element of its own document. */
	public Element getXML() {
		try {
			return AuditLib.toElement(audit);
		} catch (AuditException e) {
			throw new IllegalStateException(e);
		}
	}
}
